/*
 * Stand-in for the QQ (Tencent) open SDK (stubs/, see README): only the members the app calls.
 * There is no QQ app or server here; the sign-in screen is played by handing the activity a result.
 */
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

public class UserInfo {
	private QQToken mToken;

	public UserInfo(Context context, QQToken token) {
		mToken = token;
	}

	/** Asks QQ for the user's profile; no QQ server can be reached here, so it answers with an error. */
	public void getUserInfo(IUiListener listener) {
		listener.onError(new UiError(-1, "network", "no QQ server here"));
	}
}
