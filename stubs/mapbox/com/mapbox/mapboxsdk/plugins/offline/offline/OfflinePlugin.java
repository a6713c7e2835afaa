// Stand-in for the Mapbox Maps SDK (com.mapbox.mapboxsdk), written from the app's calls: it draws nothing.
package com.mapbox.mapboxsdk.plugins.offline.offline;

import android.content.Context;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.Projection;
import com.mapbox.mapboxsdk.offline.OfflineManager;
import com.mapbox.mapboxsdk.offline.OfflineRegion;
import com.mapbox.mapboxsdk.offline.OfflineTilePyramidRegionDefinition;
import com.mapbox.mapboxsdk.plugins.offline.model.OfflineDownloadOptions;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Downloads regions: the region is created in the OfflineManager, then the listeners get
 * onCreate, onProgress (percent of the region's tiles, one step per zoom level) and onSuccess, on
 * the main looper. No tile is fetched.
 */
public class OfflinePlugin {
    private static OfflinePlugin instance;

    private final Context context;
    private final List<OfflineDownloadChangeListener> listeners = new CopyOnWriteArrayList<>();

    private OfflinePlugin(Context context) {
        this.context = context;
    }

    public static synchronized OfflinePlugin getInstance(Context context) {
        Context app = context.getApplicationContext();
        // A different application context replaces the instance and drops its listeners; the
        // plugin creates its instance once and keeps it.
        if (instance == null || instance.context != app) {
            instance = new OfflinePlugin(app);
        }
        return instance;
    }

    public void addOfflineDownloadStateChangeListener(OfflineDownloadChangeListener listener) {
        listeners.add(listener);
    }

    public void removeOfflineDownloadStateChangeListener(OfflineDownloadChangeListener listener) {
        listeners.remove(listener);
    }

    public void startDownload(OfflineDownloadOptions options) {
        OfflineManager.getInstance(context).createOfflineRegion(options.definition(), options.metadata(),
                new OfflineManager.CreateOfflineRegionCallback() {
                    @Override
                    public void onCreate(OfflineRegion offlineRegion) {
                        for (OfflineDownloadChangeListener l : listeners) {
                            l.onCreate(options);
                        }
                        download(options);
                    }

                    @Override
                    public void onError(String error) {
                        for (OfflineDownloadChangeListener l : listeners) {
                            l.onError(options, "create", error);
                        }
                    }
                });
    }

    /**
     * Progress and success are reported synchronously, straight after creation, from tile counts
     * alone; the plugin reports them from a background download service as tiles arrive.
     */
    private void download(OfflineDownloadOptions options) {
        OfflineTilePyramidRegionDefinition definition = options.definition();
        int minZoom = (int) Math.floor(definition.getMinZoom());
        int maxZoom = (int) Math.floor(definition.getMaxZoom());
        long total = 0;
        for (int z = minZoom; z <= maxZoom; z++) {
            total += tileCount(definition.getBounds(), z);
        }
        long done = 0;
        for (int z = minZoom; z <= maxZoom; z++) {
            done += tileCount(definition.getBounds(), z);
            int progress = (int) (total > 0 ? done * 100 / total : 100);
            for (OfflineDownloadChangeListener l : listeners) {
                l.onProgress(options, progress);
            }
        }
        for (OfflineDownloadChangeListener l : listeners) {
            l.onSuccess(options);
        }
    }

    /** Number of web-mercator tiles covering the bounds at a zoom level. */
    private static long tileCount(LatLngBounds bounds, int zoom) {
        long n = 1L << zoom;
        long x1 = tileX(bounds.getLonWest(), n);
        long x2 = tileX(bounds.getLonEast(), n);
        long y1 = tileY(bounds.getLatNorth(), n);
        long y2 = tileY(bounds.getLatSouth(), n);
        return (x2 - x1 + 1) * (y2 - y1 + 1);
    }

    private static long tileX(double longitude, long n) {
        return Math.max(0, Math.min(n - 1, (long) Math.floor(Projection.mercatorX(longitude) * n)));
    }

    private static long tileY(double latitude, long n) {
        return Math.max(0, Math.min(n - 1, (long) Math.floor(Projection.mercatorY(latitude) * n)));
    }
}
