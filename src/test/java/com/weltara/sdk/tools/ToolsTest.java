/*
 * Tests the helpers in com.weltara.sdk.tools under Robolectric, plus AppConfigManager's local
 * config fallback. On the ActivityUtil side these are the current-activity holder, the UI-thread
 * runner, toasts, stack-trace text and progress notifications. It also covers JsonUtil's
 * conversions, MapUtil's defaults and ZLib compression. setUp builds a fresh activity and makes it
 * current, since the toast and notification helpers draw on it. Results are checked through
 * Robolectric shadows.
 */
package com.weltara.sdk.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.Toast;

import com.weltara.sdk.configs.AppConfigManager;
import com.weltara.sdk.mufsdk.R;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityUtil.getInstance().setCurrentActivity(activity);
    }

    @Test
    public void currentActivityIgnoresNull() {
        ActivityUtil.getInstance().setCurrentActivity(null);
        // A null argument is ignored, so the activity set in setUp is kept.
        assertSame(activity, ActivityUtil.getInstance().getCurrentActivity());
    }

    @Test
    public void runTaskOnUIThreadRunsInlineOrPostsThroughTheActivity() throws Exception {
        AtomicReference<Thread> ranOn = new AtomicReference<>();
        // Called on the main thread, the task runs inline before the call returns.
        ActivityUtil.runTaskOnUIThread(() -> ranOn.set(Thread.currentThread()));
        assertSame(Thread.currentThread(), ranOn.get());

        ranOn.set(null);
        Thread other = new Thread(() -> ActivityUtil.runTaskOnUIThread(() -> ranOn.set(Thread.currentThread())));
        other.start();
        other.join();
        // From another thread the task is only posted: nothing has run once that thread has
        // finished.
        assertNull(ranOn.get());
        shadowOf(Looper.getMainLooper()).idle();
        // Idling the main looper runs the posted task on the main thread.
        assertSame(Looper.getMainLooper().getThread(), ranOn.get());
    }

    @Test
    public void showToastShowsTheTextLong() {
        ActivityUtil.getInstance().ShowToast("Saved");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        // Toasts are shown with LENGTH_LONG.
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void getStackTraceGivesTheTrace() {
        String trace = ActivityUtil.getStackTrace(new IllegalStateException("boom"));
        assertTrue(trace.startsWith("java.lang.IllegalStateException: boom"));
        // The trace has the exception line and tab-indented frames in the format of
        // Throwable.printStackTrace, including this test's own frame.
        assertTrue(trace.contains("\tat com.weltara.sdk.tools.ToolsTest"));
    }

    @Test
    public void updateNotificationPostsProgress() {
        // The game's launch activity.
        ComponentName launcher = new ComponentName(activity.getPackageName(), "com.example.game.MainActivity");
        // Registers a MAIN/LAUNCHER activity so the notification's content intent can be built to
        // open it.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(launcher, filter);

        // Every field is a JSON string, numbers included; ntf_id 7 becomes the notification id.
        ActivityUtil.getInstance().UpdateNotification(
                "{\"ntf_id\":\"7\",\"ntf_progress\":\"50\",\"ntf_title\":\"Download\",\"ntf_content\":\"Half way\"}");

        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager shadowManager = shadowOf(manager);
        Notification notification = shadowManager.getNotification(7);
        assertEquals(50, notification.extras.getInt(Notification.EXTRA_PROGRESS));
        // Progress is shown out of a fixed maximum of 100.
        assertEquals(100, notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals("Download", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Half way", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.app_icon, notification.getSmallIcon().getResId());
        // The channel is named by the package and created with low importance.
        assertEquals(activity.getPackageName(), notification.getChannelId());
        assertEquals(NotificationManager.IMPORTANCE_LOW,
                manager.getNotificationChannel(activity.getPackageName()).getImportance());
        assertEquals(launcher, shadowOf(notification.contentIntent).getSavedIntent().getComponent());
        // The content intent is built immutable.
        assertTrue(shadowOf(notification.contentIntent).isImmutable());

        ActivityUtil.getInstance().UpdateNotification(
                "{\"ntf_id\":\"7\",\"ntf_progress\":\"150\",\"ntf_title\":\"Download\",\"ntf_content\":\"Again\"}");
        // Posting the same id replaces the notification instead of adding a second.
        assertEquals(1, shadowManager.size());
        // A progress of 150, above the maximum, is shown as 0, while 100 below is kept.
        assertEquals(0, shadowManager.getNotification(7).extras.getInt(Notification.EXTRA_PROGRESS));

        ActivityUtil.getInstance().UpdateNotification(
                "{\"ntf_id\":\"7\",\"ntf_progress\":\"100\",\"ntf_title\":\"Download\",\"ntf_content\":\"Done\",\"ntf_vibrate_end\":\"true\"}");
        assertEquals(100, shadowManager.getNotification(7).extras.getInt(Notification.EXTRA_PROGRESS));
        // ntf_vibrate_end set to true, here with progress at 100, vibrates for 500 ms.
        assertEquals(500, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void updateNotificationWithNumberIdPostsNothing() {
        // ntf_id given as a JSON number instead of a string posts nothing.
        ActivityUtil.getInstance().UpdateNotification(
                "{\"ntf_id\":8,\"ntf_progress\":\"50\",\"ntf_title\":\"Download\",\"ntf_content\":\"Half way\"}");
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void jsonBecomesMapsAndLists() throws Exception {
        // Nested objects become maps and arrays become lists, down through every level.
        HashMap<String, Object> map = JsonUtil.jsonToHashMap(
                new JSONObject("{\"a\":{\"b\":[1,\"x\",{\"c\":true}]}}"));
        Map<?, ?> a = (Map<?, ?>) map.get("a");
        List<?> b = (List<?>) a.get("b");
        // Element types are kept: the number comes back as Integer 1 and the boolean as Boolean.
        assertEquals(1, b.get(0));
        assertEquals("x", b.get(1));
        assertEquals(true, ((Map<?, ?>) b.get(2)).get("c"));
    }

    @Test
    public void mapToJsonEncodesAllButRank() throws Exception {
        HashMap<String, String> map = new HashMap<>();
        map.put("text", "a b&c+");
        map.put("rank", "text, rank");
        JSONObject json = new JSONObject(JsonUtil.MapToJson(map));
        // Values are URL-encoded with space as %20 rather than +, & as %26 and + as %2B.
        assertEquals("a%20b%26c%2B", json.getString("text"));
        // The rank entry is left as written, so its comma and space stay unencoded.
        assertEquals("text, rank", json.getString("rank"));
        // An empty map gives an empty string, not {}.
        assertEquals("", JsonUtil.MapToJson(new HashMap<>()));
    }

    @Test
    public void mapUtilFallsBackForMissingValues() {
        Map<String, Object> map = new HashMap<>();
        map.put("n", "12");
        map.put("f", "1.5");
        assertEquals("12", MapUtil.getStringValue(map, "n"));
        // Numeric strings are parsed, so "12" comes back as int 12.
        assertEquals(12, MapUtil.getIntValue(map, "n"));
        assertEquals("", MapUtil.getStringValue(map, "missing"));
        // A string that is not a whole number, such as 1.5, gives 0, as does a null map.
        assertEquals(0, MapUtil.getIntValue(map, "f"));
        assertEquals(0, MapUtil.getIntValue(null, "n"));
    }

    @Test
    public void zlibRoundTripsAndRejectsBadInput() {
        byte[] data = "raw deflate, raw deflate, raw deflate".getBytes(StandardCharsets.UTF_8);
        byte[] packed = ZLib.compress(data);
        // Compression changes the bytes, and decompressing gives back the same array.
        assertFalse(Arrays.equals(data, packed));
        assertArrayEquals(data, ZLib.uncompress(packed));
        // Input that is not compressed data gives null rather than throwing.
        assertNull(ZLib.uncompress(new byte[] {(byte) 0xff, (byte) 0xff, (byte) 0xff}));
    }

    @Test
    public void localAppConfigFallsBackToAppConfig() {
        // An asset that exists is returned as its own content.
        assertTrue(AppConfigManager.GetLocalAppConfig("google-services.json").contains("\"project_info\""));
        // A missing asset gives the app config instead, recognised by its CustomerService_Config
        // key.
        assertTrue(AppConfigManager.GetLocalAppConfig("missing.json").contains("\"CustomerService_Config\""));
    }
}
