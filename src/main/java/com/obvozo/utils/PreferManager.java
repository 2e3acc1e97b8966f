/*
 * Names two preference files, for Weibo and QQ, and the key strings for a QQ token, its expiry and
 * the open user id.
 */
package com.obvozo.utils;

public class PreferManager {
    public static final String WEIBO_PREFERENCE_NAME = "obvozo_weibo_preferences";
    public static final String QQ_PREFERENCE_NAME = "obvozo_qq_preferences";

    public static final String QQ_TOKEN = "qq_token";
    public static final String QQ_EXPIRES_IN = "qq_expires_in";
    public static final String QQ_OPEN_UID = "qq_open_uid";
}
