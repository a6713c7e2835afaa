// Stand-in for the Mapbox Maps SDK (com.mapbox.mapboxsdk), written from the app's calls: it draws nothing.
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.util.AttributeSet;

import com.mapbox.mapboxsdk.camera.CameraPosition;

public class MapboxMapOptions {
    private CameraPosition camera;

    public static MapboxMapOptions createFromAttributes(Context context, AttributeSet attrs) {
        return new MapboxMapOptions();
    }

    public MapboxMapOptions camera(CameraPosition cameraPosition) {
        this.camera = cameraPosition;
        return this;
    }

    public CameraPosition getCamera() {
        return camera;
    }

    /**
     * Every option except camera is ignored here, while Mapbox applies them to the compass,
     * gestures, attribution, logo and texture rendering.
     */
    public MapboxMapOptions textureMode(boolean textureMode) {
        return this;
    }

    public MapboxMapOptions compassEnabled(boolean enabled) {
        return this;
    }

    public MapboxMapOptions tiltGesturesEnabled(boolean enabled) {
        return this;
    }

    public MapboxMapOptions rotateGesturesEnabled(boolean enabled) {
        return this;
    }

    public MapboxMapOptions attributionEnabled(boolean enabled) {
        return this;
    }

    public MapboxMapOptions attributionMargins(int[] margins) {
        return this;
    }

    public MapboxMapOptions attributionGravity(int gravity) {
        return this;
    }

    public MapboxMapOptions logoEnabled(boolean enabled) {
        return this;
    }
}
