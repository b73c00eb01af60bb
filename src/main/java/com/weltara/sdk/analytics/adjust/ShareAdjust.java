/*
 * Wraps the Adjust attribution SDK behind the AnalyticsBase interface as a lazily created
 * singleton. init reads settings from a parameter map, builds one AdjustConfig, and attaches
 * callbacks that turn each Adjust session, event and attribution result into a JSON string for the
 * registered analytics listener; then it starts the SDK. Callbacks are only attached if a listener
 * is already set when init runs, so setListener has to come first. trackEvent turns a token and
 * optional parameters into an AdjustEvent. Attribution callbacks also cache network, campaign,
 * adgroup and creative in a map that GetReportData reads.
 */
package com.weltara.sdk.analytics.adjust;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.AdjustEventFailure;
import com.adjust.sdk.AdjustEventSuccess;
import com.adjust.sdk.AdjustReferrerReceiver;
import com.adjust.sdk.AdjustSessionFailure;
import com.adjust.sdk.AdjustSessionSuccess;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnAttributionChangedListener;
import com.adjust.sdk.OnEventTrackingFailedListener;
import com.adjust.sdk.OnEventTrackingSucceededListener;
import com.adjust.sdk.OnSessionTrackingFailedListener;
import com.adjust.sdk.OnSessionTrackingSucceededListener;
import com.weltara.sdk.analytics.base.AnalyticsBase;
import com.weltara.sdk.analytics.base.AnalyticsType;
import com.weltara.sdk.analytics.base.IAnalyticsListener;
import com.weltara.sdk.tools.JsonUtil;

import java.util.HashMap;
import java.util.Set;

import org.json.JSONObject;

public class ShareAdjust extends AnalyticsBase {
    /*****************************************************
     * Private Variable
     ****************************************************/
    private final String TAG = "ShareAdjust";
    /**
     * Created on the first init that gets past the checks and kept afterwards; a later init reuses
     * it with its original app id and environment.
     */
    private AdjustConfig mAdjustConfig = null;
    /**
     * Filled only by the attribution callback; stays null until the first attribution arrives.
     */
    private HashMap<String, String> mapReportData = null;


    /*****************************************************
     * Singleton Instance.
     ****************************************************/
    private static ShareAdjust mInstance;
    private ShareAdjust(){}
    /**
     * Creates the single instance lazily, with a null check inside a class lock so that concurrent
     * first calls create only one.
     */
    public static ShareAdjust getInstance() {
        if (mInstance == null) {
            synchronized (ShareAdjust.class) {
                if (mInstance == null) {
                    mInstance = new ShareAdjust();
                }
            }
        }
        return mInstance;
    }

    /*****************************************************
     * Public Function.
     ****************************************************/
    @Override
    public void init(Context activity, HashMap<String, Object> parameters) {
        // Check Parameters
        if (parameters == null || parameters.isEmpty()) {
            if (isDebug()) {
                Log.e(TAG, "init, parameters is null or empty");
            }
            return;
        }

        //Set Context
        setContext(activity);

        // Check enabled
        try {
            // The SDK stays off when Enabled is "0" or "false". If the value is null, the
            // NullPointerException is swallowed and init goes on as if enabled.
            if (parameters.containsKey("Enabled")) {
                String strEnable = parameters.get("Enabled").toString();
                if (strEnable.equals("0") || strEnable.equals("false")) {
                    if (isDebug()) {
                        Log.w(TAG, "init, Enabled: " + strEnable);
                    }
                    return;
                }
            }
        } catch (Throwable ignored) {
        }

        // Init
        try {
            String strAppId = "";
            // "app_id" takes precedence over "AppId"; with neither, the empty id ends init below.
            if (parameters.containsKey("app_id")) {
                strAppId = parameters.get("app_id").toString();
            } else if (parameters.containsKey("AppId")) {
                strAppId = parameters.get("AppId").toString();
            }

            String environment = AdjustConfig.ENVIRONMENT_PRODUCTION;
            LogLevel logLevel = LogLevel.INFO;
            if (strAppId == null || strAppId.isEmpty()) {
                if (isDebug()) {
                    Log.e(TAG, "init, appId is null or empty");
                }
                return;
            }

            // Debug builds report to the sandbox environment with verbose logging; otherwise
            // production with info logging.
            if (isDebug()) {
                environment = AdjustConfig.ENVIRONMENT_SANDBOX;
                logLevel = LogLevel.VERBOSE;
            }

            // Check AdjustConfig
            if (mAdjustConfig == null) {
                mAdjustConfig = new AdjustConfig(getContext(), strAppId, environment);
            }
            mAdjustConfig.setLogLevel(logLevel);

            // Has to run before Adjust.onCreate so the config carries the callbacks when the SDK
            // starts.
            setConfigListener();

            // Start SDK
            if (strAppId != null && !strAppId.isEmpty()) {
                Adjust.onCreate(mAdjustConfig);
                // Calls onResume right after onCreate so the SDK treats the app as in the
                // foreground from the start.
                Adjust.onResume();
            }
        } catch (Throwable e) {
            if (isDebug()) {
                Log.e(TAG, "init, Throwable: " + e.toString());
            }
        }
    }

