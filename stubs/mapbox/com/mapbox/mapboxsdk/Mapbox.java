// Stand-in for the Mapbox Maps SDK (com.mapbox.mapboxsdk), written from the app's calls: it draws nothing.
package com.mapbox.mapboxsdk;

import android.content.Context;

public final class Mapbox {

    private Mapbox() {
    }

    public static synchronized Mapbox getInstance(Context context, String accessToken) {
        return new Mapbox();
    }
}
