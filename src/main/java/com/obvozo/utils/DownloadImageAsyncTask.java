/*
 * Downloads one image to a local file on a background thread and then shows it in an ImageView.
 * doInBackground treats an existing file at path as a cache hit and otherwise fetches url with an
 * HTTP GET into that file. onPostExecute then hides the optional progress bar and, only if the
 * view's tag still matches, passes the file to setImageSrc. setImageSrc decodes it scaled or at
 * full size and can round it. Each constructor only fills fields, and all but one default the
 * match tag to the URL.
 */
package com.obvozo.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadImageAsyncTask extends AsyncTask<String, Integer, String> {

	private String url = null;
	private String path = null;
	private ImageView imageView = null;
	private Context context = null;
	private boolean isRound = false;
	private boolean isOrigin = false;
	/**
	 * Value that the view's tag must equal, as a string, when the download finishes, or the image
	 * is not applied.
	 */
	private String tag = null;
	private ProgressBar progressBar = null;

	public DownloadImageAsyncTask(Context context, ImageView imageView,
			String url, String path) {
		this.context = context;
		this.imageView = imageView;
		this.url = url;
		this.path = path;
		this.tag = url;
	}

	/**
	 * Uses a caller-chosen tag instead of the URL for the completion check.
	 */
	public DownloadImageAsyncTask(Context context, ImageView imageView,
								  String url, String path, String tag) {
		this.context = context;
		this.imageView = imageView;
		this.url = url;
		this.path = path;
		this.tag = tag;
	}

	public DownloadImageAsyncTask(Context context, ImageView imageView,
			String url, String path, boolean isRound) {
		this.context = context;
		this.imageView = imageView;
		this.url = url;
		this.path = path;
		this.isRound = isRound;
		this.tag = url;
	}

	public DownloadImageAsyncTask(Context context, ImageView imageView,
			String url, String path, boolean isRound, boolean isOrigin) {
		this.context = context;
		this.imageView = imageView;
		this.url = url;
		this.path = path;
		this.isRound = isRound;
		this.isOrigin = isOrigin;
		this.tag = url;
	}

	public DownloadImageAsyncTask(Context context, ImageView imageView,
			String url, String path, boolean isRound, boolean isOrigin,
			ProgressBar progressBar) {
		this.context = context;
		this.imageView = imageView;
		this.url = url;
		this.path = path;
		this.isRound = isRound;
		this.isOrigin = isOrigin;
		this.progressBar = progressBar;
		this.tag = url;
	}

	@Override
	protected String doInBackground(String... params) {
		// The varargs passed to execute are ignored, since url and path come from the constructor.
		// Any existing file at path is returned as is, without touching the network.
		File fileExist = new File(path);
		if (fileExist.exists()) {
			return path;
		}
		try {
			// Creates the parent folders first; for a path like a/b/c.png this is a/b. A path
			// without '/' makes substring throw, which lands in the catch below.
			String parentPath = path.substring(0, path.lastIndexOf("/"));
			File file = new File(parentPath);
			if (!file.exists()) {
				file.mkdirs();
			}
			URL myURL = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) myURL.openConnection();
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(120000);
			conn.setRequestMethod("GET");
			conn.setDoInput(true);
			// Any status other than 200 writes nothing, so no file exists and setImageSrc later
			// shows nothing.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream is = conn.getInputStream();
				FileOutputStream fos = new FileOutputStream(path);
				byte[] buffer = new byte[1024];
				int len = 0;
				while ((len = is.read(buffer)) != -1) {
					fos.write(buffer, 0, len);
				}
				is.close();
				fos.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Removes a partly written file so a later run does not take it as a cache hit.
			File f = new File(path);
			if (f.exists()) {
				f.delete();
			}
		}
		// The path is returned whether or not the download worked; setImageSrc checks that the
		// file exists.
		return path;
	}

	@Override
	protected void onPostExecute(String result) {
		if (progressBar != null) {
			progressBar.setVisibility(View.GONE);
		}

		// The tag is turned into a string by concatenation, so a tag of any type can be compared.
		// A mismatch means the view was bound to another image meanwhile, and this result is
		// dropped.
		if (imageView.getTag() != null && tag != null
				&& tag.equals("" + imageView.getTag())) {
			setImageSrc(imageView, path);
		}
	}

	private void setImageSrc(ImageView imageView, String imagePath) {
		File f = new File(imagePath);
		if (f.exists() && !f.isDirectory()) {
			BitmapFactory.Options option = new BitmapFactory.Options();
			option.inSampleSize = ImageTools.getImageScale(imagePath);
			Bitmap bm = null;
			if (isOrigin) {
				bm = BitmapFactory.decodeFile(imagePath);
			} else {
				bm = BitmapFactory.decodeFile(imagePath, option);
			}
			if (bm != null) {
				if (isRound) {
					imageView.setImageBitmap(ImageTools.toRoundBitmap(bm));
				} else {
					imageView.setImageBitmap(bm);
				}
			}
		}
	}
}
