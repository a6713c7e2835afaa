// Stand-in for the Mapbox Maps SDK (com.mapbox.mapboxsdk), written from the app's calls: it draws nothing.
package com.mapbox.mapboxsdk.plugins.offline.model;

import android.content.Context;

public class NotificationOptions {
    private final int smallIconRes;
    private final String contentTitle;
    private final String contentText;
    private final String cancelText;
    private final String returnActivity;

    private NotificationOptions(Builder b) {
        smallIconRes = b.smallIconRes;
        contentTitle = b.contentTitle;
        contentText = b.contentText;
        cancelText = b.cancelText;
        returnActivity = b.returnActivity;
    }

    public static Builder builder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private int smallIconRes;
        private String contentTitle;
        private String contentText;
        private String cancelText;
        private String returnActivity;

        public Builder smallIconRes(int res) {
            this.smallIconRes = res;
            return this;
        }

        public Builder contentTitle(String title) {
            this.contentTitle = title;
            return this;
        }

        public Builder contentText(String text) {
            this.contentText = text;
            return this;
        }

        public Builder cancelText(String text) {
            this.cancelText = text;
            return this;
        }

        public Builder returnActivity(String activityName) {
            this.returnActivity = activityName;
            return this;
        }

        public NotificationOptions build() {
            return new NotificationOptions(this);
        }
    }
}
