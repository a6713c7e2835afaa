// Stand-in for the Mapbox Maps SDK (com.mapbox.mapboxsdk), written from the app's calls: it draws nothing.
package com.mapbox.mapboxsdk.style.sources;

import android.graphics.PointF;

import com.google.gson.JsonObject;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.Projection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GeoJsonSource extends Source {
    private final GeoJsonOptions options;
    private List<Feature> features = Collections.emptyList();

    public GeoJsonSource(String id, GeoJsonOptions options) {
        super(id);
        this.options = options;
    }

    public void setGeoJson(FeatureCollection collection) {
        features = collection.features() != null ? new ArrayList<>(collection.features()) : Collections.emptyList();
    }

    /**
     * The features as drawn at the given zoom. With clustering on and the zoom at most the
     * cluster max zoom, points whose screen positions lie within the cluster radius (density
     * independent pixels) of a cluster's first point merge into one point at their mean position,
     * carrying cluster, cluster_id, point_count and point_count_abbreviated.
     */
    public List<Feature> getRenderedFeatures(Projection projection, double zoom, float density) {
        if (options == null || !options.cluster || zoom > options.clusterMaxZoom) {
            return features;
        }
        List<Feature> drawn = new ArrayList<>();
        List<Feature> points = new ArrayList<>();
        List<PointF> screen = new ArrayList<>();
        for (Feature f : features) {
            if (f.geometry() instanceof Point) {
                Point p = (Point) f.geometry();
                points.add(f);
                screen.add(projection.toScreenLocation(new LatLng(p.latitude(), p.longitude())));
            } else {
                drawn.add(f);
            }
        }
        float radius = options.clusterRadius * density;
        boolean[] taken = new boolean[points.size()];
        int clusterId = 0;
        for (int i = 0; i < points.size(); i++) {
            if (taken[i]) {
                continue;
            }
            taken[i] = true;
            PointF first = screen.get(i);
            int count = 1;
            float sumX = first.x;
            float sumY = first.y;
            for (int j = i + 1; j < points.size(); j++) {
                PointF other = screen.get(j);
                if (!taken[j] && Math.hypot(other.x - first.x, other.y - first.y) <= radius) {
                    taken[j] = true;
                    count++;
                    sumX += other.x;
                    sumY += other.y;
                }
            }
            if (count == 1) {
                drawn.add(points.get(i));
            } else {
                LatLng centre = projection.fromScreenLocation(new PointF(sumX / count, sumY / count));
                JsonObject props = new JsonObject();
                props.addProperty("cluster", true);
                props.addProperty("cluster_id", clusterId++);
                props.addProperty("point_count", count);
                props.addProperty("point_count_abbreviated", count >= 1000 ? (count / 1000) + "k" : String.valueOf(count));
                drawn.add(Feature.fromGeometry(Point.fromLngLat(centre.getLongitude(), centre.getLatitude()), props));
            }
        }
        return drawn;
    }
}
