/*
 * Detects app-not-responding events in this process and records them. install starts an
 * ANRWatchDog that watches only the main thread, and remembers the installing pid, thread and
 * context. When the watchdog reports a non-empty trace, handleANR starts a background thread. That
 * thread writes a logcat snapshot and a device and app report to cache files, annotates the report
 * at two later moments if it is still there, and then notifies the registered callback. getANRInfo
 * reads the report back, and uninstall stops the watchdog and stops further handling.
 */
package com.weltara.sdk.crashlytics.muf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.weltara.sdk.crashlytics.base.MufCrashlyticsUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Process-wide singleton; its fields are read from the caller's thread as well as from the
 * watchdog listener and the save thread.
 */
public final class ANRHandler {

    private static final String TAG = "ANRHandler";

    /**
     * Public so other code can find the logcat snapshot written by saveANRLogcat; the ANR report
     * itself goes to the separate file "MUF-ANR.temp".
     */
    public static final String ANR_LOGCAT_FILE_NAME = "MUF-ANR-LOGCAT.temp";

    /**
     * volatile so the double-checked locking in getInstance lets other threads see a fully
     * constructed instance.
     */
    private static volatile ANRHandler mInstance = null;

    /**
     * Gates every Log call in this class; the watchdog gets a copy of this value at install time,
     * so later changes here don't reach it.
     */
    private boolean mDebug = false;

    /**
     * May be null; it is only invoked from the save thread's finally block, and only while
     * installed.
     */
    private HandleCallback mHandleCallback = null;

    /**
     * Stops install from running twice, and stops handleANR and the callback from acting after
     * uninstall.
     */
    private boolean mIsInstalled = false;

    /**
     * mPid, mThread and mContext are captured by install and kept after uninstall; mContext is
     * also the context for every cache file read and write.
     */
    private int mPid = 0;

    private Thread mThread = null;

    private Context mContext = null;

    /**
     * Held only so uninstall can interrupt it; null before install and after uninstall.
     */
    private ANRWatchDog mAnrWatchDog = null;

    private ANRHandler() {
    }

    /**
     * The outer check skips locking once the instance exists; the inner check under the lock stops
     * two threads that both saw null from each creating an instance.
     */
    public static ANRHandler getInstance() {
        if (mInstance == null) {
            synchronized (ANRHandler.class) {
                if (mInstance == null) {
                    mInstance = new ANRHandler();
                }
            }
        }
        return mInstance;
    }

    /**
     * Logs only when turning debug on; call this before install so the watchdog is also built in
     * debug mode.
     */
    public void setDebug(boolean debug) {
        if (debug) {
            Log.d(TAG, "setDebug: " + debug +
                    ", pid: " + Process.myPid() +
                    ", thread: " + Thread.currentThread().toString() +
                    ", tid: " + Thread.currentThread().getId());
        }
        mDebug = debug;
    }

    public void setCallback(HandleCallback callback) {
        mHandleCallback = callback;
    }

    /**
     * A second call returns early and keeps the first pid, thread and context, even if a different
     * context is passed.
     */
    public void install(Context context) {
        if (mIsInstalled) {
            if (mDebug) {
                Log.w(TAG, "install" +
                        ", pid: " + mPid +
                        ", thread: " + mThread.toString() +
                        ", tid: " + mThread.getId() +
                        ", context: " + mContext +
                        ", is installed");
            }
            return;
        }

        mPid = Process.myPid();
        mThread = Thread.currentThread();
        mContext = context;

        (mAnrWatchDog = new ANRWatchDog())
        .setDebug(mDebug)
                .setTraceMainThreadOnly(true)
                .setANRListener(new ANRWatchDog.ANRListener() {
                    @Override
                    public void onAppNotResponding(final String anrTrace) {
                        // TextUtils.isEmpty covers both null and "", so neither starts a save
                        // thread.
                        if (TextUtils.isEmpty(anrTrace)) {
                            return;
                        }

                        if (mDebug) {
                            Log.d(TAG, "ANR Exception:\n" + anrTrace);
                        }
                        // Passes mContext, so the report's "anr at context" always shows the
                        // install-time context.
                        handleANR(mContext, anrTrace);
                    }
                }).start();

        // Set only after the watchdog has started; if building or starting it throws, the handler
        // stays uninstalled, though pid, thread and context are already recorded.
        mIsInstalled = true;
        if (mDebug) {
            Log.d(TAG, "install" +
                    ", pid: " + mPid +
                    ", thread: " + mThread.toString() +
                    ", tid: " + mThread.getId() +
                    ", context: " + mContext);
        }
    }

