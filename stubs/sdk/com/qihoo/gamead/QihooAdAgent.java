/*
 * Stand-in for the 360 (Qihoo) ad SDK (stubs/, see README): ad services are not rebuilt here, so
 * these calls show nothing.
 */
package com.qihoo.gamead;

import android.content.Context;

public class QihooAdAgent {
	public static void init(Context context) {
	}

	public static void loadAd(Context context) {
	}

	public static void setActionBarColors(int titleColor, int backgroundColor) {
	}
}