    @Override
    public void setUserInfo(HashMap<String,Object> parameters) {
        // The base class gets the parameters first, even when they are empty.
        super.setUserInfo(parameters);

        if (parameters == null || parameters.isEmpty()) {
            if (isDebug()) {
                Log.e(TAG, "setUserinfo, parameters is null or empty");
            }
            return;
        }
        if (!parameters.containsKey("accountID")) {
            return;
        }
        // AddSessionCallbackParameter
        Adjust.addSessionCallbackParameter("account_id",
                (String) parameters.get("accountID"));
    }

    @Override
    public void trackEvent(String eventToken, HashMap<String, Object> parameters) {
        // Without a token no event is built or sent.
        if (eventToken == null || eventToken.isEmpty()) {
            if (isDebug()) {
                Log.e(TAG, "trackEvent, eventToken is null or empty");
            }
            return;
        }

        try {
            AdjustEvent event = new AdjustEvent(eventToken);
            if (parameters != null && !parameters.isEmpty()) {
                // Revenue
                if (parameters.containsKey("revenue") && parameters.containsKey("currency")) {
                    event.setRevenue(
                            Double.valueOf(parameters.get("revenue").toString()),
                            parameters.get("currency").toString());
                }

                // Order id
                if (parameters.containsKey("orderId")) {
                    event.setOrderId(
                            parameters.get("orderId").toString());
                }
                // Callback id
                if (parameters.containsKey("callbackId")) {
                    event.setCallbackId(
                            parameters.get("callbackId").toString());
                }
                {
                    // Callback parameters
                    HashMap<String, Object> callbackParams = null;
                    // Expects JSON object text. If parsing fails, it is logged and the parameters
                    // are skipped, but the event is still sent.
                    if (parameters.containsKey("callbackParameters")) {
                        try {
                            callbackParams =
                                    JsonUtil.jsonToHashMap(new JSONObject(
                                            parameters.get("callbackParameters").toString()));
                        } catch (Throwable e) {
                            if (isDebug()) {
                                Log.e(TAG, "trackEvent, " +
                                        "Parse callbackParameters Throwable: " + e.toString());
                            }
                        }
                    }
                    if (callbackParams != null) {
                        Set<String> keys = callbackParams.keySet();
                        for(String key: keys){
                            event.addCallbackParameter(key, callbackParams.get(key).toString());
                        }
                    }
                }
                {
                    // Partner parameters
                    HashMap<String,Object> partnerParams = null;
                    if (parameters.containsKey("partnerParameters")) {
                        try {
                            // Handled like callbackParameters: bad JSON drops only these
                            // parameters, not the event.
                            partnerParams = JsonUtil.jsonToHashMap(new JSONObject(parameters.get("partnerParameters").toString()));
                        } catch (Throwable e) {
                            if (isDebug()) {
                                Log.e(TAG, "trackEvent, " +
                                        "Parse PartnerParameters Throwable: " + e.toString());
                            }
                        }
                    }
                    if (partnerParams != null) {
                        Set<String> keys = partnerParams.keySet();
                        for(String key: keys){
                            event.addPartnerParameter(key, partnerParams.get(key).toString());
                        }
                    }
                }
            }

            // Sent even when parameters is null or empty, with just the token.
            Adjust.trackEvent(event);
        } catch (Throwable e) {
            if (isDebug()) {
                Log.e(TAG, "trackEvent, Throwable: " + e.toString());
            }
        }
    }

