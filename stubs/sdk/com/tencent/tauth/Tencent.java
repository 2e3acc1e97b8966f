/*
 * Stand-in for the QQ (Tencent) open SDK (stubs/, see README): only the members the app calls.
 * There is no QQ app or server here; the sign-in screen is played by handing the activity a result,
 * whose nickname and figureurl_qq_2, when it holds them, are the profile that UserInfo answers.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
	/** Request and result codes of the QQ sign-in screen. */
	public static final int REQUEST_LOGIN = 10100;
	public static final int RESULT_LOGIN = 10101;
	public static final String ACTION_LOGIN = "com.tencent.open.action.LOGIN";
	/** The extra of the sign-in result: JSON text with access_token, expires_in and openid (and a profile). */
	public static final String KEY_RESPONSE = "key_response";

	private QQToken mToken;

	private Tencent(String appId) {
		mToken = new QQToken(appId);
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId);
	}

	/** Starts the QQ sign-in screen; its result comes back through handleLoginData. */
	public int login(Activity activity, String scope, IUiListener listener) {
		Intent intent = new Intent(ACTION_LOGIN);
		intent.putExtra("appid", mToken.getAppId());
		intent.putExtra("scope", scope);
		activity.startActivityForResult(intent, REQUEST_LOGIN);
		return 0;
	}

	public int reAuth(Activity activity, String scope, IUiListener listener) {
		return login(activity, scope, listener);
	}

	public void handleLoginData(Intent data, IUiListener listener) {
		String response = data == null ? null : data.getStringExtra(KEY_RESPONSE);
		if (response == null) {
			listener.onCancel();
			return;
		}
		try {
			JSONObject values = new JSONObject(response);
			mToken.setProfile(values.has("nickname") && values.has("figureurl_qq_2") ? new JSONObject()
					.put("nickname", values.getString("nickname")).put("figureurl_qq_2", values.getString("figureurl_qq_2")) : null);
			listener.onComplete(values);
		} catch (JSONException e) {
			listener.onError(new UiError(-4, "bad response", e.getMessage()));
		}
	}

	public void logout(Context context) {
		mToken.setAccessToken(null, "0");
		mToken.setOpenId(null);
	}

	public boolean isSessionValid() {
		return mToken.isSessionValid();
	}

	public String getOpenId() {
		return mToken.getOpenId();
	}

	public QQToken getQQToken() {
		return mToken;
	}

	public void setAccessToken(String token, String expires) {
		mToken.setAccessToken(token, expires);
	}

	public void setOpenId(String openId) {
		mToken.setOpenId(openId);
	}
}
