/*
 * start registers for accelerometer readings at game rate, or reports an error instead when the
 * device has no accelerometer; release unregisters. Each reading above the threshold is a jolt. A
 * second jolt within the window of the first reports "detected" through onShake, which subclasses
 * can override.
 */
package com.obleno.sdk.interactiveAds.detection.detectors.shake;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.obleno.sdk.csapi.adinfo.vo.interactive.InteractiveEvent;
import com.obleno.sdk.interactiveAds.detection.base.InteractiveAdEvent;
import com.obleno.sdk.interactiveAds.detection.detectors.grservice.GrServicePairedDetector;

/**
 * Detects a shake with the accelerometer: two jolts above 2.7 g within a second.
 */
public class ShakeDetector extends InteractiveAdEvent implements SensorEventListener, GrServicePairedDetector {
    private static final float THRESHOLD_G = 2.7f;
    private static final long WINDOW_MS = 1000L;
    private SensorManager sensorManager;
    private long lastJolt;

    public ShakeDetector(Context context, InteractiveEvent event) {
        super(context, event);
    }

    @Override
    public void start() {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensorManager != null ? sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) : null;
        if (accelerometer == null) {
            if (listener != null) {
                listener.onDetectorError(this, new Error("No accelerometer"));
            }
            return;
        }
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    protected void release() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
            sensorManager = null;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // Dividing by standard gravity gives values in g. The magnitude includes gravity itself,
        // so a device at rest reads about 1 g.
        float x = sensorEvent.values[0] / SensorManager.GRAVITY_EARTH;
        float y = sensorEvent.values[1] / SensorManager.GRAVITY_EARTH;
        float z = sensorEvent.values[2] / SensorManager.GRAVITY_EARTH;
        // Example: a reading of (20, 15, 10) m/s² has a magnitude of about 26.9, which is 2.75 g,
        // so it counts as a jolt.
        if (Math.sqrt(x * x + y * y + z * z) < THRESHOLD_G) {
            return;
        }
        long now = System.currentTimeMillis();
        // Jolts at 1000 and 1800 ms are 800 ms apart and make a shake. Jolts at 1000 and 2500 ms
        // do not, and the second becomes the new first jolt. Resetting to 0 makes the next shake
        // need two fresh jolts.
        if (now - lastJolt <= WINDOW_MS) {
            lastJolt = 0;
            onShake();
        } else {
            lastJolt = now;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    protected void onShake() {
        if (listener != null) {
            listener.onDetected(this, "detected");
        }
    }
}
