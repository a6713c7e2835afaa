/*
 * Small replacement of the AR library com.appunta.android (not served by any registry),
 * written from the app's calls.
 */
package com.appunta.android.ui;

import android.content.Context;
import android.location.Location;
import android.view.Surface;

import com.appunta.android.point.Point;

/**
 * The camera's view: a point lies across the width by its bearing relative to the azimuth, and
 * up or down by its elevation seen from the device relative to the pitch.
 */
public class EyeView extends AppuntaView {

    /**
     * View angles in degrees along the device's long and short sides.
     */
    private static final float VIEW_ANGLE_LONG = 60f;
    private static final float VIEW_ANGLE_SHORT = 45f;

    public EyeView(Context context) {
        super(context);
    }

    @Override
    protected boolean placePoint(Point point) {
        boolean landscape = getPhoneRotation() == Surface.ROTATION_90 || getPhoneRotation() == Surface.ROTATION_270;
        float hAngle = landscape ? VIEW_ANGLE_LONG : VIEW_ANGLE_SHORT;
        float vAngle = landscape ? VIEW_ANGLE_SHORT : VIEW_ANGLE_LONG;

        Location loc = getLocation();
        Location pointLoc = point.getLocation();
        double dx = normalize(loc.bearingTo(pointLoc) - getOrientation().getAzimuth());
        if (Math.abs(dx) > hAngle / 2) {
            return false;
        }
        double elevation = Math.toDegrees(Math.atan2(pointLoc.getAltitude() - loc.getAltitude(), point.getDistance()));
        // the pitch is negative when the camera looks above the horizon
        double dy = elevation + getOrientation().getPitch();
        point.setScreenPosition((float) (getWidth() / 2.0 + dx / hAngle * getWidth()),
                (float) (getHeight() / 2.0 - dy / vAngle * getHeight()));
        return true;
    }

    /**
     * An angle in degrees brought into [-180, 180).
     */
    private static double normalize(double angle) {
        return ((angle % 360) + 540) % 360 - 180;
    }
}
