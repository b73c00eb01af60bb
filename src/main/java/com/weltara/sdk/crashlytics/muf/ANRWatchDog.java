/*
 * Runs as its own thread and checks that the main looper still handles messages: the loop posts
 * mTicker, sleeps, and treats a tick that has still not run as a blocked main thread. The chained
 * setters fill the fields that run reads. The listener is called on this watchdog thread with the
 * text getTrace builds.
 */
package com.weltara.sdk.crashlytics.muf;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Map;

/**
 * Posts a tick to the main looper and waits Android's ANR time. When the tick has not run by then,
 * the listener gets the main thread's stack (every thread's when not main-only), once for each
 * block. The thread ends when interrupted.
 */
public class ANRWatchDog extends Thread {

    private static final String TAG = "ANRWatchDog";

    private static final int ANR_TIMEOUT_MS = 5000;

    public interface ANRListener {
        void onAppNotResponding(String trace);
    }

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Written by mTicker on the main thread and read on this one, hence volatile; starting as true
     * makes the first pass post a tick.
     */
    private volatile boolean mTicked = true;

    private final Runnable mTicker = new Runnable() {
        @Override
        public void run() {
            mTicked = true;
        }
    };

    private boolean mDebug = false;

    private boolean mTraceMainThreadOnly = false;

    private ANRListener mANRListener = null;

    public ANRWatchDog() {
        super("ANRWatchDog");
    }

    public ANRWatchDog setDebug(boolean debug) {
        mDebug = debug;
        return this;
    }

    public ANRWatchDog setTraceMainThreadOnly(boolean traceMainThreadOnly) {
        mTraceMainThreadOnly = traceMainThreadOnly;
        return this;
    }

    public ANRWatchDog setANRListener(ANRListener listener) {
        mANRListener = listener;
        return this;
    }

    @Override
    public void run() {
        // Stays true while the same tick is pending. A main thread blocked for 12 s is reported at
        // 5 s and not again at 10 s; once the tick runs, the next pass clears this and posts a new
        // tick.
        boolean reported = false;
        while (!isInterrupted()) {
            if (mTicked) {
                mTicked = false;
                reported = false;
                mMainHandler.post(mTicker);
            }
            // Thread.sleep clears the interrupt flag when it throws, so the loop condition would
            // not see the interrupt; returning here is what ends the thread.
            try {
                Thread.sleep(ANR_TIMEOUT_MS);
            } catch (InterruptedException e) {
                return;
            }
            if (!mTicked && !reported) {
                reported = true;
                if (mDebug) {
                    Log.w(TAG, "main thread blocked for " + ANR_TIMEOUT_MS + " ms");
                }
                if (mANRListener != null) {
                    mANRListener.onAppNotResponding(getTrace());
                }
            }
        }
    }

    private String getTrace() {
        StringBuilder builder = new StringBuilder();
        Thread mainThread = Looper.getMainLooper().getThread();
        if (mTraceMainThreadOnly) {
            appendTrace(builder, mainThread, mainThread.getStackTrace());
        } else {
            // Covers every live thread, this watchdog and the main thread included, in the map's
            // order, which is not fixed.
            for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
                appendTrace(builder, entry.getKey(), entry.getValue());
            }
        }
        return builder.toString();
    }

    private static void appendTrace(StringBuilder builder, Thread thread, StackTraceElement[] stackTrace) {
        builder.append(thread.toString()).append(" (").append(thread.getState()).append(")\n");
        for (StackTraceElement element : stackTrace) {
            builder.append("\tat ").append(element.toString()).append('\n');
        }
    }
}