    /**
     * The final debug log can read mThread safely because the installed flag means install has set
     * it.
     */
    public void uninstall() {
        if (!mIsInstalled) {
            if (mDebug) {
                Log.w(TAG, "uninstall" +
                        ", pid: " + Process.myPid() +
                        ", thread: " + Thread.currentThread().toString() +
                        ", tid: " + Thread.currentThread().getId() +
                        ", not installed");
            }
            return;
        }

        if (mAnrWatchDog != null) {
            try {
                mAnrWatchDog.interrupt();
            } catch (Exception e) {
                if (mDebug) {
                    Log.e(TAG, "AnrHandler anrWatchDog interrupt failed", e);
                }
            } finally {
                // Cleared in finally, so a failed interrupt still drops the reference and a later
                // install builds a fresh watchdog.
                mAnrWatchDog = null;
            }
        }

        mIsInstalled = false;
        if (mDebug) {
            Log.d(TAG, "uninstall" +
                    ", pid: " + mPid +
                    ", thread: " + mThread.toString() +
                    ", tid: " + mThread.getId() +
                    ", context: " + mContext);
        }
    }

    /**
     * clear is passed straight to readFromCacheFile; a missing file or a null result becomes "",
     * so callers never get null.
     */
    public String getANRInfo(boolean clear) {
        String anrInfo = MufCrashlyticsUtil.readFromCacheFile(mContext, "MUF-ANR.temp", clear);
        if (anrInfo == null) {
            anrInfo = "";
        }
        // Uses MufCrashlyticsUtil's own debug switch rather than mDebug.
        if (MufCrashlyticsUtil.isDebug()) MufCrashlyticsUtil.LogDebug(TAG, "getANRInfo" +
                ", is installed: " + mIsInstalled +
                "\n" +
                anrInfo);
        return anrInfo;
    }

