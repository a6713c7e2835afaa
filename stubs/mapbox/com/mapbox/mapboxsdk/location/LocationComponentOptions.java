// Stand-in for the Mapbox Maps SDK (com.mapbox.mapboxsdk), written from the app's calls: it draws nothing.
package com.mapbox.mapboxsdk.location;

public class LocationComponentOptions {
    private final float accuracyAlpha;
    private final boolean enableStaleState;
    private final int backgroundDrawable;
    private final int gpsDrawable;
    private final Integer foregroundTintColor;
    private final Integer backgroundTintColor;
    private final int accuracyColor;

    LocationComponentOptions(Builder b) {
        accuracyAlpha = b.accuracyAlpha;
        enableStaleState = b.enableStaleState;
        backgroundDrawable = b.backgroundDrawable;
        gpsDrawable = b.gpsDrawable;
        foregroundTintColor = b.foregroundTintColor;
        backgroundTintColor = b.backgroundTintColor;
        accuracyColor = b.accuracyColor;
    }

    public float accuracyAlpha() {
        return accuracyAlpha;
    }

    public boolean enableStaleState() {
        return enableStaleState;
    }

    public int backgroundDrawable() {
        return backgroundDrawable;
    }

    public int gpsDrawable() {
        return gpsDrawable;
    }

    public Integer foregroundTintColor() {
        return foregroundTintColor;
    }

    public Integer backgroundTintColor() {
        return backgroundTintColor;
    }

    public int accuracyColor() {
        return accuracyColor;
    }

    public Builder toBuilder() {
        Builder b = new Builder();
        b.accuracyAlpha = accuracyAlpha;
        b.enableStaleState = enableStaleState;
        b.backgroundDrawable = backgroundDrawable;
        b.gpsDrawable = gpsDrawable;
        b.foregroundTintColor = foregroundTintColor;
        b.backgroundTintColor = backgroundTintColor;
        b.accuracyColor = accuracyColor;
        return b;
    }

    public static class Builder {
        private float accuracyAlpha = 0.15f;
        private boolean enableStaleState = true;
        private int backgroundDrawable;
        private int gpsDrawable;
        private Integer foregroundTintColor;
        private Integer backgroundTintColor;
        private int accuracyColor = 0xff4a90e2;

        Builder() {
        }

        public Builder accuracyAlpha(float accuracyAlpha) {
            this.accuracyAlpha = accuracyAlpha;
            return this;
        }

        public Builder enableStaleState(boolean enableStaleState) {
            this.enableStaleState = enableStaleState;
            return this;
        }

        public Builder backgroundDrawable(int backgroundDrawable) {
            this.backgroundDrawable = backgroundDrawable;
            return this;
        }

        public Builder gpsDrawable(int gpsDrawable) {
            this.gpsDrawable = gpsDrawable;
            return this;
        }

        public Builder foregroundTintColor(int foregroundTintColor) {
            this.foregroundTintColor = foregroundTintColor;
            return this;
        }

        public Builder backgroundTintColor(int backgroundTintColor) {
            this.backgroundTintColor = backgroundTintColor;
            return this;
        }

        public Builder accuracyColor(int accuracyColor) {
            this.accuracyColor = accuracyColor;
            return this;
        }

        public LocationComponentOptions build() {
            return new LocationComponentOptions(this);
        }
    }
}
