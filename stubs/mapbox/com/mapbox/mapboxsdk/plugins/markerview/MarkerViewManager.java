// Stand-in for the Mapbox Maps SDK (com.mapbox.mapboxsdk), written from the app's calls: it draws nothing.
package com.mapbox.mapboxsdk.plugins.markerview;

import android.graphics.PointF;
import android.view.ViewGroup;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import java.util.ArrayList;
import java.util.List;

/** Lays marker views over the map at their projected positions, again at every camera change. */
public class MarkerViewManager {
    private final MapView mapView;
    private final MapboxMap mapboxMap;
    private final List<MarkerView> markers = new ArrayList<>();
    private final MapboxMap.OnCameraMoveListener cameraListener = this::placeAll;

    public MarkerViewManager(MapView mapView, MapboxMap mapboxMap) {
        this.mapView = mapView;
        this.mapboxMap = mapboxMap;
        mapboxMap.addOnCameraMoveListener(cameraListener);
    }

    /**
     * Does not check for a marker already held, so adding one twice lists it twice and places it
     * twice per camera move; the plugin's addMarker returns early in that case.
     */
    public void addMarker(MarkerView markerView) {
        if (markerView.view.getParent() != null) {
            ((ViewGroup) markerView.view.getParent()).removeView(markerView.view);
        }
        mapView.addView(markerView.view);
        markers.add(markerView);
        markerView.manager = this;
        place(markerView);
    }

    public void removeMarker(MarkerView markerView) {
        mapView.removeView(markerView.view);
        markers.remove(markerView);
        markerView.manager = null;
    }

    public void onDestroy() {
        for (MarkerView m : new ArrayList<>(markers)) {
            removeMarker(m);
        }
        mapboxMap.removeOnCameraMoveListener(cameraListener);
    }

    void place(MarkerView markerView) {
        PointF point = mapboxMap.getProjection().toScreenLocation(markerView.latLng);
        if (markerView.onPositionUpdateListener != null) {
            point = markerView.onPositionUpdateListener.onUpdate(point);
        } else {
            point.offset(-markerView.view.getWidth() / 2f, -markerView.view.getHeight() / 2f);
        }
        markerView.view.setX(point.x);
        markerView.view.setY(point.y);
    }

    private void placeAll() {
        for (MarkerView m : new ArrayList<>(markers)) {
            place(m);
        }
    }
}
