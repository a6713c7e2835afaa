/*
 * Small replacement of the AR library com.appunta.android (not served by any registry),
 * written from the app's calls.
 */
package com.appunta.android.orientation;

/**
 * Angles in degrees as SensorManager.getOrientation gives them: azimuth clockwise from north,
 * pitch negative when the viewing axis points above the horizon, roll around the viewing axis.
 */
public class Orientation {

    private final float azimuth;
    private final float pitch;

    public Orientation(float azimuth, float pitch, float roll) {
        this.azimuth = azimuth;
        this.pitch = pitch;
    }

    public float getAzimuth() {
        return azimuth;
    }

    public float getPitch() {
        return pitch;
    }
}
