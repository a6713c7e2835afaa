// Stand-in for the Mapbox Maps SDK (com.mapbox.mapboxsdk), written from the app's calls: it draws nothing.
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

public final class CameraUpdateFactory {

    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        return map -> cameraPosition;
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, double zoom) {
        return map -> new CameraPosition.Builder().target(latLng).zoom(zoom).build();
    }

    /** Fits the bounds into the map view less the padding (pixels) on each side. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return map -> map.getCameraForLatLngBounds(bounds, new int[]{padding, padding, padding, padding});
    }

    public static CameraUpdate zoomIn() {
        return map -> new CameraPosition.Builder().zoom(map.getCameraPosition().zoom + 1).build();
    }

    public static CameraUpdate zoomOut() {
        return map -> new CameraPosition.Builder().zoom(map.getCameraPosition().zoom - 1).build();
    }
}
