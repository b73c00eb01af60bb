/*
 * Keeps the debug flag, context and user info that each crash reporting provider shares, with
 * getters for subclasses. It declares what a provider implements: init to start it, getSDKVersion,
 * and SendUncaughtException to receive a thread's uncaught throwable.
 */
package com.weltara.sdk.crashlytics.base;

import android.content.Context;

import java.util.HashMap;

/**
 * Common state of the crash reporting providers: debug flag, context and the last user info.
 */
public abstract class CrashlyticsBase {
    private boolean mDebug = false;
    private Context mContext = null;
    private HashMap<String, Object> mUserInfo = null;

    public void setDebug(boolean isDebug) {
        mDebug = isDebug;
    }

    public boolean isDebug() {
        return mDebug;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Stores the caller's map itself rather than a copy, so getUserInfo returns that same object.
     */
    public void setUserInfo(HashMap<String, Object> userInfo) {
        mUserInfo = userInfo;
    }

    public HashMap<String, Object> getUserInfo() {
        return mUserInfo;
    }

    public abstract String getSDKVersion();

    public abstract void init(Context context, HashMap<String, Object> parameters);

    public abstract void SendUncaughtException(Thread thread, Throwable ex);
}
