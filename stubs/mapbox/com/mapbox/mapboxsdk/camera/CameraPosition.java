// Stand-in for the Mapbox Maps SDK (com.mapbox.mapboxsdk), written from the app's calls: it draws nothing.
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.geometry.LatLng;

/** A zoom or tilt below 0 and a null target mean "keep the map's current value" when applied. */
public final class CameraPosition {
    public final LatLng target;
    public final double zoom;
    public final double tilt;

    public CameraPosition(LatLng target, double zoom, double tilt) {
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
    }

    public static final class Builder {
        private LatLng target;
        private double zoom = -1;
        private double tilt = -1;

        public Builder target(LatLng target) {
            this.target = target;
            return this;
        }

        public Builder zoom(double zoom) {
            this.zoom = zoom;
            return this;
        }

        public Builder tilt(double tilt) {
            this.tilt = tilt;
            return this;
        }

        public CameraPosition build() {
            return new CameraPosition(target, zoom, tilt);
        }
    }
}
