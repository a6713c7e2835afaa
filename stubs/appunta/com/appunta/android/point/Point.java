/*
 * Small replacement of the AR library com.appunta.android (not served by any registry),
 * written from the app's calls.
 */
package com.appunta.android.point;

import android.location.Location;

import com.appunta.android.point.renderer.PointRenderer;

/**
 * A place shown by the AR views. The view that draws it sets its distance from the device and
 * its screen position (x, y) before handing it to its renderer.
 */
public interface Point {

    Location getLocation();

    PointRenderer getRenderer();

    double getDistance();

    void setDistance(double distance);

    float getX();

    float getY();

    void setScreenPosition(float x, float y);

    boolean isSelected();

    void setSelected(boolean selected);
}
