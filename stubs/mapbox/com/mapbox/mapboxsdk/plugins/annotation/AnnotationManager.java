// Stand-in for the Mapbox Maps SDK (com.mapbox.mapboxsdk), written from the app's calls: it draws nothing.
package com.mapbox.mapboxsdk.plugins.annotation;

import android.util.LongSparseArray;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonOptions;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps annotations by id and draws them as the features of its own GeoJSON source, shown by its
 * own layer; both are added to the style when the manager is built, and to each style the map
 * loads later, so the annotations outlive a style change.
 */
public abstract class AnnotationManager<T extends Annotation> {
    private static int managerCount = 0;

    protected final Layer layer;
    private final GeoJsonSource source;
    private final String belowLayerId;
    private Style style;
    private final LongSparseArray<T> annotations = new LongSparseArray<>();
    private long nextId = 0;

    AnnotationManager(MapView mapView, MapboxMap mapboxMap, Style style, String type, String belowLayerId, GeoJsonOptions geoJsonOptions) {
        int n = managerCount++;
        source = new GeoJsonSource("mapbox-android-" + type + "-source-" + n, geoJsonOptions);
        layer = createLayer("mapbox-android-" + type + "-layer-" + n, source.getId());
        this.belowLayerId = belowLayerId;
        addTo(style);
        mapView.addOnDidFinishLoadingStyleListener(() -> {
            if (mapboxMap.getStyle() != this.style) {
                addTo(mapboxMap.getStyle());
            }
        });
    }

    private void addTo(Style style) {
        this.style = style;
        style.addSource(source);
        if (belowLayerId != null) {
            style.addLayerBelow(layer, belowLayerId);
        } else {
            style.addLayer(layer);
        }
    }

    abstract Layer createLayer(String layerId, String sourceId);

    long nextId() {
        return nextId++;
    }

    T add(T annotation) {
        annotations.put(annotation.getId(), annotation);
        updateSource();
        return annotation;
    }

    public LongSparseArray<T> getAnnotations() {
        return annotations;
    }

    public void deleteAll() {
        annotations.clear();
        updateSource();
    }

    private void updateSource() {
        List<Feature> features = new ArrayList<>();
        for (int i = 0; i < annotations.size(); i++) {
            features.add(annotations.valueAt(i).toFeature());
        }
        source.setGeoJson(FeatureCollection.fromFeatures(features));
    }
}
