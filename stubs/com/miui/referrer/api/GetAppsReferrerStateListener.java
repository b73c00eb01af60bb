/*
 * Stand-in for Xiaomi's install referrer listener interface, which no registry serves. The
 * AppsFlyer SDK implements it in a class that the JVM loads with the SDK; without Xiaomi's referrer
 * client on the class path AppsFlyer never calls it.
 */
package com.miui.referrer.api;

public interface GetAppsReferrerStateListener {
    void onGetAppsReferrerSetupFinished(int responseCode);

    void onGetAppsServiceDisconnected();
}
