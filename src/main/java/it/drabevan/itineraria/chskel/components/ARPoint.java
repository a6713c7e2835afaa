package it.drabevan.itineraria.chskel.components;

import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;

import com.appunta.android.point.impl.SimplePoint;
import com.appunta.android.point.renderer.PointRenderer;

import it.drabevan.itineraria.grlib.GRUtils;

/**
 * An AR marker: the pin centred on the point's screen position and, below it, the name (cut to
 * max characters) and the distance, bold while the point is selected. The id is the name's hash.
 */
public class ARPoint extends SimplePoint {

    private final String name;
    private final BitmapDrawable pin;
    private final int markerSize;
    private final int textColor;
    private final int max;

    private Object relatedObject;

    public ARPoint(String name, BitmapDrawable pin, Location location, PointRenderer renderer, int markerSize, int textColor, int max) {
        super(name.hashCode(), location, renderer);
        this.name = name;
        this.pin = pin;
        this.markerSize = markerSize;
        this.textColor = textColor;
        this.max = max;
    }

    public Object getRelatedObject() {
        return relatedObject;
    }

    public void setRelatedObject(Object relatedObject) {
        this.relatedObject = relatedObject;
    }

    public void drawOnCanvas(Canvas canvas) {
        String label = name.length() > max ? name.substring(0, max) + "…" : name;
        ARMixDrawable drw = new ARMixDrawable(label + "\n" + GRUtils.formatDistance(getDistance()), textColor, pin, isSelected());
        int left = (int) getX() - markerSize / 2;
        int top = (int) getY() - markerSize / 2;
        drw.setBounds(left, top, left + markerSize, top + markerSize);
        drw.draw(canvas);
    }
}
