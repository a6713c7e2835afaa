package it.drabevan.android.midalib.helpers;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.mapbox.android.core.location.LocationEngineCallback;
import com.mapbox.android.core.location.LocationEngineProvider;
import com.mapbox.android.core.location.LocationEngineResult;

/**
 * The device's last known location from the best location engine available. Without the location
 * permission, or with no fix yet, the location is null.
 */
public class LocationEngineHelpers {

    public interface LocationHelperCallback {
        void onLocation(Location maybeNull);
    }

    /**
     * The callback always runs on the main thread, also when this is called from a background
     * thread.
     */
    public static void getLastLocationAsync(Context ctx, LocationHelperCallback callback) {
        Handler main = new Handler(Looper.getMainLooper());
        try {
            LocationEngineProvider.getBestLocationEngine(ctx).getLastLocation(new LocationEngineCallback<LocationEngineResult>() {
                @Override
                public void onSuccess(LocationEngineResult result) {
                    Location location = result.getLastLocation();
                    main.post(() -> callback.onLocation(location));
                }

                @Override
                public void onFailure(Exception exception) {
                    main.post(() -> callback.onLocation(null));
                }
            });
        } catch (SecurityException e) {
            main.post(() -> callback.onLocation(null));
        }
    }

    /**
     * Returns the location only if the engine gives it at once (the platform engine does); else
     * null.
     */
    public static Location getLastLocation(Activity activity) {
        final Location[] found = new Location[1];
        try {
            LocationEngineProvider.getBestLocationEngine(activity).getLastLocation(new LocationEngineCallback<LocationEngineResult>() {
                @Override
                public void onSuccess(LocationEngineResult result) {
                    found[0] = result.getLastLocation();
                }

                @Override
                public void onFailure(Exception exception) {
                }
            });
        } catch (SecurityException e) {
            return null;
        }
        return found[0];
    }
}
