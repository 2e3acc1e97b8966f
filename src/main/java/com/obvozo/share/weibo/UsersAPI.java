/*
 * Calls the Weibo users/show endpoint. show sends an asynchronous GET carrying the uid and this
 * object's access token, and the SDK passes the reply to the given listener.
 */
package com.obvozo.share.weibo;

import android.os.Bundle;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.net.AsyncWeiboRunner;
import com.sina.weibo.sdk.net.RequestListener;

/**
 * 微博用户信息接口
 */
public class UsersAPI {
	private static final String URL_USERS_SHOW = "https://api.weibo.com/2/users/show.json";
	private Oauth2AccessToken mAccessToken;

	public UsersAPI(Oauth2AccessToken accessToken) {
		mAccessToken = accessToken;
	}

	/**
	 * 根据uid获取用户信息，结果交给listener
	 */
	public void show(long uid, RequestListener listener) {
		Bundle params = new Bundle();
		params.putString("uid", String.valueOf(uid));
		// mAccessToken must not be null, because getToken is called on it here.
		params.putString("access_token", mAccessToken.getToken());
		AsyncWeiboRunner.requestAsync(URL_USERS_SHOW, params, "GET", listener);
	}
}
