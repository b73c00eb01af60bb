/*
 * Catches uncaught Java exceptions and exceptions thrown on the main looper, writes a device and
 * app report plus a cut-down logcat to cache files, and passes each exception on to the default
 * handler that was set before this one. The singleton's constructor swaps in its own process-wide
 * default handler. install() records the process, thread and context and starts a main-thread
 * runnable that keeps calling Looper.loop() so main-thread exceptions are caught. uninstall()
 * posts an UninstallException to end that loop. getUncaughtException() reads the saved report back
 * and turns on reporting even when the handler is not installed.
 */
package com.weltara.sdk.crashlytics.muf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.weltara.sdk.crashlytics.base.MufCrashlyticsUtil;

import java.io.File;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A lazily created singleton, so the default handler is replaced only once per process, however
 * many callers use it.
 */
public final class ExceptionHandler
{
    /**
     * Cache file that saveExceptionLogcat writes the logcat snapshot into, next to the report file
     * "MUF-UncaughtException.temp".
     */
    public static final String EXCEPTION_LOGCAT_FILE_NAME = "MUF-UncaughtExceptionLogcat.temp";
    
    private static final String TAG = "ExceptionHandler";
    
    /**
     * Called from the background save thread after the report and its delayed rewrites are done,
     * and only while the handler is still installed.
     */
    public interface HandleCallback
    {
        public void onNotify();
    };

    /**
     * Turns on the optional warning and error logs; the constructor, install and uninstall logs
     * are written whatever its value.
     */
    private boolean mDebug = false;
    /**
     * The default handler that was in place before the constructor replaced it; every exception is
     * passed on to it, and null means there is nothing to chain to.
     */
    private Thread.UncaughtExceptionHandler mDefaultUncaughtExceptionHandler = null;
    private HandleCallback mHandleCallback = null;
    /**
     * Set by getUncaughtException and never cleared, so after the first call exceptions are still
     * saved even once uninstall() has run.
     */
    private boolean mIsReportEnabled = false;
    /**
     * Guards install() against running twice and tells handleUncaughtException and the save thread
     * whether reporting and the callback are active.
     */
    private boolean mIsInstalled = false;
    /**
     * mPid, mThread and mContext stay 0/null until install() runs; the logging that reads mThread
     * catches the NullPointerException this can cause.
     */
    private int mPid = 0;
    private Thread mThread = null;
    private Context mContext = null;
    
    /**
     * volatile so that the double-checked lock in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile ExceptionHandler mInstance = null;
    
    public static ExceptionHandler getInstance()
    {
        // The first check skips the lock once the instance exists, and the second check inside the
        // lock stops two racing threads from each building one.
        if (mInstance == null)
        {
            synchronized (ExceptionHandler.class)
            {
                if (mInstance == null)
                {
                    mInstance = new ExceptionHandler();
                }
            }
        }
        
        return mInstance;
    }
    
    /**
     * Simply getting the instance already takes over uncaught exceptions for every thread, before
     * install() is ever called.
     */
    private ExceptionHandler()
    {
        // The previous handler must be read before the replacement is set, or the chain would
        // point back at this class's own handler.
        mDefaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
        {
            @Override
            public void uncaughtException(final Thread thread, final Throwable throwable)
            {
                try {
                    // mThread is null until install() runs, so this log can throw; the empty catch
                    // makes sure handling still reaches handleUncaughtException.
                    Log.e(TAG, "Error, " +
                            "pid: " + mPid + ", " +
                            "thread: " + mThread.toString() + ", " +
                            "tid: " + mThread.getId() + ", " +
                            "context: " + mContext + ", " +
                            "catch thread: " + thread.toString());
                }
                catch (Throwable e) {}
                
                handleUncaughtException(thread, throwable);
            }
        });
        
        // Read back only for the log below, where it shows the newly set handler next to the
        // previous one.
        final Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler =
                Thread.getDefaultUncaughtExceptionHandler();
        