    private void setConfigListener() {
        // Without a listener nothing is attached, and results from the SDK are not forwarded.
        if (mAdjustConfig == null || mAnalyticsListener == null) {
            return;
        }
        // Successed Listener
        mAdjustConfig.setOnSessionTrackingSucceededListener(
                new OnSessionTrackingSucceededListener() {
                    @Override
                    public void onFinishedSessionTrackingSucceeded(
                            AdjustSessionSuccess adjSessionSuccess) {
                        // Successed Data
                        JSONObject jsonData = new JSONObject();
                        // If building the JSON fails, the listener still gets whatever fields were
                        // put before the failure.
                        try {
                            jsonData.put("adid", adjSessionSuccess.adid);
                            jsonData.put("message", adjSessionSuccess.message);
                            jsonData.put("timestamp", adjSessionSuccess.timestamp);
                            jsonData.put("jsonResponse", adjSessionSuccess.jsonResponse);
                        } catch (Throwable e) {
                            if (isDebug()) {
                                Log.e(TAG,
                                        "setConfigListener, onFinishedSessionTrackingSucceeded, " +
                                                "Build Json, Throwable: " + e.toString());
                            }
                        }
                        if (isDebug()) {
                            Log.d(TAG, "setConfigListener, " +
                                    "onFinishedSessionTrackingSucceeded, " + jsonData.toString());
                        }
                        // The listener gets the JSON as a string, tagged as coming from Adjust.
                        mAnalyticsListener.onSessionTrackingSucceeded(AnalyticsType.adjust, jsonData.toString());
                    }
        });
        // Failed Listener
        mAdjustConfig.setOnSessionTrackingFailedListener(
                new OnSessionTrackingFailedListener() {
            @Override
            public void onFinishedSessionTrackingFailed(
                    AdjustSessionFailure adjSessionFailure) {
                // Failed Data
                JSONObject jsonData = new JSONObject();
                try {
                    jsonData.put("adid", adjSessionFailure.adid);
                    jsonData.put("message", adjSessionFailure.message);
                    jsonData.put("timestamp", adjSessionFailure.timestamp);
                    jsonData.put("jsonResponse", adjSessionFailure.jsonResponse);
                    // Failure payloads also carry willRetry, so the receiver can tell whether the
                    // SDK will send again.
                    jsonData.put("willRetry", adjSessionFailure.willRetry);
                } catch (Throwable e) {
                    if (isDebug()) {
                        Log.e(TAG, "setConfigListener, onFinishedSessionTrackingFailed, " +
                                "Build Json, Throwable: " + e.toString());
                    }
                }

                if (isDebug()) {
                    Log.d(TAG, "setConfigListener, onFinishedSessionTrackingFailed, " +
                            jsonData.toString());
                }
                mAnalyticsListener.onSessionTrackingFailed(AnalyticsType.adjust,
                        jsonData.toString());
            }
        });
        mAdjustConfig.setOnEventTrackingSucceededListener(
                new OnEventTrackingSucceededListener() {
            @Override
            public void onFinishedEventTrackingSucceeded(
                    AdjustEventSuccess adjEventSuccess) {
                // Successed Data
                JSONObject jsonData = new JSONObject();
                try {
                    jsonData.put("adid", adjEventSuccess.adid);
                    jsonData.put("message", adjEventSuccess.message);
                    jsonData.put("timestamp", adjEventSuccess.timestamp);
                    // Event payloads add eventToken and callbackId, so the receiver can match the
                    // result to the trackEvent call that caused it.
                    jsonData.put("eventToken", adjEventSuccess.eventToken);
                    jsonData.put("callbackId", adjEventSuccess.callbackId);
                    jsonData.put("jsonResponse", adjEventSuccess.jsonResponse);
                } catch (Throwable e) {
                    if (isDebug()) {
                        Log.e(TAG, "setConfigListener, onFinishedEventTrackingSucceeded, " +
                                "Build Json, Throwable: " + e.toString());
                    }
                }
                if (isDebug()) {
                    Log.d(TAG, "setConfigListener, onFinishedEventTrackingSucceeded, " +
                            jsonData.toString());
                }
                mAnalyticsListener.onEventTrackingSucceeded(AnalyticsType.adjust,
                        jsonData.toString());
            }
        });
        // Failed eventListener
        mAdjustConfig.setOnEventTrackingFailedListener(
                new OnEventTrackingFailedListener() {
            @Override
            public void onFinishedEventTrackingFailed(
                    AdjustEventFailure adjEventFailure) {
                // Failed Data
                JSONObject jsonData = new JSONObject();
                try {
                    jsonData.put("adid", adjEventFailure.adid);
                    jsonData.put("message", adjEventFailure.message);
                    jsonData.put("timestamp", adjEventFailure.timestamp);
                    jsonData.put("eventToken", adjEventFailure.eventToken);
                    jsonData.put("callbackId", adjEventFailure.callbackId);
                    jsonData.put("jsonResponse", adjEventFailure.jsonResponse);
                    jsonData.put("willRetry", adjEventFailure.willRetry);
                } catch (Throwable e) {
                    if (isDebug()) {
                        Log.e(TAG, "setConfigListener, onFinishedEventTrackingFailed, " +
                                "Build Json, Throwable: " + e.toString());
                    }
                }
                if (isDebug()) {
                    Log.d(TAG, "setConfigListener, onFinishedEventTrackingFailed, " +
                            jsonData.toString());
                }
                mAnalyticsListener.onEventTrackingFailed(AnalyticsType.adjust,
                        jsonData.toString());
            }
        });
        // Attribution Listener
        mAdjustConfig.setOnAttributionChangedListener(
                new OnAttributionChangedListener() {
            @Override
            public void onAttributionChanged(AdjustAttribution adjAttribution){
                // Attribution Data
                JSONObject jsonData = new JSONObject();
                try {
                    jsonData.put("adid", adjAttribution.adid);
                    jsonData.put("clickLabel", adjAttribution.clickLabel);
                    jsonData.put("creative", adjAttribution.creative);
                    jsonData.put("adgroup", adjAttribution.adgroup);
                    jsonData.put("campaign", adjAttribution.campaign);
                    jsonData.put("network", adjAttribution.network);
                    jsonData.put("trackerName", adjAttribution.trackerName);
                    jsonData.put("trackerToken", adjAttribution.trackerToken);

                    // Fields are cached here as well as sent to the listener, so GetReportData can
                    // read the latest attribution later. Each change overwrites the four keys.
                    if (mapReportData == null) {
                        mapReportData = new HashMap<>();
                    }
                    mapReportData.put("network",adjAttribution.network);
                    mapReportData.put("campaign",adjAttribution.campaign);
                    mapReportData.put("adgroup",adjAttribution.adgroup);
                    mapReportData.put("creative",adjAttribution.creative);
                } catch (Throwable e) {
                    if (isDebug()) {
                        Log.e(TAG, "setConfigListener, onAttributionChanged, " +
                                "Build Json, Throwable: " + e.toString());
                    }
                }
                if (isDebug()) {
                    Log.d(TAG, "setConfigListener, onAttributionChanged, " + jsonData.toString()); }
                mAnalyticsListener.onAttributionChanged(AnalyticsType.adjust, jsonData.toString());
            }
        });
    }

