package com.weltara.sdk.deviceutils;

import android.content.Context;

public class AndroidIdUtil {

    /**
     * Settings.Secure.ANDROID_ID, as the Adjust SDK reads it.
     */
    public static String getAndroidId(Context context) {
        return com.adjust.sdk.AndroidIdUtil.getAndroidId(context);
    }
}
