/*
 * Robolectric tests that drive ShareAdjust against the Adjust SDK. They check the results through
 * Adjust's log, private state read by reflection and the RecordingListener's callbacks. setUp
 * resets both singletons and Adjust's logger so each test starts as a new process would; tearDown
 * puts Adjust offline so a finished test's requests stop.
 */
package com.weltara.sdk.analytics.adjust;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustFactory;
import com.adjust.sdk.Logger;
import com.weltara.sdk.analytics.RecordingListener;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ShareAdjustTest {

    /**
     * The app token every test starts Adjust with.
     */
    private static final String APP_TOKEN = "abcdefghijkl";

    private Activity activity;
    private ShareAdjust adjust;
    private final RecordingListener listener = new RecordingListener();

    /**
     * Sets a static field to null by reflection, so the owner's singleton is created anew on its
     * next use.
     */
    private static void clear(Class<?> owner, String field) throws Exception {
        Field f = owner.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The game's manifest grants these; Robolectric does not.
        shadowOf(activity.getApplication()).grantPermissions(
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        clear(ShareAdjust.class, "mInstance");
        // Without this, Adjust's default instance would keep the handler an earlier test started,
        // and started() would be non-null before init.
        clear(Adjust.class, "defaultInstance");
        // As in a new process: no log level locked by an earlier start in production.
        AdjustFactory.setLogger(new Logger());
        // Created after the reset, so this is a fresh instance; debug and the listener are set
        // before any test calls init.
        adjust = ShareAdjust.getInstance();
        adjust.setDebug(true);
        adjust.setListener(listener);
    }

    @After
    public void tearDown() {
        // Offline mode stops Adjust from sending packages still queued from the finished test.
        Adjust.setOfflineMode(true);
    }

    private static HashMap<String, Object> map(String... keysAndValues) {
        HashMap<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /**
     * Non-null once init has started Adjust; the tests use it to tell whether init went through.
     */
    private static Object started() throws Exception {
        Field handler = Adjust.getDefaultInstance().getClass().getDeclaredField("activityHandler");
        handler.setAccessible(true);
        return handler.get(Adjust.getDefaultInstance());
    }

    /**
     * ShareAdjust's private AdjustConfig, read to check what init put into it and to reach the
     * listener it registered.
     */
    private AdjustConfig config() throws Exception {
        Field config = ShareAdjust.class.getDeclaredField("mAdjustConfig");
        config.setAccessible(true);
        return (AdjustConfig) config.get(adjust);
    }

    /**
     * Runs the tasks queued on the main looper, so callbacks posted there can reach the listener
     * during await.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first Adjust log that starts with prefix and holds every part, waiting up to 5 s. */
    private static String awaitLog(String prefix, String... parts) throws InterruptedException {
        // Fifty passes 100 ms apart make the 5 s; each pass rereads every log under the "Adjust"
        // tag.
        for (int i = 0; i < 50; i++) {
            for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("Adjust")) {
                if (log.msg.startsWith(prefix) && Arrays.stream(parts).allMatch(log.msg::contains)) {
                    return log.msg;
                }
            }
            Thread.sleep(100);
        }
        return null;
    }

    @Test
    public void initStartsInSandboxAndReportsTheSessionFailure() throws Exception {
        // Only app_id is given; with setDebug(true) from setUp, the config is expected to use the
        // sandbox environment.
        adjust.init(activity, map("app_id", APP_TOKEN));
        assertNotNull(started());
        assertEquals(AdjustConfig.ENVIRONMENT_SANDBOX, config().environment);

        // The session request fails under the test, and the failure reaches the listener as JSON
        // carrying willRetry and a message.
        String failure = listener.await("onSessionTrackingFailed adjust", ShareAdjustTest::idle);
        assertNotNull(failure);
        JSONObject json = new JSONObject(failure);
        assertTrue(json.getBoolean("willRetry"));
        assertTrue(json.getString("message").startsWith("Failed to track session"));
    }

    @Test
    public void initNeedsAnEnabledAppId() throws Exception {
        // Enabled "0" and "false" keep Adjust from starting, and Enabled "1" alone lacks an app
        // id; only the last init, which uses the AppId key, starts it.
        adjust.init(activity, map("Enabled", "0", "app_id", APP_TOKEN));
        adjust.init(activity, map("Enabled", "false", "app_id", APP_TOKEN));
        adjust.init(activity, map("Enabled", "1"));
        assertNull(started());

        adjust.init(activity, map("AppId", APP_TOKEN));
        assertNotNull(started());
        assertEquals(APP_TOKEN, config().appToken);
    }

    @Test
    public void trackEventBuildsTheEventWithTheUserInfo() throws Exception {
        adjust.init(activity, map("app_id", APP_TOKEN));
        adjust.setUserInfo(map("accountID", "42"));
        // The expected log shows revenue 4.99 as 4.99000, orderId as the deduplication id, and the
        // user info's accountID added to the callback parameters as account_id.
        adjust.trackEvent("abc123", map("revenue", "4.99", "currency", "EUR", "orderId", "order-1",
                "callbackId", "cb-1", "callbackParameters", "{\"level\":\"3\"}",
                "partnerParameters", "{\"shop\":\"gems\"}"));
        String event = awaitLog("Path:      /event", "event_token      abc123");
        assertNotNull(event);
        assertTrue(event.contains("\trevenue          4.99000\n"));
        assertTrue(event.contains("\tcurrency         EUR\n"));
        assertTrue(event.contains("\tdeduplication_id order-1\n"));
        assertTrue(event.contains("\"level\":\"3\""));
        assertTrue(event.contains("\"account_id\":\"42\""));
        assertTrue(event.contains("\tpartner_params   {\"shop\":\"gems\"}\n"));
    }

    @Test
    public void badParametersStillTrackAndNoTokenTracksNothing() throws Exception {
        adjust.init(activity, map("app_id", APP_TOKEN));
        // Neither "{bad" nor "[]" is a JSON object, yet the event is still tracked; an empty token
        // tracks nothing, and a null map tracks the token alone.
        adjust.trackEvent("abc124", map("callbackParameters", "{bad", "partnerParameters", "[]"));
        adjust.trackEvent("", map("revenue", "1", "currency", "EUR"));
        adjust.trackEvent("abc125", null);
        assertNotNull(awaitLog("Path:      /event", "event_token      abc125"));
        assertNotNull(awaitLog("Path:      /event", "event_token      abc124"));
        // Once abc125 and abc124 are both logged, a count of exactly two shows that the
        // empty-token call sent nothing.
        assertEquals(2, ShadowLog.getLogsForTag("Adjust").stream()
                .filter(log -> log.msg.startsWith("Path:      /event")).count());
    }

    @Test
    public void lifecycleAndReferrerReachAdjust() throws Exception {
        adjust.init(activity, map("app_id", APP_TOKEN));
        // pause has to reach Adjust as a subsession end.
        adjust.pause();
        assertNotNull(awaitLog("Subsession end"));
        adjust.resume();
        // The referrer extra is percent-encoded; Adjust logs it decoded, as utm_source=game.
        adjust.onReceive(activity, new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source%3Dgame"));
        assertNotNull(awaitLog("Referrer to parse (utm_source=game)"));
    }

    @Test
    public void attributionReachesTheListenerAndTheReportData() throws Exception {
        adjust.init(activity, map("app_id", APP_TOKEN));
        AdjustAttribution attribution = new AdjustAttribution();
        attribution.network = "Facebook";
        attribution.campaign = "spring";
        attribution.adgroup = "group-1";
        attribution.creative = "banner";
        attribution.trackerName = "Facebook::spring";
        // Plays Adjust's server: the attribution it reports reaches the listener ShareAdjust set.
        config().onAttributionChangedListener.onAttributionChanged(attribution);

        // The listener gets the attribution as JSON with the same fields. GetReportData then
        // answers only for network, campaign, adgroup and creative, and gives an empty string for
        // trackerName and for an unknown key.
        JSONObject json = new JSONObject(listener.await("onAttributionChanged adjust", ShareAdjustTest::idle));
        assertEquals("Facebook", json.getString("network"));
        assertEquals("Facebook::spring", json.getString("trackerName"));
        assertEquals("Facebook", adjust.GetReportData("network"));
        assertEquals("spring", adjust.GetReportData("campaign"));
        assertEquals("group-1", adjust.GetReportData("adgroup"));
        assertEquals("banner", adjust.GetReportData("creative"));
        assertEquals("", adjust.GetReportData("trackerName"));
        assertEquals("", adjust.GetReportData(""));
    }
}
