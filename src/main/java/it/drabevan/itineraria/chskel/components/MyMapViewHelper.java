/*
 * Gives the user's location marker on the map three theme colours, read from the static resource
 * ids below. The map options pass through unchanged. Both constructors only forward to the library
 * helper, and the second one adds a mini-map click handler. The ids are resolved only when the
 * location component is set up, so they must hold valid colour resources by then.
 */
package it.drabevan.itineraria.chskel.components;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.mapbox.mapboxsdk.location.LocationComponentOptions;
import com.mapbox.mapboxsdk.maps.MapboxMapOptions;

import it.drabevan.android.midalib.mapbox.MapViewHelper;

/**
 * The app's map helper: the user's location drawn in the theme's colours.
 */
public class MyMapViewHelper extends MapViewHelper {

    /** Colour resources for the user's location (dot, its border, accuracy circle); set by App.initTheme. */
    public static int userColorR;
    public static int userBgColorR;
    public static int userAccColorR;

    public MyMapViewHelper(Context ctx, Bundle bundle, @NonNull View container, String style, OnMapCallback callback, boolean clusterSymbols) {
        super(ctx, bundle, container, style, callback, clusterSymbols);
    }

    public MyMapViewHelper(Context ctx, Bundle bundle, @NonNull View container, String style, OnMapCallback callback, OnMiniMapClick miniMapClick, boolean clusterSymbols) {
        super(ctx, bundle, container, style, callback, miniMapClick, clusterSymbols);
    }

    /**
     * Both the main map and the mini-map keep the options they were given, with nothing added.
     */
    @Override
    protected MapboxMapOptions customInitOpts(Context ctx, boolean isMiniMap, MapboxMapOptions opts) {
        return opts;
    }

    /**
     * Keeps whatever the parent builder sets and then overrides only the dot, border and accuracy
     * colours. ContextCompat.getColor throws Resources.NotFoundException for an id that is not a
     * colour resource.
     */
    @Override
    protected LocationComponentOptions.Builder initLocationComponentOptions(Context ctx, LocationComponentOptions.Builder builder) {
        return super.initLocationComponentOptions(ctx, builder)
                .foregroundTintColor(ContextCompat.getColor(ctx, userColorR))
                .backgroundTintColor(ContextCompat.getColor(ctx, userBgColorR))
                .accuracyColor(ContextCompat.getColor(ctx, userAccColorR));
    }
}
