// Stand-in for the Mapbox Maps SDK (com.mapbox.mapboxsdk), written from the app's calls: it draws nothing.
package com.mapbox.mapboxsdk.location.modes;

/** How the camera follows the device location (Mapbox's values). */
public final class CameraMode {
    public static final int NONE = 8;
    public static final int TRACKING = 24;
    public static final int TRACKING_COMPASS = 32;
    public static final int TRACKING_GPS = 34;
    public static final int TRACKING_GPS_NORTH = 36;

    private CameraMode() {
    }
}
