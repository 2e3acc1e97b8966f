/*
 * Builds every server endpoint URL as one base address plus a fixed path under /apis, grouped by
 * user, post, notification and software update. The base comes from the system property obvozo.web
 * and falls back to a built-in host and port when that property is unset, so another server needs
 * only that property.
 */
package com.obvozo.utils;

public class APIUtil {
    /**
     * Must stay the first field: static initializers run in textual order, so an endpoint declared
     * above it would be built from null, e.g. null/apis/user/login.
     */
    public static final String WEB = System.getProperty("obvozo.web", "http://203.0.113.10:8090");

    public static final String LOGIN = WEB + "/apis/user/login";
    public static final String REGISTER = WEB + "/apis/user/register";
    public static final String LOGOUT = WEB + "/apis/user/logout";

    public static final String MESSAGE_VIEW = WEB + "/apis/tucao/view";
    public static final String MESSAGE_VIEW_HOT = WEB + "/apis/tucao/view_hot";
    public static final String MESSAGE_COMMENT = WEB + "/apis/tucao/view_comment";
    public static final String MESSAGE_WRITE = WEB + "/apis/tucao/publish";
    public static final String MESSAGE_DELETE = WEB + "/apis/tucao/delete";
    public static final String MESSAGE_REPLY = WEB + "/apis/tucao/reply";

    public static final String USER_COMMENT = WEB + "/apis/tucao/user_comment";
    public static final String NOTICE = WEB + "/apis/notification/view";
    public static final String COMMENT_LIKE = WEB + "/apis/tucao/like";
    public static final String NOTICE_READ = WEB + "/apis/notification/read";

    public static final String USERINFO_EDIT = WEB + "/apis/user/change";
    public static final String USERINFO_SHOW = WEB + "/apis/user/view";
    public static final String USER_HEAD_PHOTO = WEB + "/apis/user/avatar";

    public static final String UPDATE = WEB + "/apis/software/update";

}
