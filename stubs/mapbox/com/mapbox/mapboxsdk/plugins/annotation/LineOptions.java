// Stand-in for the Mapbox Maps SDK (com.mapbox.mapboxsdk), written from the app's calls: it draws nothing.
package com.mapbox.mapboxsdk.plugins.annotation;

import com.google.gson.JsonObject;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Takes only points, colour and width; the plugin's LineOptions also sets opacity, blur, offset,
 * pattern and data.
 */
public class LineOptions {
    private List<LatLng> latLngs;
    private String lineColor;
    private Float lineWidth;

    public LineOptions withLatLngs(List<LatLng> latLngs) {
        this.latLngs = new ArrayList<>(latLngs);
        return this;
    }

    public LineOptions withLineColor(String lineColor) {
        this.lineColor = lineColor;
        return this;
    }

    public LineOptions withLineWidth(Float lineWidth) {
        this.lineWidth = lineWidth;
        return this;
    }

    Line build(long id) {
        if (latLngs == null) {
            throw new RuntimeException("geometry field is required");
        }
        JsonObject props = new JsonObject();
        props.addProperty("line-color", lineColor);
        props.addProperty("line-width", lineWidth);
        return new Line(id, latLngs, props);
    }
}
