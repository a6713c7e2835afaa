// Stand-in for the Mapbox Maps SDK (com.mapbox.mapboxsdk), written from the app's calls: it draws nothing.
package com.mapbox.mapboxsdk.plugins.offline.model;

import android.content.Context;

public class NotificationOptions {

    private NotificationOptions() {
    }

    public static Builder builder(Context context) {
        return new Builder();
    }

    public static class Builder {

        /**
         * Setters ignore their arguments; the plugin's options keep them for the download
         * notification.
         */
        public Builder smallIconRes(int res) {
            return this;
        }

        public Builder contentTitle(String title) {
            return this;
        }

        public Builder contentText(String text) {
            return this;
        }

        public Builder cancelText(String text) {
            return this;
        }

        public Builder returnActivity(String activityName) {
            return this;
        }

        public NotificationOptions build() {
            return new NotificationOptions();
        }
    }
}
