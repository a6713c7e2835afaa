/*
 * Small replacement of the AR library com.appunta.android (not served by any registry),
 * written from the app's calls.
 */
package com.appunta.android.orientation;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.WindowManager;

/**
 * Turns the device's rotation-vector sensor into Orientation updates for the listener.
 */
public class OrientationManager implements SensorEventListener {

    public enum AxisMode {
        /** the back camera's axis gives azimuth and pitch */
        MODE_AR(SensorManager.AXIS_X, SensorManager.AXIS_Z);

        private final int axisX;
        private final int axisY;

        AxisMode(int axisX, int axisY) {
            this.axisX = axisX;
            this.axisY = axisY;
        }
    }

    public interface OnOrientationChangedListener {
        void onOrientationChanged(Orientation orientation);
    }

    private final SensorManager sensorManager;
    private final AxisMode axisMode;
    private final OnOrientationChangedListener listener;

    private final float[] rotation = new float[9];
    private final float[] remapped = new float[9];
    private final float[] angles = new float[3];

    public OrientationManager(Context context, AxisMode axisMode, OnOrientationChangedListener listener) {
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.axisMode = axisMode;
        this.listener = listener;
    }

    public void startSensor() {
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
        }
    }

    public void stopSensor() {
        sensorManager.unregisterListener(this);
    }

    /**
     * The display rotation, one of Surface.ROTATION_0/90/180/270.
     */
    public static int getPhoneRotation(Context context) {
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        SensorManager.getRotationMatrixFromVector(rotation, event.values);
        SensorManager.remapCoordinateSystem(rotation, axisMode.axisX, axisMode.axisY, remapped);
        SensorManager.getOrientation(remapped, angles);
        listener.onOrientationChanged(new Orientation((float) Math.toDegrees(angles[0]),
                (float) Math.toDegrees(angles[1]), (float) Math.toDegrees(angles[2])));
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
