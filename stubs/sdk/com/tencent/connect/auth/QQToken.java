/*
 * Stand-in for the QQ (Tencent) open SDK (stubs/, see README): only the members the app calls.
 * There is no QQ app or server here; the sign-in screen is played by handing the activity a result.
 */
package com.tencent.connect.auth;

import org.json.JSONObject;

public class QQToken {
	private String mAppId;
	private String mAccessToken;
	private long mExpireTime;
	private String mOpenId;
	/** The profile (nickname, figureurl_qq_2) that the last sign-in handed back, or null. */
	private JSONObject mProfile;

	public QQToken(String appId) {
		mAppId = appId;
	}

	public String getAppId() {
		return mAppId;
	}

	public String getOpenId() {
		return mOpenId;
	}

	public void setOpenId(String openId) {
		mOpenId = openId;
	}

	/** expires: the time the token ends, in milliseconds, as text. */
	public void setAccessToken(String token, String expires) {
		mAccessToken = token;
		mExpireTime = Long.parseLong(expires);
	}

	public JSONObject getProfile() {
		return mProfile;
	}

	public void setProfile(JSONObject profile) {
		mProfile = profile;
	}

	public boolean isSessionValid() {
		return mAccessToken != null && System.currentTimeMillis() < mExpireTime;
	}
}
