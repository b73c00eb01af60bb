/*
 * Drives DroidDialog, a log viewer built with DroidDialog.Builder that reads a text file into a
 * scrolling view, under Robolectric. The tests show and close it, scroll a long log, empty the
 * file after a confirm dialog, and open it from a shake through SensorManagerHelper. The dialog
 * opened last is held in the static mStaticCurrentDialog, which closing clears and which the shake
 * test inspects. setUp writes a two-line temporary log and makes a fresh activity current for each
 * test.
 */
package com.weltara.sdk.deviceutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.weltara.sdk.mufsdk.R;
import com.weltara.sdk.tools.ActivityUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class DroidDialogTest {

    private Activity activity;
    /**
     * Temporary file made fresh in setUp; its two lines are what the tests expect at the start of
     * the shown text.
     */
    private File log;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityUtil.getInstance().setCurrentActivity(activity);
        log = File.createTempFile("game", ".log");
        Files.write(log.toPath(), "first line\nsecond line\n".getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Reads the text the viewer placed in its content view.
     */
    private static String shownText(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.txtContent)).getText().toString();
    }

    @Test
    public void showsTheFilePaddedAndCloses() {
        // readFile takes a path string; show builds and displays the dialog and returns the
        // DroidDialog holding it.
        DroidDialog droidDialog = new DroidDialog.Builder(activity).readFile(log.getPath()).show();
        assertTrue(droidDialog.dialog.isShowing());
        String text = shownText(droidDialog.dialog);
        assertTrue(text.startsWith("first line\nsecond line\n"));
        // Counts newlines by removing them: 31 in all, the file's two plus 29 added after the
        // text.
        assertEquals(31, text.length() - text.replace("\n", "").length());

        // The close button dismisses the dialog and also clears the static current-dialog
        // reference.
        droidDialog.dialog.findViewById(R.id.closelogview).performClick();
        assertFalse(droidDialog.dialog.isShowing());
        assertNull(DroidDialog.mStaticCurrentDialog);
    }

    @Test
    public void aLongLogScrollsBetweenTheBars() throws Exception {
        StringBuilder lines = new StringBuilder();
        // 300 short lines are far taller than the screen, so the text view must scroll.
        for (int i = 1; i <= 300; i++) {
            lines.append("line ").append(i).append('\n');
        }
        Files.write(log.toPath(), lines.toString().getBytes(StandardCharsets.UTF_8));
        Dialog dialog = new DroidDialog.Builder(activity).readFile(log.getPath()).show().dialog;
        // Idling the main looper runs the pending layout so views have real sizes and positions.
        shadowOf(Looper.getMainLooper()).idle();

        View text = dialog.findViewById(R.id.txtContent);
        // The scrolling container is the text view's direct parent.
        View scroller = (View) text.getParent();
        View root = dialog.getWindow().getDecorView();
        // Both bars stay inside the window.
        View bottomBar = dialog.findViewById(R.id.bottomLayout);
        int[] at = new int[2];
        bottomBar.getLocationInWindow(at);
        // Only the bottom bar's lower edge is checked against the window height, and the window
        // against the display height in pixels.
        assertTrue(at[1] + bottomBar.getHeight() <= root.getHeight());
        assertTrue(root.getHeight() <= activity.getResources().getDisplayMetrics().heightPixels);

        // A finger drags the text up.
        long t = SystemClock.uptimeMillis();
        int x = scroller.getWidth() / 2;
        // Starts 10 px above the scroller's bottom and moves up in 20 px steps to 10 px from its
        // top; with a 500 px scroller that is 490, then 470, 450 and so on down to 10.
        int from = scroller.getHeight() - 10;
        scroller.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, from, 0));
        for (int y = from - 20; y >= 10; y -= 20) {
            // Each move is stamped 10 ms after the previous event.
            scroller.dispatchTouchEvent(MotionEvent.obtain(t, t += 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        scroller.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, 10, 0));
        // A positive scroll offset shows the drag scrolled the log instead of being swallowed.
        assertTrue(scroller.getScrollY() > 0);
    }

    @Test
    public void deleteEmptiesTheFileAfterConfirmation() {
        DroidDialog droidDialog = new DroidDialog.Builder(activity).readFile(log.getPath()).show();
        // Delete asks first with an AlertDialog instead of emptying the file directly.
        droidDialog.dialog.findViewById(R.id.deletefile).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("DELETE", shadowOf(confirm).getTitle().toString());
        // Cancelling leaves the file untouched.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(log.length() > 0);

        droidDialog.dialog.findViewById(R.id.deletefile).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The dialog hands the click on through the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming leaves the file at zero bytes.
        assertEquals(0, log.length());
    }

    @Test
    public void aShakeOpensTheLogViewer() throws Exception {
        // The accelerometer is added to the application context's sensor manager before the helper
        // is installed.
        SensorManager sensorManager = (SensorManager) activity.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadowSensors = shadowOf(sensorManager);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowSensors.addSensor(accelerometer);
        // Cleared so a dialog left by an earlier test cannot satisfy the checks below.
        DroidDialog.mStaticCurrentDialog = null;

        // Installed before there is a current activity, it can be installed again once there is.
        DeviceUtilsManagerTest.set(SensorManagerHelper.class, null, "sensorHelper", null);
        // A null reference, not an empty weak one, so there is no current activity for the first
        // install.
        DeviceUtilsManagerTest.set(ActivityUtil.class, ActivityUtil.getInstance(), "mCurrentActivityWeakRef", null);
        SensorManagerHelper.getInstance().InstallEasyShowLog(log.getPath());
        ActivityUtil.getInstance().setCurrentActivity(activity);
        SensorManagerHelper.getInstance().InstallEasyShowLog(log.getPath());
        // Small movements open nothing.
        for (int i = 0; i < 8; i++) {
            // Values alternate between 0 and 0.5 on all three axes, a change of at most 0.5 per
            // reading, too small to open anything.
            float v = (i % 2) * 0.5f;
            shadowSensors.sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {v, v, v}).build());
            // Real sleeps put 60 ms of wall-clock time between readings.
            Thread.sleep(60);
        }
        assertNull(DroidDialog.mStaticCurrentDialog);

        // Stops as soon as the viewer opens; alternating 0 and 100 gives a jump of 100 on each
        // axis between readings.
        for (int i = 0; i < 8 && DroidDialog.mStaticCurrentDialog == null; i++) {
            float v = (i % 2) * 100f;
            shadowSensors.sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {v, v, v}).build());
            Thread.sleep(60);
        }
        assertTrue(DroidDialog.mStaticCurrentDialog.isShowing());
        // The viewer opened by the shake shows the file whose path was passed to
        // InstallEasyShowLog.
        assertTrue(shownText(DroidDialog.mStaticCurrentDialog).startsWith("first line\nsecond line\n"));
    }
}
