// Stand-in for the Mapbox Maps SDK (com.mapbox.mapboxsdk), written from the app's calls: it draws nothing.
package com.mapbox.mapboxsdk.plugins.annotation;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;

public class LineManager extends AnnotationManager<Line> {

    public LineManager(MapView mapView, MapboxMap mapboxMap, Style style) {
        super(mapView, mapboxMap, style, "line", null, null);
    }

    @Override
    Layer createLayer(String layerId, String sourceId) {
        return new LineLayer(layerId, sourceId);
    }

    public Line create(LineOptions options) {
        return add(options.build(nextId()));
    }
}
