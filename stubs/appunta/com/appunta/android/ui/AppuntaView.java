/*
 * Small replacement of the AR library com.appunta.android (not served by any registry),
 * written from the app's calls.
 */
package com.appunta.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.location.Location;
import android.view.MotionEvent;
import android.view.View;

import com.appunta.android.orientation.Orientation;
import com.appunta.android.point.Point;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Base of the AR views: places the points within maxDistance of the device location, draws each
 * through its renderer (farthest first) and reports a tap on a drawn point. The points list is
 * kept, not copied, and read under its own lock.
 */
public abstract class AppuntaView extends View {

    public interface OnPointPressedListener {
        void onPointPressed(Point point);
    }

    private static final float TOUCH_RADIUS_DP = 32;

    private List<? extends Point> points;
    private Location location;
    private double maxDistance = Double.MAX_VALUE;
    // facing north and level until the first sensor reading
    private Orientation orientation = new Orientation(0, 0, 0);
    private int phoneRotation;
    private OnPointPressedListener onPointPressedListener;
    private boolean running;

    public AppuntaView(Context context) {
        super(context);
    }

    /**
     * Sets the point's screen position; false when the point does not fall on this view.
     */
    protected abstract boolean placePoint(Point point);

    public void setPoints(List<? extends Point> points) {
        this.points = points;
        refresh();
    }

    public void setLocation(Location location) {
        this.location = location;
        refresh();
    }

    /**
     * Sets the device location and updates every point's distance from it.
     */
    public void setPosition(Location location) {
        this.location = location;
        if (points != null) {
            synchronized (points) {
                for (Point p : points) {
                    p.setDistance(location.distanceTo(p.getLocation()));
                }
            }
        }
        refresh();
    }

    public void setMaxDistance(double maxDistance) {
        this.maxDistance = maxDistance;
        refresh();
    }

    public void setOrientation(Orientation orientation) {
        this.orientation = orientation;
        refresh();
    }

    public void setPhoneRotation(int phoneRotation) {
        this.phoneRotation = phoneRotation;
        refresh();
    }

    public void setOnPointPressedListener(OnPointPressedListener onPointPressedListener) {
        this.onPointPressedListener = onPointPressedListener;
    }

    public void startView() {
        running = true;
        invalidate();
    }

    public void stopView() {
        running = false;
    }

    protected Location getLocation() {
        return location;
    }

    protected double getMaxDistance() {
        return maxDistance;
    }

    protected Orientation getOrientation() {
        return orientation;
    }

    protected int getPhoneRotation() {
        return phoneRotation;
    }

    private void refresh() {
        if (running) {
            invalidate();
        }
    }

    private List<Point> placedPoints() {
        List<Point> placed = new ArrayList<>();
        if (points == null || location == null) {
            return placed;
        }
        synchronized (points) {
            for (Point p : points) {
                if (p.getDistance() <= maxDistance && placePoint(p)) {
                    placed.add(p);
                }
            }
        }
        Collections.sort(placed, (a, b) -> Double.compare(b.getDistance(), a.getDistance()));
        return placed;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Point p : placedPoints()) {
            p.getRenderer().drawPoint(p, canvas, orientation);
        }
    }

    /**
     * On ACTION_UP, the drawn point nearest to the tap within TOUCH_RADIUS_DP is reported.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (onPointPressedListener == null) {
            return super.onTouchEvent(event);
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            Point pressed = null;
            double best = TOUCH_RADIUS_DP * getResources().getDisplayMetrics().density;
            for (Point p : placedPoints()) {
                double d = Math.hypot(p.getX() - event.getX(), p.getY() - event.getY());
                if (d <= best) {
                    best = d;
                    pressed = p;
                }
            }
            if (pressed != null) {
                onPointPressedListener.onPointPressed(pressed);
            }
        }
        return true;
    }
}
