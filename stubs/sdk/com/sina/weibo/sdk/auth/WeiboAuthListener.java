/*
 * Stand-in for the Weibo SDK (stubs/, see README): only the members the app calls. There is no
 * Weibo app or server here; the sign-in screen is played by handing the activity a result.
 */
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

import com.sina.weibo.sdk.exception.WeiboException;

public interface WeiboAuthListener {
	void onComplete(Bundle values);

	void onWeiboException(WeiboException e);

	void onCancel();
}
