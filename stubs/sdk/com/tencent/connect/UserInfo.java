/*
 * Stand-in for the QQ (Tencent) open SDK (stubs/, see README): only the members the app calls.
 * There is no QQ app or server here; the sign-in screen is played by handing the activity a result.
 * The profile answer is the one that result handed back (else an error), posted to the main looper
 * as the real SDK delivers it after a round trip to its server.
 */
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

public class UserInfo {
	private QQToken mToken;

	public UserInfo(Context context, QQToken token) {
		mToken = token;
	}

	/** Asks QQ for the user's profile: the one the sign-in handed back, else an error. */
	public void getUserInfo(final IUiListener listener) {
		final JSONObject profile = mToken.getProfile();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (profile != null) {
					listener.onComplete(profile);
				} else {
					listener.onError(new UiError(-1, "network", "no QQ server here"));
				}
			}
		});
	}
}
