package com.weltara.sdk.deviceutils;

import android.app.ActivityManager;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.weltara.sdk.crashlytics.base.MufCrashlyticsUtil;

/**
 * Device identifiers and figures for ShareDeviceUtils. Hashing and memory come from
 * MufCrashlyticsUtil, the Android id, ABIs and Play ids from the Adjust SDK.
 */
public class Util {

    private static final long PLAY_TIMEOUT_MS = 500;

    /**
     * The telephony device id, or null where the device or its permissions do not give one.
     */
    public static String getDeviceId(Context context) {
        try {
            return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * The Wi-Fi MAC address ("aa:bb:..."); throws when there is no Wi-Fi service.
     */
    public static String getMacAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager.getConnectionInfo().getMacAddress();
    }

    public static String md5(String text) {
        return MufCrashlyticsUtil.MD5(text);
    }

    public static String getPlayAdId(Context context) {
        Object info = com.adjust.sdk.Util.getAdvertisingInfoObject(context, PLAY_TIMEOUT_MS);
        return com.adjust.sdk.Util.getPlayAdId(context, info, PLAY_TIMEOUT_MS);
    }

    public static Boolean isPlayTrackingEnabled(Context context) {
        Object info = com.adjust.sdk.Util.getAdvertisingInfoObject(context, PLAY_TIMEOUT_MS);
        return com.adjust.sdk.Util.isPlayTrackingEnabled(context, info, PLAY_TIMEOUT_MS);
    }

    public static String getAndroidId(Context context) {
        return com.adjust.sdk.Util.getAndroidId(context);
    }

    public static String[] getSupportedAbis() {
        return com.adjust.sdk.Util.getSupportedAbis();
    }

    public static String getCpuAbi() {
        return com.adjust.sdk.Util.getCpuAbi();
    }

    public static ActivityManager.MemoryInfo GetMemoryInfo(Context context) {
        return MufCrashlyticsUtil.GetMemoryInfo(context);
    }
}
