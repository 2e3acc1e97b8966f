/*
 * Stand-in for the QQ (Tencent) open SDK (stubs/, see README): only the members the app calls.
 * There is no QQ app or server here; the sign-in screen is played by handing the activity a result.
 */
package com.tencent.connect.auth;

public class QQToken {
	private String mAppId;
	private String mAccessToken;
	private long mExpireTime;
	private String mOpenId;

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

	public boolean isSessionValid() {
		return mAccessToken != null && System.currentTimeMillis() < mExpireTime;
	}
}
