/*
 * Reports whether the device has an active network that is available; with no active network the
 * result is false.
 */
package com.obvozo.utils;

import android.content.Context;
import android.net.ConnectivityManager;

public class InternetCheckUtil {
	public static boolean isOpenNetwork(Context context) {  
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);  
        return connManager.getActiveNetworkInfo() != null ? connManager.getActiveNetworkInfo().isAvailable() : false;  
    }  
}
