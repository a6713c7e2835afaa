// Stand-in for the Mapbox Maps SDK (com.mapbox.mapboxsdk), written from the app's calls: it draws nothing.
package com.mapbox.mapboxsdk.plugins.annotation;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Geometry;

/** An annotation: its id in its manager, its properties (as drawn) and the caller's data. */
public abstract class Annotation {
    protected final long id;
    protected final JsonObject jsonObject;
    private final JsonElement data;

    Annotation(long id, JsonObject jsonObject, JsonElement data) {
        this.id = id;
        this.jsonObject = jsonObject;
        this.data = data;
        jsonObject.addProperty("id", id);
    }

    public long getId() {
        return id;
    }

    public JsonElement getData() {
        return data;
    }

    abstract Geometry getGeometry();

    Feature toFeature() {
        return Feature.fromGeometry(getGeometry(), jsonObject.deepCopy());
    }
}
