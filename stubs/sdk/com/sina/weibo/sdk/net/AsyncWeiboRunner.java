/*
 * Stand-in for the Weibo SDK (stubs/, see README): only the members the app calls. There is no
 * Weibo app or server here; the sign-in screen is played by handing the activity a result. When
 * that result also holds name and avatar_hd, users/show for its uid answers them; the answer, like
 * the error otherwise, is posted to the main looper, as the real SDK delivers it after a round trip.
 */
package com.sina.weibo.sdk.net;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.exception.WeiboException;

import java.util.HashMap;
import java.util.Map;

public class AsyncWeiboRunner {
	/** The users/show answers by uid, as the played sign-in screens handed them back. */
	public static final Map<String, String> PROFILES = new HashMap<String, String>();

	/** Asks Weibo's open API: users/show answers a profile that a sign-in handed back, else an error. */
	public static void requestAsync(final String url, Bundle params, final String httpMethod,
			final RequestListener listener) {
		final String profile = url.endsWith("/users/show.json") ? PROFILES.get(params.getString("uid")) : null;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (profile != null) {
					listener.onComplete(profile);
				} else {
					listener.onWeiboException(new WeiboException("no Weibo server here: " + httpMethod + " " + url));
				}
			}
		});
	}
}
