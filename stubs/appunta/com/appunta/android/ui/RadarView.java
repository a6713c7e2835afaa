/*
 * Small replacement of the AR library com.appunta.android (not served by any registry),
 * written from the app's calls.
 */
package com.appunta.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.appunta.android.point.Point;

/**
 * North-up radar: a point lies around the centre by its bearing, at distance / maxDistance of the
 * radius. The rotable background, filling the view, turns with the azimuth.
 */
public class RadarView extends AppuntaView {

    private Drawable rotableBackground;

    public RadarView(Context context) {
        super(context);
    }

    public void setRotableBackground(int drawableRes) {
        rotableBackground = getContext().getDrawable(drawableRes);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (rotableBackground != null) {
            canvas.save();
            canvas.rotate(getOrientation().getAzimuth(), getWidth() / 2f, getHeight() / 2f);
            rotableBackground.setBounds(0, 0, getWidth(), getHeight());
            rotableBackground.draw(canvas);
            canvas.restore();
        }
        super.onDraw(canvas);
    }

    @Override
    protected boolean placePoint(Point point) {
        double r = point.getDistance() / getMaxDistance() * Math.min(getWidth(), getHeight()) / 2;
        double bearing = Math.toRadians(getLocation().bearingTo(point.getLocation()));
        point.setScreenPosition((float) (getWidth() / 2.0 + r * Math.sin(bearing)),
                (float) (getHeight() / 2.0 - r * Math.cos(bearing)));
        return true;
    }
}
