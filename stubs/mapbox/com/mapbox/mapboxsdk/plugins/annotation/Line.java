// Stand-in for the Mapbox Maps SDK (com.mapbox.mapboxsdk), written from the app's calls: it draws nothing.
package com.mapbox.mapboxsdk.plugins.annotation;

import com.google.gson.JsonObject;
import com.mapbox.geojson.Geometry;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Data is always null; the plugin's LineOptions.withData can give a Line data.
 */
public class Line extends Annotation {
    private final List<LatLng> latLngs;

    Line(long id, List<LatLng> latLngs, JsonObject props) {
        super(id, props, null);
        this.latLngs = latLngs;
    }

    @Override
    Geometry getGeometry() {
        List<Point> points = new ArrayList<>();
        for (LatLng l : latLngs) {
            points.add(Point.fromLngLat(l.getLongitude(), l.getLatitude()));
        }
        return LineString.fromLngLats(points);
    }
}
