// Stand-in for the Mapbox Maps SDK (com.mapbox.mapboxsdk), written from the app's calls: it draws nothing.
package com.mapbox.mapboxsdk.plugins.offline.model;

import com.mapbox.mapboxsdk.offline.OfflineTilePyramidRegionDefinition;

public class OfflineDownloadOptions {
    private final OfflineTilePyramidRegionDefinition definition;
    private final byte[] metadata;

    private OfflineDownloadOptions(Builder b) {
        definition = b.definition;
        metadata = b.metadata;
    }

    public static Builder builder() {
        return new Builder();
    }

    public OfflineTilePyramidRegionDefinition definition() {
        return definition;
    }

    public byte[] metadata() {
        return metadata;
    }

    public static class Builder {
        private OfflineTilePyramidRegionDefinition definition;
        private byte[] metadata;

        public Builder definition(OfflineTilePyramidRegionDefinition definition) {
            this.definition = definition;
            return this;
        }

        public Builder metadata(byte[] metadata) {
            this.metadata = metadata;
            return this;
        }

        /**
         * Ignored; the plugin's options keep it for the download notification.
         */
        public Builder notificationOptions(NotificationOptions notificationOptions) {
            return this;
        }

        public OfflineDownloadOptions build() {
            return new OfflineDownloadOptions(this);
        }
    }
}
