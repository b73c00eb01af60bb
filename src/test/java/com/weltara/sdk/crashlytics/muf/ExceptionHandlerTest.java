/*
 * Exercises the handler that ExceptionHandler sets for uncaught exceptions, and its install and
 * uninstall. A saved report holds lines for the device model, the OS and the stack trace, and
 * getUncaughtException(true) returns it and deletes the file. The tests rely on name order:
 * "aThreads…" sorts before "anException…", which sorts before "install…". The middle test denies
 * thread creation to the crashing thread and expects the report to still be saved and the
 * exception passed on.
 */
package com.weltara.sdk.crashlytics.muf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.weltara.sdk.crashlytics.CrashlyticsManager;
import com.weltara.sdk.crashlytics.base.MufCrashlyticsUtil;

import java.io.File;
import java.security.Permission;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
// install keeps its context for the rest of the process, so it comes last.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExceptionHandlerTest {

    @Test
    public void aThreadsUncaughtExceptionIsSaved() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File dir = new File(MufCrashlyticsUtil.GetCacheDir(activity, "MUF-Logcats"));
        File report = new File(dir, "MUF-UncaughtException.temp");
        File logcat = new File(dir, ExceptionHandler.EXCEPTION_LOGCAT_FILE_NAME);

        // Reading the saved report turns reporting on.
        assertEquals("", ExceptionHandler.getInstance().getUncaughtException(false));
        // Throws "Test Thread Exception" on a new thread, which reaches the uncaught-exception
        // handler.
        CrashlyticsManager.threadThrowable();
        // Waits up to 10 s for the report file, then 200 ms more for the logcat.
        for (int i = 0; i < 100 && !report.exists(); i++) {
            Thread.sleep(100);
        }
        Thread.sleep(200);

        // No logcat program here: the file holds the exception that running it gave.
        assertTrue(MufCrashlyticsUtil.readFromCacheFile(activity, logcat.getName(), false).contains("logcat"));
        String saved = ExceptionHandler.getInstance().getUncaughtException(true);
        assertTrue(saved.startsWith("Device model: "));
        assertTrue(saved.contains("\nAndroid OS: "));
        assertTrue(saved.contains("\nstackTrace: java.lang.RuntimeException: Test Thread Exception"));
        assertFalse(report.exists());
        // The first read with true removed the report, so there is nothing left to return.
        assertEquals("", ExceptionHandler.getInstance().getUncaughtException(true));
    }

    @Test
    public void anExceptionIsSavedAndPassedOnWhenNoThreadCanStart() throws Exception {
        // Reading with true clears any report left over from the earlier test.
        assertEquals("", ExceptionHandler.getInstance().getUncaughtException(true));
        Thread crashing = Thread.currentThread();
        // As after an out-of-memory crash: this thread can start no other.
        System.setSecurityManager(new SecurityManager() {
            // Every other permission is allowed, including the later call that removes this
            // manager.
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkAccess(ThreadGroup group) {
                if (Thread.currentThread() == crashing) {
                    throw new SecurityException("no thread can start");
                }
            }
        });
        try {
            // Calls the default handler directly on this thread, as the runtime would for an
            // uncaught exception.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(crashing, new IllegalStateException("out of threads"));
        } finally {
            // Removed in finally so that later tests can start threads again.
            System.setSecurityManager(null);
        }

        // The report exists even though no thread could start, so saving also works on the
        // crashing thread itself.
        String saved = ExceptionHandler.getInstance().getUncaughtException(true);
        assertTrue(saved.contains("\nstackTrace: java.lang.IllegalStateException: out of threads"));
        // The exception is then handed on, which shows up as this log line naming it.
        assertTrue(lastLog().startsWith("defaultHandleUncaughtException, "));
        assertTrue(lastLog().contains("java.lang.IllegalStateException: out of threads"));
    }

    private static String lastLog() {
        // Returns the most recent message under this tag; it fails if nothing has been logged yet.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ExceptionHandler");
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void installPostsTheLoopOnceAndUninstallEndsIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ExceptionHandler handler = ExceptionHandler.getInstance();
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());

        // The main looper must not be idled from here on: the posted loop would never return.
        handler.install(activity);
        // install posts the handler's loop to the main looper.
        assertFalse(shadowOf(Looper.getMainLooper()).isIdle());
        // A repeated install posts nothing new and only logs that the handler is already
        // installed.
        handler.install(activity);
        assertTrue(lastLog().endsWith(", is installed"));
        handler.setDebug(true);
        handler.uninstall();
        // The second uninstall finds nothing installed and logs that.
        handler.uninstall();
        assertTrue(lastLog().endsWith(", not installed"));
    }
}
