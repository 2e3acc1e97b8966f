/*
 * Bitmap helpers for downloading, saving, rotating and reading photos. getUrlBitmap returns null
 * on any exception or on a status other than 200. compressBmpToFile only logs its failures.
 * rotatePhoto decodes a file and turns it upright from its EXIF orientation, and getUriBitmap
 * decodes the content behind a URI.
 */
package com.obvozo.utils;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 图片工具：下载、压缩、旋转和读取图片
 */
public class PhotoUtil {

	/**
	 * 下载网络图片，取不到时返回null
	 */
	public static Bitmap getUrlBitmap(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			if (conn.getResponseCode() != 200) {
				return null;
			}
			InputStream in = conn.getInputStream();
			// decodeStream gives null when the data is not an image, so a 200 reply can still
			// yield null.
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static void compressBmpToFile(Bitmap bmp, File file) {
		try {
			FileOutputStream fos = new FileOutputStream(file);
			// Always writes JPEG at quality 80, whatever the file name says, so transparency is
			// lost.
			bmp.compress(Bitmap.CompressFormat.JPEG, 80, fos);
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 按照片的EXIF方向旋转照片
	 */
	public static Bitmap rotatePhoto(String path) {
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		if (bitmap == null) {
			return null;
		}
		int degree = 0;
		try {
			// Only the three plain rotations are handled. Mirrored or unknown orientations, or
			// EXIF that cannot be read, leave degree at 0, and the decoded bitmap is returned
			// unchanged.
			switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (degree == 0) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		// Rotates the whole bitmap with filtering; a 90 or 270 degree turn swaps width and height.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	public static Bitmap getUriBitmap(Uri uri, ContentResolver cr) throws IOException {
		InputStream in = cr.openInputStream(uri);
		try {
			return BitmapFactory.decodeStream(in);
		} finally {
			// The stream is closed even when decoding throws.
			in.close();
		}
	}
}