    /**
     * ANR回调
     * @param context     context
     * @param anrTrace    anr trace
     */
    private void handleANR(final Context context, final String anrTrace) {
        // The work moves to its own thread so the sleeps and file I/O below never hold up the
        // watchdog listener.
        if (mIsInstalled) {
            try {
                Thread saveThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Background priority keeps the report writer from competing hard with
                            // the hung main thread; a failure here is logged and saving continues.
                            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                        } catch (Throwable ex) {
                            // 异常未知，忽略
                            if (mDebug) {
                                Log.w(TAG, "handleANR, setThreadPriority Throwable: " + ex.toString());
                            }
                        }
                        try {
                            // Logcat is saved before the report, so a failure while building the
                            // report still leaves the logcat file.
                            saveANRLogcat();
                            saveANR(context, anrTrace);

                            try {
                                // After 10 s the report is re-read and, if still present,
                                // rewritten with a status line on top: a report "R" becomes
                                // "handleANR, … 10.0/30.0 seconds\nCurrent App in foreground:
                                // 1\nR".
                                Thread.sleep(10000);
                                if (mDebug) {
                                    Log.d(TAG, "handleANR, Thread is still running after Thread.sleep: " + (10 * 1000) / 1000.0 + "/30.0 seconds");
                                }
                                String anrInfo = MufCrashlyticsUtil.readFromCacheFile(mContext, "MUF-ANR.temp", false);
                                // A missing or empty report, for example one already read with
                                // clear, means there is nothing to annotate; returning here still
                                // runs the finally block, so the callback fires.
                                if (anrInfo == null || anrInfo.isEmpty()) return;
                                StringBuilder anrInfoBuilder = new StringBuilder();
                                try {
                                    anrInfoBuilder.append("handleANR, Thread is still running after Thread.sleep: " + (10 * 1000) / 1000.0 + "/30.0 seconds");
                                    anrInfoBuilder.append("\n");
                                    anrInfoBuilder.append("Current App in foreground: ");
                                    // The foreground check has its own try so that a failure keeps
                                    // the heading line and the report.
                                    anrInfoBuilder.append(MufCrashlyticsUtil.isAppInForeground(mContext, mContext.getPackageName()) ? "1" : "0");
                                } catch (Throwable ignored) {
                                }
                                anrInfoBuilder.append("\n").append(anrInfo);
                                // The old file is deleted first, so the rewrite writes a new file
                                // holding the status line followed by the earlier report. A report
                                // consumed since the read is not written back.
                                MufCrashlyticsUtil.rewriteCacheFile(mContext, anrInfoBuilder.toString(), "MUF-ANR.temp");

                                try {
                                    // The second sleep adds 30 s, so this rewrite comes about 40 s
                                    // after the save, and it stacks on the first: the file then
                                    // starts with the 30.0 line, then the 10.0 line, then the
                                    // original report.
                                    Thread.sleep(30000);
                                    if (mDebug) {
                                        Log.d(TAG, "handleANR, Thread is still running after Thread.sleep: " + (30 * 1000) / 1000.0 + "/30.0 seconds");
                                    }
                                    anrInfo = MufCrashlyticsUtil.readFromCacheFile(mContext, "MUF-ANR.temp", false);
                                    if (anrInfo == null || anrInfo.isEmpty()) return;
                                    anrInfoBuilder = new StringBuilder();
                                    try {
                                        anrInfoBuilder.append("handleANR, Thread is still running after Thread.sleep: " + (30 * 1000) / 1000.0 + "/30.0 seconds");
                                        anrInfoBuilder.append("\n");
                                        anrInfoBuilder.append("Current App in foreground: ");
                                        anrInfoBuilder.append(MufCrashlyticsUtil.isAppInForeground(mContext, mContext.getPackageName()) ? "1" : "0");
                                    } catch (Throwable ignored) {
                                    }
                                    anrInfoBuilder.append("\n").append(anrInfo);
                                    MufCrashlyticsUtil.rewriteCacheFile(mContext, anrInfoBuilder.toString(), "MUF-ANR.temp");
                                } catch (Throwable e) {
                                    // 异常未知，忽略
                                    if (mDebug) {
                                        Log.e(TAG, "handleANR, Thread.sleep Throwable 2: " + e.toString());
                                    }
                                }
                            } catch (Throwable e) {
                                // 异常未知，忽略
                                if (mDebug) {
                                    Log.e(TAG, "handleANR, Thread.sleep Throwable 1: " + e.toString());
                                }
                            }
                        } catch (Throwable e) {
                            // 异常未知，忽略
                            if (mDebug) {
                                Log.e(TAG, "handleANR, saveANR Throwable: " + e.toString());
                            }
                        } finally {
                            // Runs whether saving succeeded, threw or returned early, but only
                            // while still installed; it runs on the save thread, not the main
                            // thread.
                            if (mIsInstalled && mHandleCallback != null) {
                                mHandleCallback.onNotify();
                            }
                        }
                    }
                }, "ANRHandler-saveANR");
                // A failure to create or start the thread is caught below, so the exception never
                // reaches the watchdog listener.
                saveThread.start();
            } catch (Throwable e) {
                // 异常未知，忽略
                if (mDebug) {
                    Log.e(TAG, "handleANR, saveThread Throwable: " + e.toString());
                }
            }
        }
    }

    private void saveANRLogcat() {
        // The logcat text is passed through dealWithLargeData with a limit of 65536 before saving,
        // which bounds the size of the snapshot file.
        String logcat = MufCrashlyticsUtil.dealWithLargeData(MufCrashlyticsUtil.getLogcat(false, null), 65536);
        MufCrashlyticsUtil.saveToCacheFile(mContext, logcat, ANR_LOGCAT_FILE_NAME);
    }

    /**
     * Builds the report as "Label: value" lines joined by "\n", with most optional sections in
     * their own try. A failing lookup drops only that section, but any uncaught failure reaches
     * the outer catch and discards the whole report.
     */
    private void saveANR(final Context context, final String anrTrace) {
        try {
            long startTime = System.currentTimeMillis();


            // Measures how long the device and app details below take to collect; the result is
            // written as "basic info elapsedTime".
            long basicInfoStartTime = System.currentTimeMillis();
            StringBuilder builder = new StringBuilder();

            // Device model
            try {
                builder.append("Device model: ");
                builder.append(Build.BRAND);
                builder.append(", ");
                builder.append(Build.MANUFACTURER);
                builder.append(", ");
                builder.append(Build.MODEL);
                builder.append(", ");
                builder.append(Build.ID);
            } catch (Throwable ignored) {
            }

            // Device fingerprint
            try {
                builder.append("\n");
                builder.append("Device fingerprint: ");
                builder.append(Build.FINGERPRINT);
            } catch (Throwable ignored) {
            }

            // ABI
            try {
                builder.append("\n");
                builder.append("ABI: ");
                builder.append(MufCrashlyticsUtil.getABI());
            } catch (Throwable ignored) {
            }

            // OS
            builder.append("\n");
            builder.append("Android OS: ");
            builder.append(Build.VERSION.RELEASE);
            builder.append(", API: ");
            builder.append(Build.VERSION.SDK_INT);

            // Application
            String applicationName = MufCrashlyticsUtil.getApplicationName(mContext);
            // A null or empty application name omits the line instead of writing an empty value.
            if (applicationName != null && !applicationName.isEmpty()) {
                builder.append("\n");
                builder.append("Application: ");
                builder.append(applicationName);
            }

            // Package name
            try {
                String packageName = mContext.getPackageName();
                builder.append("\n");
                builder.append("Package name: ");
                builder.append(packageName);

                // Apk version
                PackageManager packageManager = mContext.getPackageManager();
                PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
                // Written as versionName followed by versionCode in parentheses, e.g. name "1.2.3"
                // and code 45 give "1.2.3(45)".
                String apkVersion = packageInfo.versionName + "(" + packageInfo.versionCode + ")";
                builder.append("\n");
                builder.append("Apk version: ");
                builder.append(apkVersion);
            } catch (Throwable e) {
                // 异常未知，忽略
            }

            String sha1Signature = MufCrashlyticsUtil.getSignature(mContext, "SHA-1");
            if (sha1Signature != null && !sha1Signature.isEmpty()) {
                builder.append("\n");
                builder.append("Signature: ");
                builder.append(sha1Signature);
            }

            try {
                // "S" adds milliseconds and "z" the time zone name, taken from the device's
                // default time zone.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:S z");
                Date triggerDate = new Date();
                builder.append("\n");
                builder.append("Date: ");
                builder.append(sdf.format(triggerDate));
            } catch (Throwable e) {
                // 异常未知，忽略
            }

            try {
                builder.append("\n");
                builder.append("App in foreground: ");
                builder.append(MufCrashlyticsUtil.isAppInForeground(mContext, mContext.getPackageName()) ? "1" : "0");
            } catch (Throwable e) {
                // 异常未知，忽略
            }

            // Written as the numeric code followed by the text that getGoogleApiAvailability gives
            // for it in parentheses.
            int availability = MufCrashlyticsUtil.isGooglePlayServicesAvailable(mContext);
            builder.append("\n");
            builder.append("Google Play Services availability: ");
            builder.append(availability);
            builder.append("(");
            builder.append(MufCrashlyticsUtil.getGoogleApiAvailability(availability));
            builder.append(")");

            long basicInfoElapsedTime = System.currentTimeMillis() - basicInfoStartTime;
            builder.append("\n");
            builder.append("basic info elapsedTime: ");
            builder.append(basicInfoElapsedTime);
            builder.append(" ms");

            // ANR现场信息
            try {
                // Both dump helpers append memory details straight into builder; if either throws,
                // the other details already appended stay in the report.
                ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
                MufCrashlyticsUtil.DumpDeviceMemoryInfo(activityManager, builder);
                MufCrashlyticsUtil.DumpRuntimeMemoryInfo(activityManager, builder);
            } catch (Throwable ignored) {
            }

            // Records the install-time pid, thread and context, then the context handed to
            // handleANR; the null checks allow for install never having set them.
            long traceStartTime = System.currentTimeMillis();
            // ANR上下文信息
            builder.append("\n");
            builder.append("caught by pid: ");
            builder.append(mPid);
            if (mThread != null) {
                builder.append(", thread: ");
                builder.append(mThread.toString());
                builder.append(", tid: ");
                builder.append(mThread.getId());
            }
            if (mContext != null) {
                builder.append(", context: ");
                builder.append(mContext.toString());
            }
            builder.append("\n").append("anr at context: ").append(context.toString());
            long traceElapsedTime = System.currentTimeMillis() - traceStartTime;
            builder.append("\n").append("anr trace info elapsedTime: ").append(traceElapsedTime).append(" ms");

            // The total runs from startTime and is measured before the trace is appended, so it
            // covers only the collection of the header lines.
            long elapsedTime = System.currentTimeMillis() - startTime;
            builder.append("\n").append("total elapsedTime: ").append(elapsedTime).append(" ms");

            // The trace comes last so the possibly long text follows all the short header lines.
            builder.append("\n").append("anrTrace: ").append(anrTrace);
            if (mDebug) {
                Log.w(TAG, "saveANR" + ": \n" + builder.toString());
            }
            // This is the file that handleANR later re-reads and rewrites, and that getANRInfo
            // returns.
            MufCrashlyticsUtil.saveToCacheFile(mContext, builder.toString(), "MUF-ANR.temp");
        } catch (Throwable e) {
            // 异常未知，忽略
        }
    }

    //-------------------------------------------------------------------------------------------
    // 回调接口
    //-------------------------------------------------------------------------------------------
    public interface HandleCallback {
        /**
         * Called at most once for each handled ANR, on the save thread, after saving has finished
         * or failed.
         */
        void onNotify();
    }
}
