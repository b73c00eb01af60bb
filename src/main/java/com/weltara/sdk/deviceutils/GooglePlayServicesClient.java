/*
 * Fetches the Play advertising id and the tracking flag through the Adjust SDK's client and copies
 * them into this package's own GooglePlayServicesInfo, so callers need no Adjust types. Any
 * exception from the lookup reaches the caller.
 */
package com.weltara.sdk.deviceutils;

import android.content.Context;

/**
 * Reads the advertising id and the tracking flag from the Play services ad id service, through the
 * Adjust SDK's client.
 */
public class GooglePlayServicesClient {

    /**
     * The wait in milliseconds handed to Adjust's lookup.
     */
    private static final long TIMEOUT_MS = 500;

    public static GooglePlayServicesInfo getGooglePlayServicesInfo(Context context) throws Exception {
        com.adjust.sdk.GooglePlayServicesClient.GooglePlayServicesInfo info =
                com.adjust.sdk.GooglePlayServicesClient.getGooglePlayServicesInfo(context, TIMEOUT_MS);
        return new GooglePlayServicesInfo(info.getGpsAdid(), info.isTrackingEnabled());
    }

    public static final class GooglePlayServicesInfo {
        private final String gpsAdid;
        private final Boolean trackingEnabled;

        /**
         * Package-private, so only this package creates instances; both fields are final.
         */
        GooglePlayServicesInfo(String gpsAdid, Boolean trackingEnabled) {
            this.gpsAdid = gpsAdid;
            this.trackingEnabled = trackingEnabled;
        }

        public String getGpsAdid() {
            return gpsAdid;
        }

        public Boolean isTrackingEnabled() {
            return trackingEnabled;
        }
    }
}
