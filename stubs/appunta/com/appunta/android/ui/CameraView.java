/*
 * Small replacement of the AR library com.appunta.android (not served by any registry),
 * written from the app's calls.
 */
package com.appunta.android.ui;

import android.content.Context;
import android.view.View;

/**
 * The camera is a device this host lacks: a plain view standing where the preview would be.
 */
public class CameraView extends View {

    public CameraView(Context context) {
        super(context);
    }

    public void stopCamera() {
        // no preview runs, so there is nothing to release
    }
}
