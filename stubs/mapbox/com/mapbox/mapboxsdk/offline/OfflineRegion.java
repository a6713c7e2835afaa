// Stand-in for the Mapbox Maps SDK (com.mapbox.mapboxsdk), written from the app's calls: it draws nothing.
package com.mapbox.mapboxsdk.offline;

/** A stored region with its metadata (neither its definition nor any tile is held). */
public class OfflineRegion {
    private final OfflineManager manager;
    private final long id;
    private final byte[] metadata;

    OfflineRegion(OfflineManager manager, long id, OfflineTilePyramidRegionDefinition definition, byte[] metadata) {
        this.manager = manager;
        this.id = id;
        this.metadata = metadata;
    }

    public long getID() {
        return id;
    }

    public byte[] getMetadata() {
        return metadata;
    }

    public void delete(OfflineRegionDeleteCallback callback) {
        manager.delete(this, callback);
    }

    public interface OfflineRegionDeleteCallback {
        void onDelete();

        void onError(String error);
    }
}
