// Stand-in for the Mapbox Maps SDK (com.mapbox.mapboxsdk), written from the app's calls: it draws nothing.
package com.mapbox.mapboxsdk.plugins.annotation;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.mapbox.mapboxsdk.geometry.LatLng;

public class SymbolOptions {
    private LatLng latLng;
    private String iconImage;
    private JsonElement data;

    public SymbolOptions withLatLng(LatLng latLng) {
        this.latLng = latLng;
        return this;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public SymbolOptions withIconImage(String iconImage) {
        this.iconImage = iconImage;
        return this;
    }

    public SymbolOptions withData(JsonElement data) {
        this.data = data;
        return this;
    }

    Symbol build(long id) {
        if (latLng == null) {
            throw new RuntimeException("latLng field is required");
        }
        JsonObject props = new JsonObject();
        props.addProperty("icon-image", iconImage);
        // no anchor is ever set: JSON null, so Symbol.getIconAnchor() throws as in the SDK
        props.add("icon-anchor", JsonNull.INSTANCE);
        return new Symbol(id, latLng, props, data);
    }
}
