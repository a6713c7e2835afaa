// Stand-in for the Mapbox Maps SDK (com.mapbox.mapboxsdk), written from the app's calls: it draws nothing.
package com.mapbox.mapboxsdk.plugins.markerview;

import android.graphics.PointF;
import android.view.View;

import com.mapbox.mapboxsdk.geometry.LatLng;

/** A view pinned to a map position; without a listener it is centred on the position. */
public class MarkerView {
    final View view;
    LatLng latLng;
    OnPositionUpdateListener onPositionUpdateListener;
    MarkerViewManager manager;

    public MarkerView(LatLng latLng, View view) {
        this.latLng = latLng;
        this.view = view;
    }

    public void setLatLng(LatLng latLng) {
        this.latLng = latLng;
        if (manager != null) {
            manager.place(this);
        }
    }

    public void setOnPositionUpdateListener(OnPositionUpdateListener listener) {
        this.onPositionUpdateListener = listener;
    }

    public interface OnPositionUpdateListener {
        PointF onUpdate(PointF pointF);
    }
}
