/*
 * Two image helpers. getImageScale picks a power-of-two decode sample size from the image bounds
 * alone. toRoundBitmap cuts the centred square of a bitmap into a circle.
 */
package com.obvozo.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

/**
 * 图片缩放与圆形裁剪
 */
public class ImageTools {
	private static final int MAX_SIDE = 480;

	/**
	 * 按图片尺寸计算inSampleSize，使较长的边不超过MAX_SIDE
	 */
	public static int getImageScale(String imagePath) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Reads bounds only: decodeFile fills outWidth and outHeight without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imagePath, options);
		int scale = 1;
		// Doubles until the longer side divided by scale is at most 480. A 2000 px side gives
		// 2000, then 1000, then 500, then 250, so the scale is 8.
		while (Math.max(options.outWidth, options.outHeight) / scale > MAX_SIDE) {
			scale *= 2;
		}
		return scale;
	}

	/**
	 * 把图片裁成圆形
	 */
	public static Bitmap toRoundBitmap(Bitmap bitmap) {
		int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
		int left = (bitmap.getWidth() - side) / 2;
		int top = (bitmap.getHeight() - side) / 2;
		Bitmap output = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		canvas.drawCircle(side / 2f, side / 2f, side / 2f, paint);
		// SRC_IN keeps the bitmap only where the circle was drawn, so corners outside it stay
		// transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, new Rect(left, top, left + side, top + side),
				new Rect(0, 0, side, side), paint);
		return output;
	}
}
