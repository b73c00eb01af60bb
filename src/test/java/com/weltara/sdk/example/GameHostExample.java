/*
 * Walks through the host's calls in a fixed order. First come analytics through Adjust and
 * AppsFlyer with one shared listener, then customer service, device values and a progress
 * notification, and last crash reporting sent to the local ReportServer stub. A single activity is
 * made current first, since the SDK's managers find it through ActivityUtil. The main looper is
 * given time for network callbacks before Adjust goes offline. The crash handlers are uninstalled
 * before the report server stops.
 */
package com.weltara.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.adjust.sdk.Adjust;
import com.sun.net.httpserver.HttpServer;
import com.weltara.sdk.analytics.adjust.ShareAdjust;
import com.weltara.sdk.analytics.appsflyer.ShareAppsflyer;
import com.weltara.sdk.analytics.base.AnalyticsType;
import com.weltara.sdk.analytics.base.IAnalyticsListener;
import com.weltara.sdk.crashlytics.CrashlyticsManager;
import com.weltara.sdk.crashlytics.muf.ANRHandler;
import com.weltara.sdk.crashlytics.muf.ExceptionHandler;
import com.weltara.sdk.customerservice.CustomerServiceManager;
import com.weltara.sdk.deviceutils.DeviceUtilsManager;
import com.weltara.sdk.tools.ActivityUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import reportserver.ReportServer;

/**
 * An example of the host's part: what the Unity game does with the SDK at start-up and in play,
 * under Robolectric. It prints what each call gave. Not part of the test run; see the README.
 */
@RunWith(RobolectricTestRunner.class)
public class GameHostExample {

    private static void print(String call, Object result) {
        System.out.println("[game] " + call + " -> " + result);
    }

    /**
     * Pairs arguments as key, value, key, value; keys must be Strings, and an odd count throws
     * ArrayIndexOutOfBoundsException at the last key. map("a", 1, "b", 2) gives {a=1, b=2}.
     */
    private static HashMap<String, Object> map(Object... keysAndValues) {
        HashMap<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    @Test
    public void run() throws Exception {
        // The stub appends one line per event to this file, so it keeps events from earlier runs
        // too.
        File reports = new File("target/example-reports.log");
        HttpServer reportServer = ReportServer.start(18090, reports);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        ActivityUtil.getInstance().setCurrentActivity(activity);

        // One listener serves both channels; the AnalyticsType argument tells which SDK produced
        // each callback.
        IAnalyticsListener listener = new IAnalyticsListener() {
            public void onSessionTrackingSucceeded(AnalyticsType type, String json) { print(type + " session", json); }
            public void onSessionTrackingFailed(AnalyticsType type, String json) { print(type + " session failed", json); }
            public void onEventTrackingSucceeded(AnalyticsType type, String json) { print(type + " event", json); }
            public void onEventTrackingFailed(AnalyticsType type, String json) { print(type + " event failed", json); }
            public void onAttributionChanged(AnalyticsType type, String json) { print(type + " attribution", json); }
        };
        ShareAdjust.getInstance().setDebug(true);
        ShareAdjust.getInstance().setListener(listener);
        ShareAdjust.getInstance().init(activity, map("app_id", "abcdefghijkl"));
        // Event token sent with revenue and currency as string values.
        ShareAdjust.getInstance().trackEvent("abc123", map("revenue", "0.99", "currency", "USD"));
        ShareAppsflyer.getInstance().setListener(listener);
        ShareAppsflyer.getInstance().init(activity, map("app_id", "devkey123"));
        ShareAppsflyer.getInstance().trackEvent("af_level_achieved", map("level", 3));
        // About two seconds of idling and sleeping lets main-thread callbacks and network replies
        // arrive before Adjust is taken offline.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        // Offline mode stops the Adjust SDK from sending once the example has seen its responses.
        Adjust.setOfflineMode(true);

        CustomerServiceManager.getInstance().setActivity(activity);
        // init is given two empty strings, and its return value is printed as it comes.
        print("CustomerServiceManager.init(\"\", \"\")", CustomerServiceManager.getInstance().init("", ""));
        print("CustomerServiceManager.show(web)", CustomerServiceManager.getInstance().show("web", "{\"uid\":\"42\"}"));
        // show for web starts an activity; the recorded intent's data string is the address it
        // would open.
        print("  opened", shadowOf(activity).getNextStartedActivity().getDataString());

        for (String name : new String[] {"GetAppName", "GetVersionCode", "GetDeviceType", "GetOsVersion", "GetCpuType", "GetReadWritePath"}) {
            print("DeviceUtilsManager.GetValue(" + name + ")", DeviceUtilsManager.GetValue(name));
        }

        // Notification id 1 at 40 percent progress; ntf_id is a quoted string, as ToolsTest shows
        // a number posts nothing.
        ActivityUtil.getInstance().UpdateNotification(
                "{\"ntf_id\":\"1\",\"ntf_progress\":\"40\",\"ntf_title\":\"Download\",\"ntf_content\":\"Level pack\"}");
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        print("UpdateNotification, posted", shadowOf(notifications).getNotification(1));

        // Crash reporting last: once the handlers are installed the main looper is not idled again.
        CrashlyticsManager.getInstance().setDebug(true);
        // Both crash channels are switched on by a JSON config whose Enabled is the string 1.
        CrashlyticsManager.getInstance().init("muf", "{\"Enabled\":\"1\"}");
        CrashlyticsManager.getInstance().init("firebase", "{\"Enabled\":\"1\"}");
        print("CrashlyticsManager.isAvailable(muf)", CrashlyticsManager.getInstance().isAvailable("muf"));
        print("CrashlyticsManager.isAvailable(firebase)", CrashlyticsManager.getInstance().isAvailable("firebase"));
        CrashlyticsManager.getInstance().setUserInfo("{\"accountID\":\"42\"}");
        // A null thread is passed with the exception; the sleep below gives the report time to
        // reach the stub server before its log is read.
        CrashlyticsManager.getInstance().sendUncaughtException(null, new IllegalStateException("example crash"));
        Thread.sleep(1000);
        // Each received event is one line, so the line count is the number of events.
        print("report server received", Files.readAllLines(reports.toPath()).size() + " event(s) in " + reports);
        // Both handlers are removed before the report server stops, so they do not outlive the
        // example.
        ANRHandler.getInstance().uninstall();
        ExceptionHandler.getInstance().uninstall();
        reportServer.stop(0);
    }
}
