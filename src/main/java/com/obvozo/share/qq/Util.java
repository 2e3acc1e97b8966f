/*
 * Feedback helpers for QQ login. They keep one static result dialog that is replaced on each call,
 * and post toasts to the UI thread so callers may use any thread.
 */
package com.obvozo.share.qq;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.widget.Toast;

/**
 * QQ登录时的提示：结果对话框与toast
 */
public class Util {
	private static AlertDialog mDialog;

	public static void showResultDialog(Context context, String message, String title) {
		// Any earlier dialog is closed first, so at most one is open at a time.
		dismissDialog();
		mDialog = new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setNegativeButton("知道了", null).create();
		mDialog.show();
	}

	public static void toastMessage(final Activity activity, final String message) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public static void dismissDialog() {
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
		mDialog = null;
	}
}
