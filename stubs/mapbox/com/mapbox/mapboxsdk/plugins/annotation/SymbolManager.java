// Stand-in for the Mapbox Maps SDK (com.mapbox.mapboxsdk), written from the app's calls: it draws nothing.
package com.mapbox.mapboxsdk.plugins.annotation;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonOptions;

/** Symbols on a SymbolLayer; its source clusters them when the GeoJsonOptions ask. */
public class SymbolManager extends AnnotationManager<Symbol> {

    public SymbolManager(MapView mapView, MapboxMap mapboxMap, Style style, String belowLayerId, GeoJsonOptions geoJsonOptions) {
        super(mapView, mapboxMap, style, "symbol", belowLayerId, geoJsonOptions);
    }

    @Override
    Layer createLayer(String layerId, String sourceId) {
        return new SymbolLayer(layerId, sourceId);
    }

    public void setIconAllowOverlap(Boolean value) {
        layer.setProperties(PropertyFactory.iconAllowOverlap(value));
    }

    public Symbol create(SymbolOptions options) {
        return add(options.build(nextId()));
    }
}
