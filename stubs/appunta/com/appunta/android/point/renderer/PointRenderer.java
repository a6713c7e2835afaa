/*
 * Small replacement of the AR library com.appunta.android (not served by any registry),
 * written from the app's calls.
 */
package com.appunta.android.point.renderer;

import android.graphics.Canvas;

import com.appunta.android.orientation.Orientation;
import com.appunta.android.point.Point;

/**
 * Draws one point at its screen position (point.getX(), point.getY()).
 */
public interface PointRenderer {

    void drawPoint(Point point, Canvas canvas, Orientation orientation);
}