        try {
            Log.d(TAG, "ExceptionHandler, " +
                            "pid: " + android.os.Process.myPid() + ", " +
                            "thread: " + Thread.currentThread().toString() + ", " +
                            "tid: " + Thread.currentThread().getId() + ", " +
                            "default uncaught exception handler: " + mDefaultUncaughtExceptionHandler + ", " +
                            "current uncaught exception handler: " + defaultUncaughtExceptionHandler);
        }
        catch (Throwable e) {}
    }
    
    /**
     * The flag is logged only when it is being turned on, because turning it off should leave no
     * debug trace.
     */
    public void setDebug(final boolean debug)
    {
        if (debug)
        {
            Log.d(TAG, "setDebug: " + debug + ", " +
                    "pid: " + android.os.Process.myPid() + ", " +
                    "thread: " + Thread.currentThread().toString() + ", " +
                    "tid: " + Thread.currentThread().getId());
        }
        
        mDebug = debug;
    }

    public void setCallback(final HandleCallback callback)
    {
        // Read on the save thread after the delayed rewrites, so it can be set or changed after
        // install().
        mHandleCallback = callback;
    }
    
    /**
     * A second call only logs a warning and returns, so the first call's context and thread are
     * kept.
     */
    public void install(final Context context)
    {
        if (mIsInstalled)
        {
            try {
                Log.w(TAG, "install, " +
                        "pid: " + mPid + ", " +
                        "thread: " + mThread.toString() + ", " +
                        "tid: " + mThread.getId() + ", " +
                        "context: " + mContext + ", " +
                        "is installed");
            }
            catch (Throwable e) {}
            return;
        }
        
        mPid = android.os.Process.myPid();
        // Records the calling thread, not the main thread; the reports show this as "caught by"
        // and list the faulting thread separately.
        mThread = Thread.currentThread();
        mContext = context;
        
        // Keep the main looper running after exceptions so they can be reported
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                // Looper.loop() runs nested inside this posted message and keeps handling the main
                // queue; when a message throws, the catch below reports it and the while loop goes
                // back into Looper.loop().
                while (true)
                {
                    try
                    {
                        Looper.loop();
                    }
                    catch (Throwable throwable)
                    {
                        try
                        {
                            // Only the exception posted by uninstall() ends the loop; returning
                            // from run() gives control back to the outer looper that dispatched
                            // this runnable.
                            if (throwable instanceof UninstallException)
                            {
                                if (mDebug)
                                {
                                    Log.w(TAG, "Warning, " +
                                            "pid: " + mPid + ", " +
                                            "thread: " + mThread.toString() + ", " +
                                            "tid: " + mThread.getId() + ", " +
                                            "context: " + mContext + ", " +
                                            "get UninstallException");
                                }
                                
                                break;
                            }
                        }
                        catch (Throwable throwable_)
                        {
                            try {
                                Log.e(TAG, "Error, " +
                                        "pid: " + mPid + ", " +
                                        "thread: " + mThread.toString() + ", " +
                                        "tid: " + mThread.getId() + ", " +
                                        "context: " + mContext + ", " +
                                        "throwable instanceof UninstallException " +
                                        "Throwable: " + throwable_.toString());
                            }
                            catch (Throwable e) {}
                        }
                        
                        // Every other throwable, including one from the instanceof check, is
                        // logged and reported as if the main thread had thrown it, and the process
                        // keeps running.
                        try {
                            Log.e(TAG, "Error, " +
                                    "pid: " + mPid + ", " +
                                    "thread: " + mThread.toString() + ", " +
                                    "tid: " + mThread.getId() + ", " +
                                    "context: " + mContext + ", " +
                                    "catch main looper thread: " + Looper.getMainLooper().getThread().toString() + ", " +
                                    "tid: " + Looper.getMainLooper().getThread().getId());
                        }
                        catch (Throwable e) {}
                        
                        // The main looper's thread is passed, not mThread, because the exception
                        // came from the main thread's messages.
                        handleUncaughtException(Looper.getMainLooper().getThread(), throwable);
                    }
                }
            }
        });
        
        // Set right after posting; the loop itself starts later, when the main thread reaches this
        // message.
        mIsInstalled = true;
        
        try {
            Log.d(TAG, "install, " +
                            "pid: " + mPid + ", " +
                            "thread: " + mThread.toString() + ", " +
                            "tid: " + mThread.getId() + ", " +
                            "context: " + mContext + ", " +
                            "default uncaught exception handler: " + mDefaultUncaughtExceptionHandler + ", " +
                            "current uncaught exception handler: " + Thread.getDefaultUncaughtExceptionHandler());
        }
        catch (Throwable e) {}
    }
    
    /**
     * The native installer is found by reflection, so if that class or method is absent, the throw
     * lands in the catch below and is logged only in debug mode.
     */
    public void installNative(final Context context)
    {
        try
        {
            Method installNative = Class.forName("com.weltara.sdk.crashlytics.muf.ExceptionHandlerNative")
                    .getDeclaredMethod("installNative", java.lang.String.class);
            
            final String dumpFilePath = MufCrashlyticsUtil.GetCacheDir(context, "MUF-Native-Crash-Log");
            final File dumpFileDirectory = new File(dumpFilePath);
            // mkdir creates only the last folder level, and its result is not checked; the path is
            // passed to the native side either way.
            if (!dumpFileDirectory.exists())
            {
                dumpFileDirectory.mkdir();
            }
            
            if (mDebug)
            {
                Log.d(TAG, "installNative");
            }
            
            installNative.invoke(null, dumpFilePath);
        }
        catch (Throwable throwable_)
        {
            if (mDebug)
            {
                Log.e(TAG, "installNative, Throwable, " +
                        throwable_.toString());
            }
        }
    }
    
    public void uninstall()
    {
        // Calling it when not installed, or twice, does nothing except log in debug mode.
        if (!mIsInstalled)
        {
            if (mDebug)
            {
                Log.w(TAG, "uninstall, " +
                        "pid: " + android.os.Process.myPid() + ", " +
                        "thread: " + Thread.currentThread().toString() + ", " +
                        "tid: " + Thread.currentThread().getId() + ", " +
                        "not installed");
            }
            
            return;
        }
        
        // Cleared before the posted exception runs, so any report made from here on needs
        // mIsReportEnabled, and the save thread skips the callback.
        mIsInstalled = false;
        
        try {
            Log.d(TAG, "uninstall, " +
                            "pid: " + mPid + ", " +
                            "thread: " + mThread.toString() + ", " +
                            "tid: " + mThread.getId() + ", " +
                            "context: " + mContext);
        }
        catch (Throwable e) {}
        
        // Breaks the main looper loop started in install()
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                // This throw happens on the main thread inside install()'s Looper.loop(), where
                // the instanceof check matches it and breaks the loop without reporting it.
                throw new UninstallException("UninstallException");
            }
        });
    }
    
    public String getUncaughtException(final boolean checkVersion)
    {
        // Asking for the saved report is what enables reporting, so an app can collect crashes
        // without install() as long as this has been called once.
        mIsReportEnabled = true;
        
        String exception = MufCrashlyticsUtil.readFromCacheFile(
                mContext,
                "MUF-UncaughtException.temp",
                checkVersion);
        
        // A missing or unreadable report is given back as an empty string, so callers never get
        // null.
        if (exception == null)
        {
            exception = "";
        }
        
        if (MufCrashlyticsUtil.isDebug())
        {
            MufCrashlyticsUtil.LogDebug(
                    TAG,
                    "getUncaughtException, " +
                            "is report enabled: " + mIsReportEnabled + ", " +
                            "is installed: " + mIsInstalled + "\n" +
                            exception);
        }
        
        return exception;
    }
    
    private void handleUncaughtException(final Thread thread, final Throwable throwable)
    {
        // When neither flag is set, the exception goes straight to the previous handler and
        // nothing is saved.
        if (mIsInstalled || mIsReportEnabled)
        {
            try
            {
                // Saving runs on a new background-priority thread so the slow report and logcat
                // gathering happens away from the faulting thread.
                final Thread saveThread = new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try {
                            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                        }
                        catch (Throwable throwable_) {
                            if (mDebug) {
                                Log.w(TAG, "handleUncaughtException, " +
                                                "setThreadPriority " +
                                                "Throwable: " + throwable_.toString());
                            }
                        }
                        
                        // Logcat is saved before the report, so it is captured before the report
                        // work adds more log lines.
                        saveExceptionLogcat();
                        
                        saveException(thread, throwable);
                        
                        // The previous handler is called from the save thread, not from the
                        // faulting one; the code after this runs only if that handler returns and
                        // the process is still alive.
                        defaultHandleUncaughtException(thread, throwable);
                        
                        try
                        {
                            // Waits 10 * 1000 = 10000 ms; the log line shows 10000 / 1000.0 = 10.0
                            // seconds.
                            Thread.sleep(10 * 1000);

                            Log.d(TAG, "handleUncaughtException, Thread is still running after Thread.sleep: " + (double)(10 * 1000) / 1000.0 + "/30.0 seconds");
                            
                            final String exception = MufCrashlyticsUtil.readFromCacheFile(
                                    mContext,
                                    "MUF-UncaughtException.temp",
                                    false);
                            
                            // An empty or missing file means the report was already taken, so it
                            // is left as it is.
                            if (exception != null && !exception.isEmpty())
                            {
                                StringBuilder exceptionEx = new StringBuilder();

                                try {
                                    exceptionEx.append("handleUncaughtException, Thread is still running after Thread.sleep: " + (double)(10 * 1000) / 1000.0 + "/30.0 seconds");
                                    exceptionEx.append("\n");
                                    exceptionEx.append("Current App in foreground: ");
                                    exceptionEx.append(MufCrashlyticsUtil.isAppInForeground(mContext, mContext.getPackageName()) ? "1" : "0");
                                } catch (Throwable throwable) {}

                                exceptionEx.append("\n");
                                exceptionEx.append(exception);
                                
                                // The report file is deleted and written again, with the header
                                // placed in front of the old text, unless it was consumed since
                                // the read.
                                MufCrashlyticsUtil.rewriteCacheFile(
                                        mContext,
                                        exceptionEx.toString(),
                                        "MUF-UncaughtException.temp");

                                try {
                                    // A second wait of 30000 ms, so this check happens about 40
                                    // seconds after the previous handler returned.
                                    Thread.sleep(30 * 1000);

                                    Log.d(TAG, "handleUncaughtException, Thread is still running after Thread.sleep: " + (double)(30 * 1000) / 1000.0 + "/30.0 seconds");

                                    final String laterException = MufCrashlyticsUtil.readFromCacheFile(
                                            mContext,
                                            "MUF-UncaughtException.temp",
                                            false);

                                    // Same rule as the first check: a header line and the
                                    // foreground flag are added in front only if the report is
                                    // still there.
                                    if (laterException != null && !laterException.isEmpty())
                                    {
                                        StringBuilder laterExceptionEx = new StringBuilder();

                                        try {
                                            laterExceptionEx.append("handleUncaughtException, Thread is still running after Thread.sleep: " + (double)(30 * 1000) / 1000.0 + "/30.0 seconds");
                                            laterExceptionEx.append("\n");
                                            laterExceptionEx.append("Current App in foreground: ");
                                            laterExceptionEx.append(MufCrashlyticsUtil.isAppInForeground(mContext, mContext.getPackageName()) ? "1" : "0");
                                        } catch (Throwable throwable) {}

                                        laterExceptionEx.append("\n");
                                        laterExceptionEx.append(laterException);

                                        MufCrashlyticsUtil.rewriteCacheFile(
                                                mContext,
                                                laterExceptionEx.toString(),
                                                "MUF-UncaughtException.temp");
                                    }
                                }
                                catch (Throwable throwable)
                                {
                                    if (mDebug)
                                    {
                                        Log.e(TAG, "handleUncaughtException, Thread.sleep Throwable 2: " + throwable.toString());
                                    }
                                }
                            }
                        }
                        catch (Throwable throwable)
                        {
                            if (mDebug)
                            {
                                Log.e(TAG, "handleUncaughtException, Thread.sleep Throwable 1: " + throwable.toString());
                            }
                        }

                        // Checked after the waits, so an uninstall() during those 40 seconds stops
                        // the notification.
                        if (mIsInstalled)
                        {
                            if (mHandleCallback != null)
                            {
                                mHandleCallback.onNotify();
                            }
                        }
                    }
                }, "ExceptionHandler-saveException");
                saveThread.start();
            }
            catch (Throwable throwable_)
            {
                // If the thread cannot be started, the exception is saved and passed on to the
                // previous handler on this thread instead.
                if (mDebug)
                {
                    Log.e(TAG, "handleUncaughtException, saveThread Throwable: " + throwable_.toString());
                }
                // Runs on the faulting thread itself, and without the logcat snapshot, when the
                // save thread can't be created or started.
                saveException(thread, throwable);
                defaultHandleUncaughtException(thread, throwable);
            }
        }
        else
        {
            defaultHandleUncaughtException(thread, throwable);
        }
    }
    
    /**
     * Catches everything, so a throwing previous handler can't escape into the looper loop or the
     * save thread.
     */
    private void defaultHandleUncaughtException(final Thread thread, final Throwable throwable)
    {
        try {
            Log.d(TAG, "defaultHandleUncaughtException, " +
                            "is report enabled: " + mIsReportEnabled + ", " +
                            "is installed: " + mIsInstalled + ", " +
                            "pid: " + android.os.Process.myPid() + ", " +
                            "thread: " + thread.toString() + ", " +
                            "tid: " + thread.getId() + ", " +
                            "stackTrace: " + MufCrashlyticsUtil.getStackTrace(throwable));
        }
        catch (Throwable e) {}
        
        try
        {
            if (mDefaultUncaughtExceptionHandler != null)
            {
                mDefaultUncaughtExceptionHandler.uncaughtException(thread, throwable);
            }
        }
        catch (Throwable throwable_)
        {
            if (mDebug)
            {
                Log.e(TAG, "handleUncaughtException, Throwable: " + throwable_.toString());
            }
        }
    }
    
    private void saveExceptionLogcat()
    {
        String logcat = MufCrashlyticsUtil.getLogcat(false, null);
        // The logcat text is passed with a limit of 1024 * 64 = 65536 before it is written.
        logcat = MufCrashlyticsUtil.dealWithLargeData(logcat, 1024 * 64);
        MufCrashlyticsUtil.saveToCacheFile(mContext, logcat, EXCEPTION_LOGCAT_FILE_NAME);
    }
    
    /**
     * Builds a text report and stores it in "MUF-UncaughtException.temp"; the outer empty catch
     * means any failure outside the inner guards leaves no report written.
     */
    private void saveException(final Thread thread, final Throwable throwable)
    {
        try {
            final long saveExceptionTime = System.currentTimeMillis();
            
            long startTime;
            long endTime;
            
            startTime = System.currentTimeMillis();
            final StringBuilder exception = new StringBuilder();
            
            // Each optional section has its own try, so a failure drops only that line and the
            // report still gets written.
            try {
                exception.append("Device model: ");
                exception.append(Build.BRAND + ", ");
                exception.append(Build.MANUFACTURER + ", ");
                exception.append(Build.MODEL + ", ");
                exception.append(Build.ID);
            }
            catch (Throwable e) {}
            
            try {
                exception.append("\n");
                exception.append("Device fingerprint: ");
                exception.append(Build.FINGERPRINT);
            }
            catch (Throwable e) {}
            
            try {
                exception.append("\n");
                exception.append("ABI: ");
                exception.append(MufCrashlyticsUtil.getABI());
            }
            catch (Throwable e) {}
            
            exception.append("\n");
            exception.append("Android OS: ");
            exception.append(Build.VERSION.RELEASE + ", ");
            exception.append("API: ");
            exception.append(Build.VERSION.SDK_INT);

            String applicationName = MufCrashlyticsUtil.getApplicationName(mContext);
            if (applicationName != null && !applicationName.isEmpty())
            {
                exception.append("\n");
                exception.append("Application: " + applicationName);
            }
            
            try {
                String packageName = mContext.getPackageName();
                exception.append("\n");
                exception.append("Package name: " + packageName);
                
                // Package name is written before the lookup, so if getPackageInfo fails only the
                // version line is lost; versionCode appears in parentheses after versionName.
                PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(packageName, 0);
                String version = packageInfo.versionName + "(" + packageInfo.versionCode + ")";
                exception.append("\n");
                exception.append("Apk version: " + version);
            }
            catch (Throwable e) {}
            
            String signature = MufCrashlyticsUtil.getSignature(mContext, "SHA-1");
            if (signature != null && !signature.isEmpty())
            {
                exception.append("\n");
                exception.append("Signature: " + signature);
            }
            
            try
            {
                // "S" is milliseconds and "z" the time zone, formatted in the device's default
                // locale and zone.
                String pattern = "yyyy-MM-dd HH:mm:ss:S z";
                SimpleDateFormat format = new SimpleDateFormat(pattern);
                Date date = new Date();
                exception.append("\n");
                exception.append("Date: " + format.format(date));
            }
            catch (Throwable e) {}
            
            try {
                exception.append("\n");
                exception.append("App in foreground: ");
                exception.append(MufCrashlyticsUtil.isAppInForeground(mContext, mContext.getPackageName()) ? "1" : "0");
            }
            catch (Throwable e) {}
            
            int googlePlayServicesAvailable = MufCrashlyticsUtil.isGooglePlayServicesAvailable(mContext);
            exception.append("\n");
            exception.append("Google Play Services availability: ");
            exception.append(googlePlayServicesAvailable);
            exception.append("(");
            exception.append(MufCrashlyticsUtil.getGoogleApiAvailability(googlePlayServicesAvailable));
            exception.append(")");
            
            endTime = System.currentTimeMillis();
            // Time spent on the basic device info, such as a start of 1000 and an end of 1012,
            // giving "12 ms".
            long dumpBaseInfoElapsedTime = endTime - startTime;
            
            exception.append("\n");
            exception.append("basic info elapsedTime: " + dumpBaseInfoElapsedTime + " ms");
            
            try {
                ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
                MufCrashlyticsUtil.DumpDeviceMemoryInfo(am, exception);
                MufCrashlyticsUtil.DumpRuntimeMemoryInfo(am, exception);
            }
            catch (Throwable e) {}
            
            // The timer restarts here, so the memory dumps above are counted in neither section's
            // time, only in the total.
            startTime = System.currentTimeMillis();
            
            exception.append("\n");
            exception.append("caught by pid: " + mPid);
            if (mThread != null)
            {
                exception.append(", thread: " + mThread.toString());
                exception.append(", tid: " + mThread.getId());
            }
            
            if (mContext != null)
            {
                exception.append(", context: " + mContext.toString());
            }
            
            // The handler saved at construction is shown first; the current default comes next and
            // differs if other code has replaced it since.
            Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler = mDefaultUncaughtExceptionHandler;
            if (defaultUncaughtExceptionHandler != null)
            {
                exception.append("\n");
                exception.append("thread default uncaught exception handler: " + defaultUncaughtExceptionHandler.toString());
            }
            
            defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
            if (defaultUncaughtExceptionHandler != null)
            {
                exception.append("\n");
                exception.append("thread current uncaught exception handler: " + defaultUncaughtExceptionHandler.toString());
            }
            
            exception.append("\n");
            exception.append("exception at thread: " + thread.toString());
            exception.append(", tid: " + thread.getId());
            
            // Worked out inside the timed section but added last, so the timing lines come before
            // the often long trace.
            String stackTrace = MufCrashlyticsUtil.getStackTrace(throwable);
            
            endTime = System.currentTimeMillis();
            long dumpStackTraceElapsedTime = endTime - startTime;
            
            exception.append("\n");
            exception.append("stack trace info elapsedTime: " + dumpStackTraceElapsedTime + " ms");

            // Measured from saveExceptionTime, so it covers both timed sections, the memory dumps
            // and the time in between.
            long saveExceptionTotalElapsedTime = System.currentTimeMillis() - saveExceptionTime;

            exception.append("\n");
            exception.append("total elapsedTime: " + saveExceptionTotalElapsedTime + " ms");
            
            exception.append("\n");
            exception.append("stackTrace: " + stackTrace);
            
            final String content = exception.toString();
            
            if (mDebug)
            {
                Log.w(TAG, "saveException: " + "\n" + content);
            }

            MufCrashlyticsUtil.saveToCacheFile(mContext, content, "MUF-UncaughtException.temp");
        }
        catch (Throwable throwable_) {}
    }
}
