/*
 * Tests the MUF provider against a local ReportServer on REPORT_PORT. The server writes each event
 * it receives to a temporary file as the event name, a tab, and then the JSON. setUp starts a
 * server for each test and tearDown stops it, unless the test already has. awaitReports runs the
 * main looper and polls that file. The tests cover init sending saved reports and logcats,
 * SendUncaughtException building a CrashInfo event, and a send that fails with only a log line
 * when nothing is listening.
 */
package com.weltara.sdk.crashlytics.muf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.weltara.sdk.crashlytics.base.MufCrashlyticsUtil;
import com.weltara.sdk.tools.ActivityUtil;
import com.weltara.sdk.tools.JsonUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import reportserver.ReportServer;

@RunWith(RobolectricTestRunner.class)
public class ShareCrashlyticsMufTest {

    /** The port of DataReport_Config.Url in assets/app_config.json. */
    private static final int REPORT_PORT = 18090;

    private Activity activity;
    private File reports;
    /**
     * Set to null by the test that stops the server itself.
     */
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityUtil.getInstance().setCurrentActivity(activity);
        reports = File.createTempFile("reports", ".log");
        server = ReportServer.start(REPORT_PORT, reports);
    }

    @After
    public void tearDown() {
        // The null check skips a second stop after sendFailsQuietlyWithTheServerDown.
        if (server != null) {
            server.stop(0);
        }
    }

    /** Idles the main looper (where the sends are posted) until the stand-in has count events. */
    private List<String> awaitReports(int count) throws Exception {
        // Tries up to 100 times at 100 ms (about 10 s). After that it returns whatever is there,
        // so the caller's size check reports the shortfall.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<String> lines = Files.readAllLines(reports.toPath());
            if (lines.size() >= count) {
                return lines;
            }
            Thread.sleep(100);
        }
        return Files.readAllLines(reports.toPath());
    }

    private static String report(String event, HashMap<String, String> map) {
        // Builds the exact line the server should have written, using the same JsonUtil
        // conversion.
        return event + "\t" + JsonUtil.MapToJson(map);
    }

    /**
     * The fields that accompany a report read back from a saved file at init; "rank" lists the
     * keys in order.
     */
    private static HashMap<String, String> savedReport(String fileInfo) {
        HashMap<String, String> map = new HashMap<>();
        map.put("sourceType", "init");
        map.put("fileInfo", fileInfo);
        map.put("rank", "sourceType,fileInfo");
        return map;
    }

    @Test
    public void initSendsSavedReportsAndDeletesThem() throws Exception {
        // Four files are saved before init: two reports and their two logcats.
        MufCrashlyticsUtil.saveToCacheFile(activity, "crash report", "MUF-UncaughtException.temp");
        MufCrashlyticsUtil.saveToCacheFile(activity, "crash logcat", ExceptionHandler.EXCEPTION_LOGCAT_FILE_NAME);
        MufCrashlyticsUtil.saveToCacheFile(activity, "anr report", "MUF-ANR.temp");
        MufCrashlyticsUtil.saveToCacheFile(activity, "anr logcat", ANRHandler.ANR_LOGCAT_FILE_NAME);

        HashMap<String, Object> parameters = new HashMap<>();
        // "Enabled" set to "0" sends the saved files without installing the crash handlers.
        parameters.put("Enabled", "0");
        ShareCrashlyticsMuf.getInstance().init(activity, parameters);

        List<String> lines = awaitReports(4);
        assertEquals(4, lines.size());
        // Each content gains a trailing newline, because saved files are read back line by line.
        assertTrue(lines.contains(report("CrashInfo", savedReport("crash report\n"))));
        assertTrue(lines.contains(report("CrashInfoLogcat", savedReport("crash logcat\n"))));
        assertTrue(lines.contains(report("ANRInfo", savedReport("anr report\n"))));
        assertTrue(lines.contains(report("ANRInfoLogcat", savedReport("anr logcat\n"))));
        File dir = new File(MufCrashlyticsUtil.GetCacheDir(activity, "MUF-Logcats"));
        // The two reports are deleted once they have been sent.
        assertFalse(new File(dir, "MUF-UncaughtException.temp").exists());
        assertFalse(new File(dir, "MUF-ANR.temp").exists());
    }

    @Test
    public void sendUncaughtExceptionSendsCrashInfo() throws Exception {
        // The thread is never started; only its toString and id go into the event.
        Thread thread = new Thread("Game Thread");
        Throwable error = new IllegalStateException("broken state");
        ShareCrashlyticsMuf.getInstance().SendUncaughtException(thread, error);

        HashMap<String, String> expected = new HashMap<>();
        expected.put("thread", thread.toString());
        expected.put("tid", String.valueOf(thread.getId()));
        expected.put("stackTrace", MufCrashlyticsUtil.getStackTrace(error));
        expected.put("rank", "thread,tid,stackTrace");
        List<String> lines = awaitReports(1);
        assertEquals(report("CrashInfo", expected), lines.get(0));
        // The stack trace is percent-encoded: ':' becomes %3A and a space becomes %20, not '+'.
        assertTrue(new JSONObject(lines.get(0).split("\t")[1]).getString("stackTrace")
                .startsWith("java.lang.IllegalStateException%3A%20broken%20state"));
    }

    @Test
    public void sendFailsQuietlyWithTheServerDown() throws Exception {
        // With the server stopped, the send is refused; clearing the field keeps tearDown from
        // stopping it again.
        server.stop(0);
        server = null;
        ShareCrashlyticsMuf.getInstance().SendUncaughtException(Thread.currentThread(), new RuntimeException("lost"));
        // Polls up to 5 s for the failure log.
        for (int i = 0; i < 50 && !sendFailed(); i++) {
            Thread.sleep(100);
        }
        assertTrue(sendFailed());
        // Nothing reached the report file.
        assertEquals(0, reports.length());
    }

    private static boolean sendFailed() {
        // A failed send is logged by DataReportManager with the event name and the
        // ConnectException.
        return ShadowLog.getLogsForTag("DataReportManager").stream()
                .anyMatch(log -> log.msg.startsWith("send, event: CrashInfo, Throwable: java.net.ConnectException"));
    }
}
