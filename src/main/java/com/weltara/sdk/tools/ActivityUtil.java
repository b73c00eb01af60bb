/*
 * Keeps a weak reference to the activity that callers register, and uses it to run work on the UI
 * thread, show toasts and post progress notifications. setCurrentActivity has to be called first;
 * until then, or after the activity is collected, getCurrentActivity returns null and logs a
 * warning. runTaskOnUIThread runs a task inline on the main thread, posts it through the activity,
 * or starts a new thread when there is no activity. UpdateNotification parses a JSON string with
 * JsonUtil.jsonToHashMap, builds a progress notification with a launch intent and a channel, and
 * may vibrate once progress reaches 100. Each call overwrites the shared builder, manager and
 * notification fields.
 */
package com.weltara.sdk.tools;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONObject;

public class ActivityUtil {

    private static final String TAG = "ActivityUtil";

    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no
     * locking.
     */
    private static ActivityUtil mInstance = new ActivityUtil();
    /**
     * A weak reference lets the registered activity be garbage collected after it is destroyed;
     * get() then returns null rather than keeping a dead activity alive.
     */
    private WeakReference<Activity> mCurrentActivityWeakRef;

    private ActivityUtil() {}

    public static ActivityUtil getInstance() {
        return mInstance;
    }

    /**
     * A null argument is logged and ignored, so the previously registered activity, if any, stays
     * current.
     */
    public void setCurrentActivity(Activity activity) {
        if (activity == null) {
            // The Throwable is never thrown; it only captures the caller's stack so the log shows
            // who passed null.
            Log.e(TAG, "setCurrentActivity, activity is null, stackTrace: " + getStackTrace(new Throwable()));
            return;
        } else {
            Log.d(TAG, "setCurrentActivity, activity: " + activity.toString());
        }
        mCurrentActivityWeakRef = new WeakReference<Activity>(activity);
    }

    public Activity getCurrentActivity(){
        Activity currentActivity = null;
        if (mCurrentActivityWeakRef != null && mCurrentActivityWeakRef.get() != null) {
            currentActivity = mCurrentActivityWeakRef.get();
        }
        // get() is read twice above, so the referent may already be cleared; this check covers
        // both a missing and a collected activity.
        if (currentActivity == null) {
            Log.w(TAG, "getCurrentActivity, activity is null, stackTrace: " + getStackTrace(new Throwable()));
        }
        return currentActivity;
    }

