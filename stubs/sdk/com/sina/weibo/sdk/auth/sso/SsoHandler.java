/*
 * Stand-in for the Weibo SDK (stubs/, see README): only the members the app calls. There is no
 * Weibo app or server here; the sign-in screen is played by handing the activity a result, whose
 * name and avatar_hd, when it holds them, become the profile that users/show answers for its uid.
 */
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.net.AsyncWeiboRunner;

import org.json.JSONObject;

public class SsoHandler {
	/** Request code of the sign-in screen; differs from QQ's 10100. */
	public static final int REQUEST_CODE_SSO_AUTH = 10200;
	public static final String ACTION_SSO = "com.sina.weibo.action.SSO_AUTHORIZE";

	private Activity mActivity;
	private WeiboAuth mWeiboAuth;
	private WeiboAuthListener mListener;

	public SsoHandler(Activity activity, WeiboAuth weiboAuth) {
		mActivity = activity;
		mWeiboAuth = weiboAuth;
	}

	/** Starts the Weibo sign-in screen; its result comes back through authorizeCallBack. */
	public void authorize(WeiboAuthListener listener) {
		mListener = listener;
		Intent intent = new Intent(ACTION_SSO);
		intent.putExtra("appKey", mWeiboAuth.getAppKey());
		intent.putExtra("redirectUri", mWeiboAuth.getRedirectUrl());
		intent.putExtra("scope", mWeiboAuth.getScope());
		mActivity.startActivityForResult(intent, REQUEST_CODE_SSO_AUTH);
	}

	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_CODE_SSO_AUTH || mListener == null) {
			return;
		}
		Bundle values = data == null ? null : data.getExtras();
		if (resultCode == Activity.RESULT_OK && values != null && values.containsKey("access_token")) {
			if (values.containsKey("name") && values.containsKey("avatar_hd")) {
				AsyncWeiboRunner.PROFILES.put(values.getString("uid"), "{\"name\":" + JSONObject.quote(values.getString("name"))
						+ ",\"avatar_hd\":" + JSONObject.quote(values.getString("avatar_hd")) + "}");
			}
			mListener.onComplete(values);
		} else {
			mListener.onCancel();
		}
	}
}