    @Override
    public void setListener(IAnalyticsListener listener) {
        // Has to be called before init for setConfigListener to attach the callbacks.
        super.setListener(listener);
    }

    @Override
    public String getSDKVersion() {
        // Always empty; no version is reported.
        return "";
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Passes the broadcast to a fresh Adjust referrer receiver; any error is logged in
            // debug builds and otherwise ignored.
            new AdjustReferrerReceiver().onReceive(context, intent);
        } catch (Throwable e) {
            if (isDebug()) {
                Log.e(TAG, "onReceive, Throwable: " + e.toString());
            }
        }
    }

    @Override
    public void resume() {
        try {
            // Pairs with pause so the SDK can track foreground and background time.
            Adjust.onResume();
        } catch (Throwable e) {
            if (isDebug()) {
                Log.e(TAG, "resume, Throwable: " + e.toString());
            }
        }
    }

    @Override
    public void pause() {
        try {
            Adjust.onPause();
        } catch (Throwable e) {
            if (isDebug()) {
                Log.e(TAG, "pause, Throwable: " + e.toString());
            }
        }
    }

    /**
     * Returns the cached attribution field for keys such as "network" or "campaign". It gives ""
     * for a null or empty key, before any attribution arrives, for an unknown key, or when the
     * stored value is null.
     */
    public String GetReportData(String keyValue) {
        String str = "";
        if (keyValue == null || keyValue.isEmpty()) {
            return str;
        }
        String value = "";
        if (mapReportData != null && !mapReportData.isEmpty()) {
            if (mapReportData.containsKey(keyValue)) {
                value = mapReportData.get(keyValue);
            }
        }
        if (value != null) {
            str = value;
        }
        return str;
    }
}
