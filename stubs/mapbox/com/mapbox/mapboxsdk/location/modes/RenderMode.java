// Stand-in for the Mapbox Maps SDK (com.mapbox.mapboxsdk), written from the app's calls: it draws nothing.
package com.mapbox.mapboxsdk.location.modes;

/** How the device location is shown (Mapbox's values). */
public final class RenderMode {
    public static final int GPS = 8;

    private RenderMode() {
    }
}
