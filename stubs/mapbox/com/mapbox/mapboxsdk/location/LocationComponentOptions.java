// Stand-in for the Mapbox Maps SDK (com.mapbox.mapboxsdk), written from the app's calls: it draws nothing.
package com.mapbox.mapboxsdk.location;

public class LocationComponentOptions {

    LocationComponentOptions() {
    }

    public Builder toBuilder() {
        return new Builder();
    }

    /**
     * Each setter ignores its argument and build() returns a bare object, unlike Mapbox, which
     * keeps these settings.
     */
    public static class Builder {

        Builder() {
        }

        public Builder accuracyAlpha(float accuracyAlpha) {
            return this;
        }

        public Builder enableStaleState(boolean enableStaleState) {
            return this;
        }

        public Builder backgroundDrawable(int backgroundDrawable) {
            return this;
        }

        public Builder gpsDrawable(int gpsDrawable) {
            return this;
        }

        public Builder foregroundTintColor(int foregroundTintColor) {
            return this;
        }

        public Builder backgroundTintColor(int backgroundTintColor) {
            return this;
        }

        public Builder accuracyColor(int accuracyColor) {
            return this;
        }

        public LocationComponentOptions build() {
            return new LocationComponentOptions();
        }
    }
}
