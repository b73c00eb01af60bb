/*
 * Drives the crash-reporting manager under Robolectric, with the MUF and Firebase providers behind
 * it. Each test resets the singleton, makes a fresh activity current, and then calls init,
 * setUserInfo, sendUncaughtException or MainThreadThrowable. The results are checked on the
 * providers, on a local report server, in ShadowLog and on the main looper. Provider types are
 * matched regardless of case: init with "muf" makes "MUF" available. The report server writes each
 * event it receives to a temporary file as the event name, a tab, and then the JSON.
 */
package com.weltara.sdk.crashlytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.weltara.sdk.crashlytics.firebase.ShareCrashlyticsFirebase;
import com.weltara.sdk.crashlytics.muf.ShareCrashlyticsMuf;
import com.weltara.sdk.tools.ActivityUtil;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import reportserver.ReportServer;

@RunWith(RobolectricTestRunner.class)
public class CrashlyticsManagerTest {

    private CrashlyticsManager manager;

    @Before
    public void setUp() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityUtil.getInstance().setCurrentActivity(activity);
        // A new manager for each test, with no provider registered.
        Field instance = CrashlyticsManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // mInstance is static, so set takes null as the target object, and the next getInstance
        // builds a new manager.
        instance.set(null, null);
        manager = CrashlyticsManager.getInstance();
        manager.setDebug(true);
    }

    @Test
    public void initLoadsProvidersByName() {
        // "Enabled" set to "0" still registers the provider, but it does not install the crash
        // handlers that a value of "1" would.
        manager.init("muf", "{\"Enabled\":\"0\"}");
        manager.init("firebase", "{\"Enabled\":\"1\"}");
        assertTrue(manager.isAvailable("MUF"));
        assertTrue(manager.isAvailable("Firebase"));
        // A type that no init call succeeded with is reported as unavailable.
        assertFalse(manager.isAvailable("bugsnag"));
    }

    @Test
    public void badInitChangesNothing() {
        // Each of these is rejected: an unknown type, an empty string, truncated JSON, and JSON
        // with no "Enabled" key.
        manager.init("bugsnag", "{\"Enabled\":\"1\"}");
        manager.init("muf", "");
        manager.init("muf", "{\"Enabled\":");
        manager.init("muf", "{}");
        assertFalse(manager.isAvailable("muf"));
        assertFalse(manager.isAvailable("bugsnag"));

        manager.init("muf", "{\"Enabled\":\"0\"}");
        // A second init would install the handlers, whose loop is posted to the main looper.
        manager.init("muf", "{\"Enabled\":\"1\"}");
        // An idle main looper shows that nothing was posted, so the second init left the first
        // registration as it was.
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
    }

    @Test
    public void userInfoAndExceptionsReachEveryProvider() throws Exception {
        manager.init("muf", "{\"Enabled\":\"0\"}");
        manager.init("firebase", "{\"Enabled\":\"1\"}");
        // One call passes the same user info to every registered provider.
        manager.setUserInfo("{\"accountID\":\"42\"}");
        assertEquals("42", ShareCrashlyticsMuf.getInstance().getUserInfo().get("accountID"));
        assertEquals("42", ShareCrashlyticsFirebase.getInstance().getUserInfo().get("accountID"));

        File reports = File.createTempFile("reports", ".log");
        // Port 18090 must be the port the MUF provider sends its reports to.
        HttpServer server = ReportServer.start(18090, reports);
        try {
            // No thread is given, yet the report's tid is the calling thread's id, so the provider
            // falls back to the current thread.
            manager.sendUncaughtException(null, new RuntimeException("lost level"));
            // The send completes asynchronously, so this polls up to 50 times at 100 ms (about 5
            // s) until the server has written something.
            for (int i = 0; i < 50 && reports.length() == 0; i++) {
                Thread.sleep(100);
            }
        } finally {
            server.stop(0);
        }
        // Splits the first received line at the tab into the event name and its JSON payload.
        String[] report = Files.readAllLines(reports.toPath()).get(0).split("\t");
        assertEquals("CrashInfo", report[0]);
        assertEquals(String.valueOf(Thread.currentThread().getId()), new JSONObject(report[1]).getString("tid"));
        // Firebase without Play services has no app to record the exception with.
        assertTrue(ShadowLog.getLogsForTag("ShareCrashlyticsFirebase").stream()
                .anyMatch(log -> log.msg.startsWith("SendUncaughtException, Exception")));
    }

    @Test
    public void mainThreadThrowableThrowsOnTheMainLooper() throws Exception {
        // Runs on a separate thread; the throw is expected to surface only when the main looper
        // runs the posted work.
        Thread game = new Thread(CrashlyticsManager::MainThreadThrowable);
        game.start();
        game.join();
        try {
            shadowOf(Looper.getMainLooper()).idle();
            fail("nothing was thrown on the main looper");
        } catch (RuntimeException e) {
            // Robolectric can wrap what the looper throws, so the loop walks to the innermost
            // cause before the message is checked.
            Throwable cause = e;
            while (cause.getCause() != null) {
                cause = cause.getCause();
            }
            assertTrue(cause.getMessage().startsWith("Test MainThread Exception"));
        }
    }
}
