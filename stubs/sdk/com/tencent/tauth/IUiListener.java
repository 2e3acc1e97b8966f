/*
 * Stand-in for the QQ (Tencent) open SDK (stubs/, see README): only the members the app calls.
 * There is no QQ app or server here; the sign-in screen is played by handing the activity a result.
 */
package com.tencent.tauth;

public interface IUiListener {
	void onComplete(Object response);

	void onError(UiError e);

	void onCancel();
}
