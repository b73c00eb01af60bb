/*
 * Checks that, once installed, ANRHandler notices a main looper that has stopped running. It saves
 * an ANR report and a logcat into the "MUF-Logcats" cache and hands the report back exactly once
 * through getANRInfo(true). It then calls its callback, and it stops its "ANRWatchDog" thread on
 * uninstall.
 */
package com.weltara.sdk.crashlytics.muf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.weltara.sdk.crashlytics.base.MufCrashlyticsUtil;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ANRHandlerTest {

    /**
     * Finds the watchdog by name among all live threads, or returns null when none is running.
     */
    private static Thread watchDog() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("ANRWatchDog")) {
                return thread;
            }
        }
        return null;
    }

    @Test
    public void aBlockedMainThreadIsSavedAndReported() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File dir = new File(MufCrashlyticsUtil.GetCacheDir(activity, "MUF-Logcats"));
        File report = new File(dir, "MUF-ANR.temp");
        CountDownLatch notified = new CountDownLatch(1);
        ANRHandler handler = ANRHandler.getInstance();
        // The latch is released when the handler calls back.
        handler.setCallback(notified::countDown);
        handler.install(activity);

        // The main looper is this test's thread: while it waits here, the watchdog's tick never runs.
        for (int i = 0; i < 100 && !report.exists(); i++) {
            Thread.sleep(100);
        }
        // Gives the handler time to finish the logcat file after the report file appears.
        Thread.sleep(200);
        assertTrue(new File(dir, ANRHandler.ANR_LOGCAT_FILE_NAME).exists());
        // Passing true returns the saved report and deletes its file.
        String saved = handler.getANRInfo(true);
        assertTrue(saved.startsWith("Device model: "));
        int trace = saved.indexOf("\nanrTrace: ");
        assertTrue(trace > 0);
        // The trace is of the main thread, which here is the test thread, so it contains this
        // method's own frame.
        assertTrue(saved.substring(trace).contains("at " + ANRHandlerTest.class.getName() + ".aBlockedMainThreadIsSavedAndReported"));
        assertFalse(report.exists());
        // Once the report has been read and removed, another read returns an empty string.
        assertEquals("", handler.getANRInfo(true));

        // Saving ends with the callback, once the follow-up check finds the report read.
        assertTrue(notified.await(15, TimeUnit.SECONDS));

        Thread watchDog = watchDog();
        handler.uninstall();
        // join is capped at 1 s so the test cannot hang if the thread does not end.
        watchDog.join(1000);
        assertFalse(watchDog.isAlive());
    }
}
