/*
 * Small replacement of the AR library com.appunta.android (not served by any registry),
 * written from the app's calls.
 */
package com.appunta.android.point.impl;

import android.location.Location;

import com.appunta.android.point.Point;
import com.appunta.android.point.renderer.PointRenderer;

public class SimplePoint implements Point {

    private final Location location;
    private final PointRenderer renderer;
    private double distance;
    private float x, y;
    private boolean selected;

    public SimplePoint(int id, Location location, PointRenderer renderer) {
        this.location = location;
        this.renderer = renderer;
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public PointRenderer getRenderer() {
        return renderer;
    }

    @Override
    public double getDistance() {
        return distance;
    }

    @Override
    public void setDistance(double distance) {
        this.distance = distance;
    }

    @Override
    public float getX() {
        return x;
    }

    @Override
    public float getY() {
        return y;
    }

    @Override
    public void setScreenPosition(float x, float y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