    public static void runTaskOnUIThread(Runnable task) {
        // Case 1: already on the main thread, so the task runs synchronously before this method
        // returns.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            task.run();
        } else {
            Activity activity = ActivityUtil.getInstance().getCurrentActivity();
            if (activity != null) {
                // Case 2: posted to the activity's UI thread and runs later, asynchronously.
                activity.runOnUiThread(task);
            } else {
                // Case 3: with no activity the task runs on a fresh background thread, not the UI
                // thread; both callers in this class wrap their bodies in catch-all blocks.
                final Thread thread = new Thread(task);
                thread.start();
            }
        }
    }

    /**
     * With no current activity the Toast gets a null context and throws; the empty catch drops it,
     * so nothing is shown and nothing is logged.
     */
    public void ShowToast(String sContent) {
        runTaskOnUIThread(new Runnable() {
            public void run() {
                try{
                    Activity CurrentActivity = ActivityUtil.getInstance().getCurrentActivity();
                    Toast.makeText(CurrentActivity, sContent, Toast.LENGTH_LONG).show();
                } catch (Throwable e) {}
            }
        });
    }

    /**
     * Renders the full printed stack trace into a string; if printing fails the result is the
     * empty string, never null.
     */
    public static String getStackTrace(Throwable throwable) {
        String stackMsg = "";
        Writer writer = null;
        PrintWriter printWriter = null;
        try {
            writer = new StringWriter();
            printWriter = new PrintWriter(writer);
            throwable.printStackTrace(printWriter);
            stackMsg = writer.toString();
        } catch (Throwable ex) {
            stackMsg = "";
        } finally {
            if (printWriter != null) {
                try {
                    printWriter.close();
                } catch (Throwable ex) {
                    // pass
                }
            }
            if (writer != null) {
                try {
                    writer.close();
                } catch (Throwable ex) {
                    // pass
                }
            }
        }
        return stackMsg;
    }

    /*notification*/
    NotificationCompat.Builder mBuilder;
    /**
     * Shared by every UpdateNotification call and replaced on each one, so they only ever hold the
     * most recent notification.
     */
    NotificationManager mNotifyManager;
    Notification notify;

    /**
     * Expects ntf_id and ntf_progress, plus optional ntf_title, ntf_content, ntf_channel_id,
     * ntf_channel_name and ntf_vibrate_end; any failure, including a missing activity, is logged
     * and the update is dropped.
     */
    public void UpdateNotification(String ntfJson) {
        runTaskOnUIThread(new Runnable() {
            public void run() {
                try {
                    Activity CurrentActivity = ActivityUtil.getInstance().getCurrentActivity();
                    JSONObject jsonObject = new JSONObject(ntfJson);
                    final HashMap<String, Object> params = JsonUtil.jsonToHashMap(jsonObject);
                    // ntf_id and ntf_progress must arrive as JSON strings such as "7"; a JSON
                    // number becomes an Integer in the map, fails the String cast and ends in the
                    // catch.
                    int ntfId = Integer.valueOf((String) params.get("ntf_id"));
                    String ntfTitle = (String)params.get("ntf_title");
                    String ntfContent = (String)params.get("ntf_content");
                    String ntfChannelId;
                    // Without an explicit channel id or name, both default to the app's package
                    // name.
                    if(params.get("ntf_channel_id") == null){
                        ntfChannelId = CurrentActivity.getPackageName();
                    }else{
                        ntfChannelId = (String)params.get("ntf_channel_id");
                    }
                    String ntfChannelName;
                    if(params.get("ntf_channel_name") == null){
                        ntfChannelName = CurrentActivity.getPackageName();
                    }else{
                        ntfChannelName = (String)params.get("ntf_channel_name");
                    }
                    // Only the string "true" enables vibration; a JSON boolean true becomes a
                    // Boolean, which does not equal the string, so it stays off.
                    boolean ntfVibrate = "true".equals(params.get("ntf_vibrate_end"));
                    int ntfProgress = Integer.valueOf((String) params.get("ntf_progress"));
                    // Out-of-range progress resets to 0 rather than clamping: 150 or -5 both show
                    // 0, while 0 and 100 pass through.
                    if (ntfProgress > 100 || ntfProgress < 0) {
                        ntfProgress = 0;
                    }

                    // The content intent reopens the app's launcher activity when the notification
                    // is tapped.
                    Intent intent = CurrentActivity.getPackageManager().getLaunchIntentForPackage(CurrentActivity.getPackageName());
                    // ntfId doubles as the request code, so each notification id gets its own
                    // PendingIntent. Android 12 and later require a mutability flag.
                    PendingIntent contentIntent = PendingIntent.getActivity(
                            CurrentActivity.getApplicationContext(), ntfId, intent, PendingIntent.FLAG_IMMUTABLE);
                    
                    mNotifyManager = (NotificationManager)CurrentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
                    mBuilder = new NotificationCompat.Builder(CurrentActivity);

                    //图标添加
                    int resourceId = CurrentActivity.getResources().getIdentifier("app_icon", "drawable", CurrentActivity.getPackageName());
                    // getIdentifier returns 0 when no drawable named app_icon exists in this
                    // package.
                    mBuilder.setContentTitle(ntfTitle)
                            .setContentText(ntfContent)
                            .setSmallIcon(resourceId)
                            .setContentIntent(contentIntent);
                    mBuilder.setProgress(100, ntfProgress, false);
                    // Channels exist only from Android 8.0 (API 26); on older versions the builder
                    // is used without one.
                    if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        int importance = NotificationManager.IMPORTANCE_LOW;
                        NotificationChannel mChannel = new NotificationChannel(ntfChannelId, ntfChannelName, importance);
                        mChannel.enableVibration(false);
                        mChannel.enableLights(false);
                        mChannel.setVibrationPattern(new long[]{0L});
                        // Re-creating a channel with an existing id keeps the importance and
                        // vibration settings from its first creation.
                        mNotifyManager.createNotificationChannel(mChannel);
                        mBuilder.setChannelId(ntfChannelId);
                        notify = mBuilder.build();
                    }else{
                        notify = mBuilder.build();
                    }
                    // FLAG_AUTO_CANCEL removes the notification when the user taps it.
                    notify.flags |= Notification.FLAG_AUTO_CANCEL;
                    // Vibration fires only at exactly 100, so a caller reporting 0..100 gets one
                    // buzz at completion.
                    if(ntfProgress==100) {
                        if(ntfVibrate) {//震动
                            vibrate(CurrentActivity,500);
                        }
                    }
                    // Posting again with the same ntfId replaces the earlier notification, so
                    // successive calls move a single progress bar.
                    mNotifyManager.notify(ntfId, notify);
                } catch (Throwable e) {
                    Log.e("Notification","Notification error = " + e.toString());
                }
            }
        });
    }

    //震动
    public static void vibrate(Activity context, long milliseconds) {
        // vibrate(long) runs the device vibrator for the given milliseconds, 500 when called from
        // UpdateNotification.
        Vibrator vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vib.vibrate(milliseconds);
    }

}
