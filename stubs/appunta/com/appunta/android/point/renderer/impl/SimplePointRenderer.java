/*
 * Small replacement of the AR library com.appunta.android (not served by any registry),
 * written from the app's calls.
 */
package com.appunta.android.point.renderer.impl;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.appunta.android.orientation.Orientation;
import com.appunta.android.point.Point;
import com.appunta.android.point.renderer.PointRenderer;

/**
 * A small dot.
 */
public class SimplePointRenderer implements PointRenderer {

    private static final float RADIUS = 3 * Resources.getSystem().getDisplayMetrics().density;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SimplePointRenderer() {
        paint.setColor(Color.RED);
    }

    @Override
    public void drawPoint(Point point, Canvas canvas, Orientation orientation) {
        canvas.drawCircle(point.getX(), point.getY(), RADIUS, paint);
    }
}
