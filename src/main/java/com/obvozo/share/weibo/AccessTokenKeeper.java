/*
 * Saves the Weibo uid, access token and expiry time in a private preference file named by
 * PreferManager, and clears that file. A null context, or a null token when writing, makes the
 * method return without touching storage.
 */
package com.obvozo.share.weibo;

import android.content.Context;
import android.content.SharedPreferences;

import com.obvozo.utils.PreferManager;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;

/**
 * 在本地保存微博授权信息
 */
public class AccessTokenKeeper {
	private static final String KEY_UID = "uid";
	private static final String KEY_ACCESS_TOKEN = "access_token";
	private static final String KEY_EXPIRES_IN = "expires_in";

	public static void writeAccessToken(Context context, Oauth2AccessToken token) {
		if (context == null || token == null) {
			return;
		}
		SharedPreferences.Editor editor = context.getSharedPreferences(
				PreferManager.WEIBO_PREFERENCE_NAME, Context.MODE_PRIVATE).edit();
		editor.putString(KEY_UID, token.getUid());
		editor.putString(KEY_ACCESS_TOKEN, token.getToken());
		// The expiry is stored as a long, taken from getExpiresTime, under the expires_in key.
		editor.putLong(KEY_EXPIRES_IN, token.getExpiresTime());
		editor.commit();
	}

	public static void clear(Context context) {
		if (context == null) {
			return;
		}
		context.getSharedPreferences(PreferManager.WEIBO_PREFERENCE_NAME, Context.MODE_PRIVATE)
				.edit().clear().commit();
	}
}
