/*
 * Keeps the signed-in state (flag, display name, level) in the process-wide Application object,
 * where any component with the application context can read and change it. The values live only in
 * fields, and each process start resets them to logged out.
 */
package com.obvozo.utils;

import android.app.Application;

public class ApplicationUtils extends Application {
    private boolean loginFlag;
    private String loginName;
    private int userLevel;

    public static final boolean NOT_LOGIN = false;
    /**
     * Display name that onCreate installs while no one is logged in.
     */
    public static final String USER_NAME = "未登录";
    public static final int NORMAL_LEVEL = 1;
    public static final int STAR_LEVEL = 2;
    public static final String VERSION = "1.9.0";

    @Override
    public void onCreate(){
        super.onCreate();
        setLoginFlag(NOT_LOGIN);
        setLoginName(USER_NAME);
        setUserLevel(NORMAL_LEVEL);
    }

    public boolean isLogin(){
        return loginFlag;
    }

    public void setLoginFlag(boolean loginFlag) {
        this.loginFlag = loginFlag;
    }

    public void setLoginName(String loginName){
        this.loginName = loginName;
    }

    public String getLoginName(){
        return this.loginName;
    }

    public int getUserLevel() {
        return userLevel;
    }

    public void setUserLevel(int userLevel) {
        this.userLevel = userLevel;
    }
}
