// Stand-in for the Mapbox Maps SDK (com.mapbox.mapboxsdk), written from the app's calls: it draws nothing.
package com.mapbox.mapboxsdk.plugins.annotation;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mapbox.geojson.Geometry;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.geometry.LatLng;

/** A point annotation. A property never set is JSON null: reading it as a string throws UnsupportedOperationException. */
public class Symbol extends Annotation {
    private final LatLng latLng;

    Symbol(long id, LatLng latLng, JsonObject props, JsonElement data) {
        super(id, props, data);
        this.latLng = latLng;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public String getIconImage() {
        return jsonObject.get("icon-image").getAsString();
    }

    public String getIconAnchor() {
        return jsonObject.get("icon-anchor").getAsString();
    }

    @Override
    Geometry getGeometry() {
        return Point.fromLngLat(latLng.getLongitude(), latLng.getLatitude());
    }
}
