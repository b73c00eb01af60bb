/*
 * Robolectric tests of ShareAppsflyer against the AppsFlyer SDK, checked through AppsFlyer's log
 * under AF_TAG, private fields read by reflection and the shared RecordingListener. Each test
 * resets ShareAppsflyer's singleton but not AppsFlyerLib, which keeps what the first init in this
 * process gave it; conversionListener and owner fetch what that first init registered.
 */
package com.weltara.sdk.analytics.appsflyer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.AppsFlyerProperties;
import com.weltara.sdk.analytics.RecordingListener;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ShareAppsflyerTest {

    /**
     * The tag under which AppsFlyer logs its prepared requests; awaitEvent and the referrer test
     * read it.
     */
    private static final String AF_TAG = "AppsFlyer_6.9.0";

    private Activity activity;
    private ShareAppsflyer appsflyer;
    /** The game's listener, for every start in this process: AppsFlyer keeps the first one's callbacks. */
    private static final RecordingListener listener = new RecordingListener();

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        Field instance = ShareAppsflyer.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        appsflyer = ShareAppsflyer.getInstance();
        appsflyer.setDebug(true);
        appsflyer.setListener(listener);
    }

    private static HashMap<String, Object> map(Object... keysAndValues) {
        HashMap<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static long count(String tag, String prefix) {
        return ShadowLog.getLogsForTag(tag).stream().filter(log -> log.msg.startsWith(prefix)).count();
    }

    /**
     * Counts every such log since ShadowLog was last reset, which is why the tests reset it before
     * checking a later call.
     */
    private static boolean refused() {
        return count("ShareAppsflyer", "trackEvent, cannot trackEvent before Appsflyer start") > 0;
    }

    /** The eventValue AppsFlyer prepared for eventName, waiting up to 5 s; null when it sent none. */
    private static JSONObject awaitEvent(String eventName) throws Exception {
        for (int i = 0; i < 50; i++) {
            for (ShadowLog.LogItem log : ShadowLog.getLogsForTag(AF_TAG)) {
                // AppsFlyer logs each request as "...: preparing data: {json}". The JSON after the
                // marker holds eventName and, as a string, eventValue, which is parsed a second
                // time.
                int data = log.msg.indexOf(": preparing data: ");
                if (data > 0) {
                    JSONObject json = new JSONObject(log.msg.substring(data + ": preparing data: ".length()));
                    if (eventName.equals(json.optString("eventName"))) {
                        return new JSONObject(json.getString("eventValue"));
                    }
                }
            }
            Thread.sleep(100);
        }
        return null;
    }

    /** The conversion listener AppsFlyer was given, at its first init in this process. */
    private static AppsFlyerConversionListener conversionListener() throws Exception {
        Object lib = AppsFlyerLib.getInstance();
        // Takes the first field of AppsFlyerLib's class whose type is the conversion listener,
        // whatever its name.
        for (Field field : lib.getClass().getDeclaredFields()) {
            if (field.getType() == AppsFlyerConversionListener.class) {
                field.setAccessible(true);
                return (AppsFlyerConversionListener) field.get(lib);
            }
        }
        return null;
    }

    /** The ShareAppsflyer that made the conversion listener. */
    private static ShareAppsflyer owner(AppsFlyerConversionListener conversion) throws Exception {
        // The conversion listener's class holds a ShareAppsflyer field. Because mInstance is reset
        // before each test, the instance found there may belong to an earlier test, so the test
        // queries it instead of appsflyer.
        for (Field field : conversion.getClass().getDeclaredFields()) {
            if (field.getType() == ShareAppsflyer.class) {
                field.setAccessible(true);
                return (ShareAppsflyer) field.get(conversion);
            }
        }
        return null;
    }

    @Test
    public void initStartsAtOnceAndTracksEvents() throws Exception {
        // Without hasUserInformation, AppsFlyer starts at once, so an event tracked right after
        // init is not refused.
        appsflyer.init(activity, map("app_id", "devkey123"));
        appsflyer.trackEvent("af_purchase", map("revenue", "4.99", "currency", "USD", "level", 3));
        assertFalse(refused());
        JSONObject event = awaitEvent("af_purchase");
        assertNotNull(event);
        // ShareAppsflyer renames revenue and currency to af_revenue and af_currency and sends
        // revenue as a number; other keys, such as level, keep their given values.
        assertEquals(4.99, event.getDouble("af_revenue"), 0);
        assertTrue(event.get("af_revenue") instanceof Number);
        assertEquals("USD", event.getString("af_currency"));
        assertEquals(3, event.getInt("level"));
        assertFalse(event.has("revenue") || event.has("currency"));
    }

    @Test
    public void delayedStartWaitsForTheTimer() throws Exception {
        // hasUserInformation with a delay of 300 ms holds the start back, so a trackEvent call
        // before the delay ends is refused.
        appsflyer.init(activity, map("app_id", "devkey123", "hasUserInformation", true, "analyticsDelayInitTime", 300));
        appsflyer.trackEvent("af_delayed", null);
        assertTrue(refused());

        // Advancing the main looper by 300 ms runs the delayed start; resetting the log drops the
        // earlier refusal, so refused() checks only the next call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        ShadowLog.reset();
        appsflyer.trackEvent("af_delayed", map("level", "2"));
        assertFalse(refused());
        assertEquals("2", awaitEvent("af_delayed").getString("level"));
    }

    @Test
    public void userInfoBeforeTheTimerStartsWithTheAccount() {
        appsflyer.init(activity, map("app_id", "devkey123", "hasUserInformation", true, "analyticsDelayInitTime", 300));
        appsflyer.setUserInfo(map("accountID", "42"));
        // setUserInfo's accountID becomes AppsFlyer's customer user id and starts AppsFlyer before
        // the timer fires.
        assertEquals("42", AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.APP_USER_ID));
        appsflyer.trackEvent("af_account", null);
        assertFalse(refused());
        // The timer was cancelled.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void waitingForTheCustomerIdLogsTheSessionOnUserInfo() throws Exception {
        // A delay of -1 sets no timer; AppsFlyer waits until setUserInfo supplies the account.
        appsflyer.init(activity, map("app_id", "devkey123", "hasUserInformation", true, "analyticsDelayInitTime", -1));
        appsflyer.trackEvent("af_waiting", null);
        assertTrue(refused());

        appsflyer.setUserInfo(map("accountID", "43"));
        assertEquals("43", AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.APP_USER_ID));
        ShadowLog.reset();
        appsflyer.trackEvent("af_tutorial", map("step", "2"));
        assertFalse(refused());
        assertEquals("2", awaitEvent("af_tutorial").getString("step"));
    }

    @Test
    public void conversionCallbacksReachTheListener() throws Exception {
        appsflyer.init(activity, map("app_id", "devkey123"));
        AppsFlyerConversionListener conversion = conversionListener();
        ShareAppsflyer owner = owner(conversion);

        // Offline, AppsFlyer reports its first start's conversion data as failed.
        String failure = listener.await("onSessionTrackingFailed appsflyer", () -> { });
        // Checks only that the failure carries a message, since its wording comes from AppsFlyer.
        assertTrue(new JSONObject(failure).getString("message").length() > 0);

        // Plays AppsFlyer's server through the conversion listener ShareAppsflyer gave it.
        Map<String, String> data = new HashMap<>();
        data.put("media_source", "Facebook");
        data.put("campaign", "spring");
        data.put("ad_id", "banner");
        conversion.onAppOpenAttribution(data);
        JSONObject json = new JSONObject(listener.await("onAttributionChanged appsflyer", () -> { }));
        assertEquals("Facebook", json.getString("media_source"));
        // media_source answers for network, campaign stays campaign and ad_id answers for
        // creative; adgroup, absent from the data, gives an empty string.
        assertEquals("Facebook", owner.GetReportData("network"));
        assertEquals("spring", owner.GetReportData("campaign"));
        assertEquals("banner", owner.GetReportData("creative"));
        assertEquals("", owner.GetReportData("adgroup"));
    }

    @Test
    public void referrerGoesToAppsFlyersReceiver() {
        // Needs no init: onReceive hands the install referrer to AppsFlyer's receiver, which logs
        // the call once.
        appsflyer.onReceive(activity, new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source=game"));
        assertEquals(1, count(AF_TAG, "SingleInstallBroadcastReceiver called"));
    }
}
