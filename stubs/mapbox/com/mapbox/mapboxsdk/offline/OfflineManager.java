// Stand-in for the Mapbox Maps SDK (com.mapbox.mapboxsdk), written from the app's calls: it draws nothing.
package com.mapbox.mapboxsdk.offline;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/** The application's offline regions, kept in memory; callbacks run on the main looper. */
public class OfflineManager {
    private static OfflineManager instance;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<OfflineRegion> regions = new ArrayList<>();
    private long nextId = 1;

    private OfflineManager(Context context) {
        this.context = context;
    }

    /** One manager per application (a new Application gets an empty one). */
    public static synchronized OfflineManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new OfflineManager(app);
        }
        return instance;
    }

    public void listOfflineRegions(ListOfflineRegionsCallback callback) {
        mainHandler.post(() -> callback.onList(regions.toArray(new OfflineRegion[0])));
    }

    public void createOfflineRegion(OfflineTilePyramidRegionDefinition definition, byte[] metadata, CreateOfflineRegionCallback callback) {
        mainHandler.post(() -> {
            // Creating a region downloads no tiles. Mapbox also stores the region in its offline
            // database, which lasts across app restarts, while here regions are lost when the
            // process ends.
            OfflineRegion region = new OfflineRegion(this, nextId++, definition, metadata);
            regions.add(region);
            callback.onCreate(region);
        });
    }

    void delete(OfflineRegion region, OfflineRegion.OfflineRegionDeleteCallback callback) {
        mainHandler.post(() -> {
            if (regions.remove(region)) {
                callback.onDelete();
            } else {
                callback.onError("Region " + region.getID() + " does not exist");
            }
        });
    }

    public interface ListOfflineRegionsCallback {
        void onList(OfflineRegion[] offlineRegions);

        void onError(String error);
    }

    public interface CreateOfflineRegionCallback {
        void onCreate(OfflineRegion offlineRegion);

        void onError(String error);
    }
}
