/*
 * Holds the settings each analytics channel shares and declares what every channel implements:
 * init to start it, trackEvent to send one event, onReceive for broadcasts the app hands on, and
 * getSDKVersion. Channels report back through the caller's listener.
 */
package com.weltara.sdk.analytics.base;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

/**
 * Common state of the analytics channels: debug flag, context, listener and the last user info.
 */
public abstract class AnalyticsBase {
    private boolean mDebug = false;
    private Context mContext = null;
    private HashMap<String, Object> mUserInfo = null;
    /**
     * Protected so channel subclasses can call it directly; it is null until setListener, so a
     * channel must check before calling back.
     */
    protected IAnalyticsListener mAnalyticsListener = null;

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

    public void setListener(IAnalyticsListener listener) {
        mAnalyticsListener = listener;
    }

    public void setUserInfo(HashMap<String, Object> parameters) {
        mUserInfo = parameters;
    }

    /**
     * Empty by default; a channel overrides resume and pause when its SDK has to follow the
     * activity lifecycle.
     */
    public void resume() {
    }

    public void pause() {
    }

    public abstract void init(Context context, HashMap<String, Object> parameters);

    public abstract void trackEvent(String eventName, HashMap<String, Object> parameters);

    public abstract String getSDKVersion();

    public abstract void onReceive(Context context, Intent intent);
}
