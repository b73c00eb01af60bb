/*
 * Wraps the AppsFlyer SDK behind the AnalyticsBase interface as one shared instance. init reads
 * its parameter map, registers a conversion listener that forwards conversion and attribution data
 * as JSON to the base class's analytics listener, and then either starts tracking at once,
 * schedules a delayed start, or starts while holding logging until a customer user id arrives. The
 * int validateCode holds the progress shared by init, setUserInfo and trackEvent: -1 not
 * initialized, 0 initialized but not started, 2 started and waiting for a customer id, 1 started
 * with a session logged. setUserInfo cancels any pending delayed start, passes the account id on
 * and starts tracking if init left it deferred. trackEvent sends events only in state 1.
 */
package com.weltara.sdk.analytics.appsflyer;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.SingleInstallBroadcastReceiver;
import com.weltara.sdk.analytics.base.AnalyticsBase;
import com.weltara.sdk.analytics.base.AnalyticsType;
import com.weltara.sdk.analytics.base.IAnalyticsListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ShareAppsflyer extends AnalyticsBase {
    private final String TAG = "ShareAppsflyer";

    private static ShareAppsflyer mInstance = null;
    /**
     * Creates the instance on the first call, rechecking inside the class lock so that concurrent
     * first calls still create just one.
     */
    public static ShareAppsflyer getInstance() {
        if (mInstance == null) {
            synchronized (ShareAppsflyer.class) {
                if (mInstance == null) {
                    mInstance = new ShareAppsflyer();
                }
            }
        }

        return mInstance;
    }

    /**
     * Filled only by onAppOpenAttribution, under the keys network, campaign, adgroup and creative;
     * it stays null until that callback runs.
     */
    private HashMap<String, String> mapReportData = null;
    /**
     * Returns "" when nothing has been cached or the key is absent; a key stored with a null value
     * from the attribution data still returns null.
     */
    public String GetReportData(String key) {
        if(mapReportData == null) return "";
        if(mapReportData.isEmpty()) return "";
        if(mapReportData.containsKey(key) == false) return "";

        return mapReportData.get(key);
    }

    /********************************************************************************************************************************/
    /* Interface Functions */
    private volatile int validateCode = -1;
    /**
     * Customer user id set by setUserInfo; when init finds it non-empty it starts tracking
     * immediately, skipping the delay logic.
     */
    private String accountID = "";
    /**
     * Read from init's parameters; true means user info is expected, so the start is deferred by a
     * timer or held for the customer id.
     */
    private boolean hasUserInformation = false;
    private ShareAppsflyer() {
    }

    @Override
    public String getSDKVersion() {
        // No version is reported; callers always get an empty string.
        return "";
    }

    @Override
    public void init(Context context, HashMap<String, Object> parameters) {
        // Returning here leaves validateCode at -1, so setUserInfo will not start tracking and
        // trackEvent refuses events.
        if(parameters == null) {
            if(isDebug()) {
                Log.e(TAG, "init, parameters is null");
            }
            return;
        }

        setContext(context);

        // check enabled
        try {
            // Only "0" or "false" disable tracking; any other value continues. A null value throws
            // in toString, which is swallowed, and init goes on as if enabled.
            if (parameters.containsKey("Enabled") == true) {
                String enabled = parameters.get("Enabled").toString();
                if (enabled.equals("0") || enabled.equals("false")) {
                    if (isDebug() == true) {
                        Log.w(TAG, "init, Enabled: " + enabled);
                    }

                    return;
                }
            }
        }
        catch(Throwable e) {
            // nothing
        }

        // get AppsFlyer appID
        try {
            String appsflyerId = "";
            // "app_id" wins over "AppId" when both are present.
            if (parameters.containsKey("app_id") == true) {
                appsflyerId = parameters.get("app_id").toString();
            }
            else if (parameters.containsKey("AppId") == true) {
                appsflyerId = parameters.get("AppId").toString();
            }
            if(appsflyerId == null || appsflyerId.isEmpty()) {
                if (isDebug() == true) {
                    Log.e(TAG, "init, appId is null or empty");
                }

                return;
            }

            // The SDK invokes these callbacks; each one turns its map into a JSON string for the
            // analytics listener.
            AppsFlyerConversionListener _listener = new AppsFlyerConversionListener() {
                @Override
                public void onConversionDataSuccess(final Map<String, Object> conversionData) {
                    JSONObject jsonData = new JSONObject();
                    // A key that JSONObject rejects is logged and skipped, so the remaining
                    // entries are still forwarded.
                    for (String key : conversionData.keySet()) {
                        try {
                            jsonData.put(key, conversionData.get(key));
                        }
                        catch(Throwable e) {
                            if (isDebug() == true) {
                                Log.e(TAG, "onConversionDataSuccess, Throwable: " + e.toString());
                            }
                        }
                    }

                    mAnalyticsListener.onSessionTrackingSucceeded(AnalyticsType.appsflyer, jsonData.toString());
                }

                @Override
                public void onConversionDataFail(final String errorMessage) {
                    JSONObject jsonData = new JSONObject();
                    try {
                        jsonData.put("message", errorMessage);
                    }
                    catch(Throwable e) {
                        if (isDebug() == true) {
                            Log.e(TAG, "onConversionDataFail, Throwable: " + e.toString());
                        }
                    }

                    mAnalyticsListener.onSessionTrackingFailed(AnalyticsType.appsflyer, jsonData.toString());
                }

                @Override
                public void onAppOpenAttribution(Map<String, String> conversionData) {
                    try {
                        JSONObject jsonData = new JSONObject();
                        for (String key : conversionData.keySet()) {
                            try {
                                jsonData.put(key, conversionData.get(key));
                            }
                            catch(Throwable e) {
                                if (isDebug() == true) {
                                    Log.e(TAG, "onAppOpenAttribution, key: " + key + ", Throwable: " + e.toString());
                                }
                            }
                        }

                        if (mapReportData == null) {
                            mapReportData = new HashMap<String, String>();
                        }
                        if (conversionData.containsKey("media_source") == true) {
                            mapReportData.put("network", conversionData.get("media_source"));
                        }
                        if (conversionData.containsKey("campaign") == true) {
                            mapReportData.put("campaign", conversionData.get("campaign"));
                        }
                        if (conversionData.containsKey("adgroup") == true) {
                            mapReportData.put("adgroup", conversionData.get("adgroup"));
                        }
                        if (conversionData.containsKey("ad_id") == true) {
                            mapReportData.put("creative", conversionData.get("ad_id"));
                        }

                        mAnalyticsListener.onAttributionChanged(AnalyticsType.appsflyer, jsonData.toString());
                    }
                    catch(Throwable e) {
                        if (isDebug() == true) {
                            Log.e(TAG, "onAppOpenAttribution, Throwable: " + e.toString());
                        }
                    }
                }

                // Attribution failures are only logged; the listener is not told.
                @Override
                public void onAttributionFailure(String errorMessage) {
                    if (isDebug() == true) {
                        Log.d(TAG, "onAttributionFailure, paramString :" + errorMessage);
                    }
                }
            };

            try {
                // Failure to read or pass ANDROID_ID is logged only and does not stop init.
                String android_id = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                AppsFlyerLib.getInstance().setAndroidIdData(android_id);
            }
            catch(Throwable e) {
                if(isDebug() == true) {
                    Log.e(TAG, "init, setAndroidIdData, Throwable: " + e.toString());
                }
            }

            AppsFlyerLib.getInstance().setDebugLog(isDebug());
            // State 0: the SDK is initialized, but nothing is started until one of the paths below
            // runs.
            AppsFlyerLib.getInstance().init(appsflyerId, _listener, context.getApplicationContext());
            validateCode = 0;

            // setUserInfo ran before init, so the customer id is already known and there is
            // nothing to wait for.
            if(TextUtils.isEmpty(accountID) == false) {
                AppsFlyerLib.getInstance().setCustomerUserId(accountID);

                if (isDebug() == true) {
                    Log.d(TAG, "init, account_id found, start Appsflyer");
                }

                // start Appsflyer
                startAndLogSession();
                return;
            }

            if(parameters.containsKey("hasUserInformation") == true) {
                // A value that is not a Boolean throws ClassCastException, caught by the outer
                // catch, leaving validateCode at 0 and tracking unstarted until setUserInfo.
                hasUserInformation = (boolean) parameters.get("hasUserInformation");
            }

            if (hasUserInformation == false) {
                // start Appsflyer
                startAndLogSession();
            } else {
                // Default wait is 2000 ms; a value of -1 replaces the timer with waiting for the
                // customer id.
                int delay = 2000;
                if (parameters.containsKey("analyticsDelayInitTime") == true) {
                    delay = (int) parameters.get("analyticsDelayInitTime");
                }

                if (delay == -1) {
                    // The SDK starts but holds logging until setUserInfo calls
                    // setCustomerIdAndLogSession in state 2.
                    AppsFlyerLib.getInstance().waitForCustomerUserId(true);
                    startAndWaitCustomerId();
                } else {
                    // The handler and runnable are created once on the main looper and reused if
                    // init runs again before setUserInfo clears them.
                    if (handler == null) {
                        handler = new Handler(Looper.getMainLooper());
                        initR = new Runnable() {
                            @Override
                            public void run() {
                                startAndLogSession();
                            }
                        };
                    }

                    // wait for user info before starting
                    handler.postDelayed(initR, delay);
                }
            }
        }
        catch(Throwable e) {
            if(isDebug() == true) {
                Log.e(TAG, "init, Throwable: " + e.toString());
            }
        }
    }

    /**
     * Set when a delayed start is scheduled; setUserInfo cancels the pending run and nulls both.
     */
    private Handler handler = null;
    private Runnable initR = null;
    /**
     * Moves to state 2, the only state in which setUserInfo uses setCustomerIdAndLogSession.
     */
    public void startAndWaitCustomerId() {
        Context _context = getContext().getApplicationContext();

        AppsFlyerLib.getInstance().start(_context);
        validateCode = 2;

        if(isDebug() == true) {
            Log.d(TAG, "ShareAppsflyer, startAndWaitCustomerId");
        }
    }

    /**
     * Moves to state 1, the only state in which trackEvent sends events.
     */
    private void startAndLogSession() {
        Context _context = getContext().getApplicationContext();
        AppsFlyerLib.getInstance().start(_context);
        AppsFlyerLib.getInstance().logSession(_context);
        validateCode = 1;

        if(isDebug() == true) {
            Log.d(TAG, "ShareAppsflyer, startAndLogSession, start");
        }
    }

    @Override
    public void setUserInfo(HashMap<String, Object> parameters) {
        super.setUserInfo(parameters);

        if(parameters == null || parameters.isEmpty()) {
            if(isDebug() == true) {
                Log.e(TAG, "setUserinfo, parameters is null or empty");
            }

            return;
        }

        // The pending timed start is cancelled because the code below now decides whether to
        // start.
        if(handler != null) {
            // remove task
            handler.removeCallbacks(initR);
            initR = null;
            handler = null;
        }

        if(parameters.containsKey("accountID") == true) {
            accountID = (String) parameters.get("accountID");

            // Held start (state 2): handing over the id also logs the session, so no further start
            // call is needed.
            if(validateCode == 2) {
                Context _context = getContext().getApplicationContext();
                AppsFlyerLib.getInstance().setCustomerIdAndLogSession(accountID, _context);
                validateCode = 1;

                if(isDebug() == true) {
                    Log.d(TAG, "ShareAppsflyer, setCustomerIdAndLogSession, start Appsflyer");
                }

                return;
            } else {
                // Otherwise the id is stored and kept in accountID for a later init to use.
                AppsFlyerLib.getInstance().setCustomerUserId(accountID);
            }
        }

        if(validateCode == 1) { // already started Appsflyer, not need
            if(isDebug() == true) {
                Log.d(TAG, "ShareAppsflyer, setUserInfo, Appsflyer is running");
            }

            return;
        }

        // Not initialized: only the id is kept; init will use it to start straight away.
        if(validateCode == -1) { // not init Appsflyer
            return;
        }

        // Remaining case is state 0 with the timer just cancelled, so the start must happen here
        // or it would never happen; both branches start the same way.
        if(TextUtils.isEmpty(accountID)) {
            if(isDebug() == true) {
                Log.d(TAG, "ShareAppsflyer, setUserInfo, no accountID, start Appsflyer");
            }

            // start Appsflyer
            startAndLogSession();
        }
        else {
            // start Appsflyer
            startAndLogSession();
        }
    }

    @Override
    public void trackEvent(String eventName, HashMap<String, Object> parameters) {
        // Logged even when debug is off, unlike the other errors.
        if(validateCode != 1) { // not started Appsflyer
            Log.e(TAG, "trackEvent, cannot trackEvent before Appsflyer start");
            return;
        }

        if(eventName == null || eventName.isEmpty()) {
            if(isDebug() == true) {
                Log.e(TAG, "trackEvent, eventToken is null or empty");
            }

            return;
        }

        Map<String, Object> eventData = new HashMap<String, Object>();
        // "revenue" becomes "af_revenue" parsed as Double, e.g. "4.99" to 4.99, and "currency"
        // becomes "af_currency". Both are removed from the caller's map, so it is changed.
        // Non-numeric revenue throws NumberFormatException to the caller.
        if(parameters != null && parameters.isEmpty() == false) {
            if (parameters.containsKey("revenue") == true) {
                eventData.put("af_revenue", Double.valueOf(parameters.get("revenue").toString()));
                parameters.remove("revenue");
            }

            if (parameters.containsKey("currency") == true) {
                eventData.put("af_currency", parameters.get("currency").toString());
                parameters.remove("currency");
            }

            // Copied after the removals so revenue and currency are not also sent under their
            // plain names.
            for (String key : parameters.keySet()) {
                eventData.put(key, parameters.get(key));
            }
        }

        try
        {
            AppsFlyerLib.getInstance().logEvent(getContext(), eventName, eventData);
        }
        catch(Throwable e) {
            if(isDebug() == true) {
                Log.e(TAG, "trackEvent, Throwable: " + e.toString());
            }
        }
    }

    @Override
    public void setListener(IAnalyticsListener listener) {
        super.setListener(listener);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            (new SingleInstallBroadcastReceiver()).onReceive(context, intent);
        }
        catch(Throwable throwable){
            throwable.printStackTrace();
        }
    }
}
