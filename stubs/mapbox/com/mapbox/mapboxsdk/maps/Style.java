// Stand-in for the Mapbox Maps SDK (com.mapbox.mapboxsdk), written from the app's calls: it draws nothing.
package com.mapbox.mapboxsdk.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.sources.Source;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The loaded style: its images by name, its sources and its layers (bottom to top). */
public class Style {
    private final Map<String, Bitmap> images = new HashMap<>();
    private final List<Source> sources = new ArrayList<>();
    private final List<Layer> layers = new ArrayList<>();

    /**
     * The uri is ignored, so the style starts with no images, sources or layers, unlike Mapbox,
     * whose style holds those the uri defines.
     */
    Style(String uri) {
    }

    public void addImage(String name, Bitmap image) {
        images.put(name, image);
    }

    public void addImage(String name, Drawable drawable) {
        int w = Math.max(drawable.getIntrinsicWidth(), 1);
        int h = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        addImage(name, bitmap);
    }

    public Bitmap getImage(String name) {
        return images.get(name);
    }

    public void addSource(Source source) {
        if (getSource(source.getId()) != null) {
            // Mapbox throws CannotAddSourceException for a duplicate source id, while this stub
            // throws IllegalStateException.
            throw new IllegalStateException("Source " + source.getId() + " already exists");
        }
        sources.add(source);
    }

    public Source getSource(String id) {
        for (Source s : sources) {
            if (s.getId().equals(id)) {
                return s;
            }
        }
        return null;
    }

    public List<Source> getSources() {
        return new ArrayList<>(sources);
    }

    public void addLayer(Layer layer) {
        if (getLayer(layer.getId()) != null) {
            throw new IllegalStateException("Layer " + layer.getId() + " already exists");
        }
        layers.add(layer);
    }

    public void addLayerBelow(Layer layer, String below) {
        Layer other = getLayer(below);
        if (other == null) {
            addLayer(layer);
        } else {
            layers.add(layers.indexOf(other), layer);
        }
    }

    public Layer getLayer(String id) {
        for (Layer l : layers) {
            if (l.getId().equals(id)) {
                return l;
            }
        }
        return null;
    }

    public List<Layer> getLayers() {
        return new ArrayList<>(layers);
    }

    public interface OnStyleLoaded {
        void onStyleLoaded(Style style);
    }
}
