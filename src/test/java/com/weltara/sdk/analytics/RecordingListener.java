/*
 * Records every IAnalyticsListener callback in order of arrival so that tests can wait for one:
 * each callback appends a line, and await polls the list while letting pending work run.
 */
package com.weltara.sdk.analytics;

import com.weltara.sdk.analytics.base.AnalyticsType;
import com.weltara.sdk.analytics.base.IAnalyticsListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The game's listener: keeps each callback as "<callback> <type> <json>". */
public class RecordingListener implements IAnalyticsListener {
    /**
     * Copy-on-write because the SDKs may call back on their own threads while await walks the
     * list; each loop walks a snapshot and never fails with a concurrent modification.
     */
    public final List<String> calls = new CopyOnWriteArrayList<>();

    @Override
    public void onSessionTrackingSucceeded(AnalyticsType type, String json) {
        calls.add("onSessionTrackingSucceeded " + type + " " + json);
    }

    @Override
    public void onSessionTrackingFailed(AnalyticsType type, String json) {
        calls.add("onSessionTrackingFailed " + type + " " + json);
    }

    @Override
    public void onEventTrackingSucceeded(AnalyticsType type, String json) {
        calls.add("onEventTrackingSucceeded " + type + " " + json);
    }

    @Override
    public void onEventTrackingFailed(AnalyticsType type, String json) {
        calls.add("onEventTrackingFailed " + type + " " + json);
    }

    @Override
    public void onAttributionChanged(AnalyticsType type, String json) {
        calls.add("onAttributionChanged " + type + " " + json);
    }

    /** The JSON of the first call that starts with prefix, waiting up to 5 s; null when none came. */
    public String await(String prefix, Runnable idle) throws InterruptedException {
        // Fifty rounds 100 ms apart make the 5 s; idle runs before each check so callbacks posted
        // to a looper get their turn.
        for (int i = 0; i < 50; i++) {
            idle.run();
            for (String call : calls) {
                if (call.startsWith(prefix + " ")) {
                    // For the prefix "onAttributionChanged adjust", the line "onAttributionChanged
                    // adjust {"network":"x"}" returns {"network":"x"}; the space after the prefix
                    // means the whole type name must match.
                    return call.substring(prefix.length() + 1);
                }
            }
            Thread.sleep(100);
        }
        return null;
    }
}
