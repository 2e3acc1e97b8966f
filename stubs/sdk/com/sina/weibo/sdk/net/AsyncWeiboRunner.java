/*
 * Stand-in for the Weibo SDK (stubs/, see README): only the members the app calls. There is no
 * Weibo app or server here; the sign-in screen is played by handing the activity a result.
 */
package com.sina.weibo.sdk.net;

import android.os.Bundle;

import com.sina.weibo.sdk.exception.WeiboException;

public class AsyncWeiboRunner {
	/** Asks Weibo's open API; no Weibo server can be reached here, so it answers with an error. */
	public static void requestAsync(String url, Bundle params, String httpMethod, RequestListener listener) {
		listener.onWeiboException(new WeiboException("no Weibo server here: " + httpMethod + " " + url));
	}
}
