// Stand-in for the Mapbox Maps SDK (com.mapbox.mapboxsdk), written from the app's calls: it draws nothing.
package com.mapbox.mapboxsdk.location;

import android.location.Location;
import android.os.Looper;

import com.mapbox.android.core.location.LocationEngine;
import com.mapbox.android.core.location.LocationEngineCallback;
import com.mapbox.android.core.location.LocationEngineProvider;
import com.mapbox.android.core.location.LocationEngineRequest;
import com.mapbox.android.core.location.LocationEngineResult;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.location.modes.CameraMode;
import com.mapbox.mapboxsdk.maps.MapboxMap;

/**
 * The device location on the map. Once activated, enabled and started (MapView.onStart) it
 * takes updates from its location engine on the main looper; in a tracking camera mode each fix
 * moves the camera onto it.
 */
public final class LocationComponent {
    private final MapboxMap map;
    private LocationEngine locationEngine;
    private LocationEngineRequest request = new LocationEngineRequest.Builder(1000)
            .setPriority(LocationEngineRequest.PRIORITY_HIGH_ACCURACY)
            .setFastestInterval(1000)
            .build();
    private LocationComponentOptions options = new LocationComponentOptions.Builder().build();
    private int cameraMode = CameraMode.NONE;
    private boolean activated;
    private boolean enabled;
    private boolean started;
    private boolean listening;
    private Location lastLocation;

    private final LocationEngineCallback<LocationEngineResult> updates = new LocationEngineCallback<LocationEngineResult>() {
        @Override
        public void onSuccess(LocationEngineResult result) {
            if (result.getLastLocation() != null) {
                onLocation(result.getLastLocation());
            }
        }

        @Override
        public void onFailure(Exception exception) {
        }
    };

    public LocationComponent(MapboxMap map) {
        this.map = map;
    }

    public void activateLocationComponent(LocationComponentActivationOptions activationOptions) {
        if (activationOptions.useDefaultLocationEngine) {
            setLocationEngine(LocationEngineProvider.getBestLocationEngine(activationOptions.context));
        }
        activated = true;
    }

    public LocationComponentOptions getLocationComponentOptions() {
        return options;
    }

    public void applyStyle(LocationComponentOptions options) {
        this.options = options;
    }

    public void setCameraMode(int cameraMode) {
        this.cameraMode = cameraMode;
        if (lastLocation != null) {
            follow(lastLocation);
        }
    }

    /**
     * Ignored, since nothing is drawn; in Mapbox the render mode chooses how the location puck is
     * shown.
     */
    public void setRenderMode(int renderMode) {
    }

    public void setLocationComponentEnabled(boolean enabled) {
        checkActivated();
        this.enabled = enabled;
        updateListening();
    }

    private void setLocationEngine(LocationEngine engine) {
        stopListening();
        this.locationEngine = engine;
        updateListening();
    }

    public boolean isLocationComponentActivated() {
        return activated;
    }

    public LocationEngine getLocationEngine() {
        checkActivated();
        return locationEngine;
    }

    public void setLocationEngineRequest(LocationEngineRequest request) {
        this.request = request;
        stopListening();
        updateListening();
    }

    /** The engine's last fix, or else the last one this component received (may be null). */
    public Location getLastKnownLocation() {
        // The Mapbox method throws when the component is not activated and returns only the last
        // fix the component received; this one also asks the engine, whose answer lands in
        // lastLocation only when its callback runs, so an asynchronous engine's fix is returned
        // only on a later call.
        if (locationEngine != null) {
            try {
                locationEngine.getLastLocation(new LocationEngineCallback<LocationEngineResult>() {
                    @Override
                    public void onSuccess(LocationEngineResult result) {
                        if (result.getLastLocation() != null) {
                            lastLocation = result.getLastLocation();
                        }
                    }

                    @Override
                    public void onFailure(Exception exception) {
                    }
                });
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
        return lastLocation;
    }

    public void onStart() {
        started = true;
        updateListening();
    }

    public void onStop() {
        started = false;
        stopListening();
    }

    public void onDestroy() {
        onStop();
    }

    private void checkActivated() {
        if (!activated) {
            // Mapbox throws LocationComponentNotInitializedException here rather than
            // IllegalStateException.
            throw new IllegalStateException("The LocationComponent has to be activated first");
        }
    }

    private void onLocation(Location location) {
        lastLocation = location;
        follow(location);
    }

    private void follow(Location location) {
        if (cameraMode == CameraMode.TRACKING || cameraMode == CameraMode.TRACKING_COMPASS
                || cameraMode == CameraMode.TRACKING_GPS || cameraMode == CameraMode.TRACKING_GPS_NORTH) {
            // Only the target moves; Mapbox's tracking modes also set the bearing, from the
            // compass or GPS course, or to north for TRACKING_GPS_NORTH.
            map.moveCamera(CameraUpdateFactory.newCameraPosition(
                    new CameraPosition.Builder().target(new LatLng(location)).build()));
        }
    }

    private void updateListening() {
        if (!listening && enabled && started && locationEngine != null) {
            try {
                locationEngine.requestLocationUpdates(request, updates, Looper.getMainLooper());
                listening = true;
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
    }

    private void stopListening() {
        if (listening) {
            locationEngine.removeLocationUpdates(updates);
            listening = false;
        }
    }
}
