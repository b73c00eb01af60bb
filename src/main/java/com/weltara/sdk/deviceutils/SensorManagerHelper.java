/*
 * Detects phone shakes from the accelerometer and, once installed through the shared instance,
 * opens a dialog showing a log file whenever a shake is recognised. InstallEasyShowLog builds a
 * second helper bound to a context on the UI thread; its constructor registers it for
 * accelerometer events. onSensorChanged turns sampled readings into a speed score and counts fast
 * samples until enough of them fire the listener. The static sensorHelper field keeps installation
 * from repeating once it has succeeded, and stop unregisters the listener.
 */
package com.weltara.sdk.deviceutils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import com.weltara.sdk.tools.ActivityUtil;

public class SensorManagerHelper implements SensorEventListener {

    /**
     * Built with the private no-argument constructor, so it has no context and never registers for
     * sensor events; it only serves as the entry point for InstallEasyShowLog.
     */
    private static SensorManagerHelper mInstance = new SensorManagerHelper();

    public static SensorManagerHelper getInstance() {return mInstance;}

    private SensorManagerHelper() {
    }

    /**
     * Static, so it is shared by every instance; it is non-null once an install has succeeded,
     * which makes later install calls return at once.
     */
    private static SensorManagerHelper sensorHelper = null;

    public void InstallEasyShowLog(String sLogPath) {
        if (sensorHelper != null)
            return;

        try {
            ActivityUtil.runTaskOnUIThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The constructor already registers for sensor events, so the shake
                        // listener is set right after it in the same UI-thread task. It keeps the
                        // application context, not the activity. With no current activity this
                        // throws before the helper is stored, so a later call can install it.
                        sensorHelper = new SensorManagerHelper(ActivityUtil.getInstance().getCurrentActivity().getApplicationContext());
                        sensorHelper.setOnShakeListener(new OnShakeListener() {
                            @Override
                            public void onShake() {
                                try {
                                    // Looks up the current activity at shake time rather than at
                                    // install time, so the dialog opens over whichever activity is
                                    // showing when the shake happens.
                                    new DroidDialog.Builder(ActivityUtil.getInstance().getCurrentActivity()).readFile(sLogPath)
                                            .cancelable(false, false).show();
                                } catch (Throwable tt) {
                                    Log.e("SensorManagerHelper", "InstallEasyShowLog, onShake Throwable: " + tt.toString());
                                }
                            }
                        });
                    } catch (Throwable tt) {
                        Log.e("SensorManagerHelper", "InstallEasyShowLog, run Throwable: " + tt.toString());
                    }
                }
            });
        } catch (Throwable tt) {
            Log.e("SensorManagerHelper", "InstallEasyShowLog, Throwable: " + tt.toString());
        }

    }

    /**
     * Minimum milliseconds between processed samples; events arriving sooner are dropped before
     * any state changes.
     */
    private static final int UPDATE_INTERVAL_TIME = 50;
    private static final int SPEED_THRESHOLD = 5000;

    private Context context;
    private SensorManager sensorManager;

    // accelerometer sensor
    private Sensor sensor;
    private OnShakeListener onShakeListener;

    /**
     * Starts at zero, so the first event's interval is roughly the whole epoch time and its speed
     * is near zero, which simply pushes the count toward its floor.
     */
    private long lastUpdateTime;
    private int iShakeCount = 0;
    private long lastShakeUpdateTime;

    private float lastX;
    private float lastY;
    private float lastZ;

    public SensorManagerHelper(Context context) {
        this.context = context;
        start();
    }

    /**
     * start checkout phone shake actively
     */
    public void start() {
        try {
            // gain sensor service
            sensorManager = (SensorManager) context
                    .getSystemService(Context.SENSOR_SERVICE);

            // gain acc sensor, check device if support gravity detection function
            if (sensorManager != null) {
                sensor = sensorManager
                        .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            }

            // monitor the sensor type - acc
            if (sensor != null) {
                // Events arrive at the game rate, and onSensorChanged thins them further to at
                // most one every 50 ms.
                sensorManager.registerListener(this, sensor,
                        SensorManager.SENSOR_DELAY_GAME);
            }
        }
        catch (Throwable tt) {
            Log.e("SensorManagerHelper", "start, Throwable: " + tt.toString());
        }
    }

    /**
     * stop checkout phone shake actively
     */
    public void stop() {
        try {
            // If start found no sensor service, sensorManager is null, and the resulting exception
            // is caught and logged.
            sensorManager.unregisterListener(this);
        }
        catch (Throwable tt) {
            Log.e("SensorManagerHelper", "stop, Throwable: " + tt.toString());
        }
    }

    /**
     * Set shake listener
     */
    public void setOnShakeListener(OnShakeListener listener) {
        onShakeListener = listener;
    }

    /**
     * callback for shake result.
     */
    public interface OnShakeListener {
        void onShake();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // do nothing
    }

    /**
     * On sensor values change, process the sensor event and judge
     * if it should trigger shake movement.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        long currentUpdateTime = System.currentTimeMillis();
        long timeInterval = currentUpdateTime - lastUpdateTime;
        if (timeInterval < UPDATE_INTERVAL_TIME)
            return;

        lastUpdateTime = currentUpdateTime;

        // For the accelerometer, values 0 to 2 are the accelerations along the x, y and z axes.
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];

        float deltaX = x - lastX;
        float deltaY = y - lastY;
        float deltaZ = z - lastZ;

        lastX = x;
        lastY = y;
        lastZ = z;

        // The change in the acceleration vector, scaled by the elapsed time; e.g. a change of (18,
        // 24, 0) over 60 ms gives 30 / 60 * 10000 = 5000, which just reaches the threshold.
        double speed = Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ
                * deltaZ)
                / timeInterval * 10000;

        // record times
        if (speed >= SPEED_THRESHOLD) {
            iShakeCount++;
        }
        if (speed < 500) {
            iShakeCount--;
        }
        if (iShakeCount <= 0) {
            iShakeCount = 0;
        }

        // Fires after a net five fast samples, and no sooner than 500 ms after the previous shake.
        if (iShakeCount >= 5) {
            if (currentUpdateTime - lastShakeUpdateTime >= 500) {
                onShakeListener.onShake();
                iShakeCount = 0;
                lastShakeUpdateTime = currentUpdateTime;
            }
        }

        // For 500 ms after a shake fires, the count is held at zero, so the next shake must be
        // built from samples taken after that window.
        if(currentUpdateTime - lastShakeUpdateTime < 500) {
            iShakeCount = 0;
        }
    }

}
