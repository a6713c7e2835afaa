// Stand-in for the Mapbox Maps SDK (com.mapbox.mapboxsdk), written from the app's calls: it draws nothing.
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain FrameLayout holding one MapboxMap. Children (info windows, scale bar) are laid over
 * it; a tap that no child takes is a map click at the tapped point.
 */
public class MapView extends FrameLayout {
    private static final String STATE_LATITUDE = "mapbox_camera_latitude";
    private static final String STATE_LONGITUDE = "mapbox_camera_longitude";
    private static final String STATE_ZOOM = "mapbox_camera_zoom";
    private static final String STATE_TILT = "mapbox_camera_tilt";

    private final MapboxMap map;
    private final List<OnDidFinishLoadingStyleListener> styleListeners = new ArrayList<>();
    private boolean destroyed;
    private float downX;
    private float downY;
    private boolean tapping;

    public MapView(Context context, MapboxMapOptions options) {
        super(context);
        map = new MapboxMap(this, options != null ? options : MapboxMapOptions.createFromAttributes(context, null));
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!destroyed) {
                callback.onMapReady(map);
            }
        });
    }

    public void addOnDidFinishLoadingStyleListener(OnDidFinishLoadingStyleListener listener) {
        styleListeners.add(listener);
    }

    void didFinishLoadingStyle() {
        for (OnDidFinishLoadingStyleListener listener : new ArrayList<>(styleListeners)) {
            listener.onDidFinishLoadingStyle();
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_ZOOM)) {
            map.setCameraPosition(new CameraPosition(
                    new LatLng(savedInstanceState.getDouble(STATE_LATITUDE), savedInstanceState.getDouble(STATE_LONGITUDE)),
                    savedInstanceState.getDouble(STATE_ZOOM), savedInstanceState.getDouble(STATE_TILT)));
        }
    }

    public void onStart() {
        map.getLocationComponent().onStart();
    }

    /**
     * This is empty in this stub, while Mapbox's MapView resumes its renderer here.
     */
    public void onResume() {
    }

    /**
     * This is empty in this stub, while Mapbox's MapView pauses its renderer here.
     */
    public void onPause() {
    }

    public void onStop() {
        map.getLocationComponent().onStop();
    }

    public void onLowMemory() {
    }

    public void onDestroy() {
        destroyed = true;
        map.getLocationComponent().onDestroy();
    }

    public void onSaveInstanceState(Bundle outState) {
        CameraPosition camera = map.getCameraPosition();
        outState.putDouble(STATE_LATITUDE, camera.target.getLatitude());
        outState.putDouble(STATE_LONGITUDE, camera.target.getLongitude());
        outState.putDouble(STATE_ZOOM, camera.zoom);
        outState.putDouble(STATE_TILT, camera.tilt);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        map.onSizeChanged();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only taps are handled: a drag, pinch or twist never moves the camera here, unlike
        // Mapbox's gesture handling, which pans, zooms, rotates and tilts the map.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                tapping = true;
                return true;
            case MotionEvent.ACTION_MOVE:
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (Math.hypot(event.getX() - downX, event.getY() - downY) > slop) {
                    tapping = false;
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (tapping && !destroyed) {
                    tapping = false;
                    map.onMapClick(map.getProjection().fromScreenLocation(new PointF(event.getX(), event.getY())));
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                tapping = false;
                return true;
        }
        return super.onTouchEvent(event);
    }

    public interface OnDidFinishLoadingStyleListener {
        void onDidFinishLoadingStyle();
    }
}
