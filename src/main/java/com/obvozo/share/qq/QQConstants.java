/*
 * Holds a fixed QQ application key and the scope string all.
 */
package com.obvozo.share.qq;

public interface QQConstants {
    public static final String APP_KEY = "YOUR_QQ_APP_ID";
    public static final String SCOPE = "all";
}
