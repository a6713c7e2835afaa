// Stand-in for the Mapbox Maps SDK (com.mapbox.mapboxsdk), written from the app's calls: it draws nothing.
package com.mapbox.mapboxsdk.location;

import android.content.Context;

import com.mapbox.mapboxsdk.maps.Style;

public class LocationComponentActivationOptions {
    final Context context;
    final boolean useDefaultLocationEngine;

    private LocationComponentActivationOptions(Builder b) {
        context = b.context;
        useDefaultLocationEngine = b.useDefaultLocationEngine;
    }

    public static Builder builder(Context context, Style style) {
        return new Builder(context, style);
    }

    public static class Builder {
        private final Context context;
        private boolean useDefaultLocationEngine = true;

        /**
         * The style is dropped here; the Mapbox builder keeps it, and its build throws when the
         * style is not fully loaded.
         */
        Builder(Context context, Style style) {
            this.context = context;
        }

        public Builder useDefaultLocationEngine(boolean useDefault) {
            this.useDefaultLocationEngine = useDefault;
            return this;
        }

        public LocationComponentActivationOptions build() {
            return new LocationComponentActivationOptions(this);
        }
    }
}
