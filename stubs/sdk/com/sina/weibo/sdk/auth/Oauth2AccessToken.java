/*
 * Stand-in for the Weibo SDK (stubs/, see README): only the members the app calls. There is no
 * Weibo app or server here; the sign-in screen is played by handing the activity a result.
 */
package com.sina.weibo.sdk.auth;

import android.os.Bundle;
import android.text.TextUtils;

public class Oauth2AccessToken {
	private String mUid = "";
	private String mAccessToken = "";
	private long mExpiresTime = 0;

	/** Reads uid, access_token and expires_in (seconds from now) from the sign-in result. */
	public static Oauth2AccessToken parseAccessToken(Bundle bundle) {
		Oauth2AccessToken token = new Oauth2AccessToken();
		if (bundle != null) {
			token.mUid = bundle.getString("uid", "");
			token.mAccessToken = bundle.getString("access_token", "");
			String expiresIn = bundle.getString("expires_in");
			if (!TextUtils.isEmpty(expiresIn)) {
				token.mExpiresTime = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
			}
		}
		return token;
	}

	public boolean isSessionValid() {
		return !TextUtils.isEmpty(mAccessToken) && System.currentTimeMillis() < mExpiresTime;
	}

	public String getUid() {
		return mUid;
	}

	public String getToken() {
		return mAccessToken;
	}

	public long getExpiresTime() {
		return mExpiresTime;
	}
}
