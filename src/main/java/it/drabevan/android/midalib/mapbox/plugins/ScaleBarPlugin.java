/*
 * Keeps a text view with a drawn bar in the MapView's top-left corner in step with the camera. The
 * constructor adds the view, then calls update on each camera move, on layout passes that change
 * the map's width, and once right away. update turns the map's metres per pixel at the camera's
 * latitude into a round distance and the bar's pixel width. The view redraws only when either
 * value differs from what it already shows.
 */
package it.drabevan.android.midalib.mapbox.plugins;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

/**
 * Adds a scale bar at the map's top left: a round distance (1, 2 or 5 times a power of ten
 * metres) whose bar fits in a third of the map's width at the current zoom and latitude. It
 * follows every camera move.
 */
public class ScaleBarPlugin {
    private final MapView mapView;
    private final MapboxMap map;
    private final ScaleBarView scaleBar;

    public ScaleBarPlugin(MapView mapView, MapboxMap map) {
        this(mapView, map, android.R.color.black);
    }

    public ScaleBarPlugin(MapView mapView, MapboxMap map, int colorRes) {
        this.mapView = mapView;
        this.map = map;
        scaleBar = new ScaleBarView(mapView.getContext(), mapView.getResources().getColor(colorRes));
        mapView.addView(scaleBar, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.START));
        map.addOnCameraMoveListener(this::update);
        // Only a change in width alters the scale; other layout passes, such as height changes,
        // are ignored.
        mapView.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            if (r - l != or - ol) {
                update();
            }
        });
        update();
    }

    public void setMargins(int left, int top, int right, int bottom) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) scaleBar.getLayoutParams();
        params.setMargins(left, top, right, bottom);
        scaleBar.setLayoutParams(params);
    }

    private void update() {
        CameraPosition camera = map.getCameraPosition();
        double metersPerPixel = map.getProjection().getMetersPerPixelAtLatitude(camera.target.getLatitude());
        // Before the map is laid out its width is 0, so the screen width is used instead.
        int width = mapView.getWidth() > 0 ? mapView.getWidth() : mapView.getResources().getDisplayMetrics().widthPixels;
        // Example: 2 m per pixel and 1080 px wide gives at most 720 m, rounded to 500 m, so a bar
        // of 250 px labelled "500 m".
        double distance = roundDistance(metersPerPixel * width / 3);
        // Rounded distances of 1000 or more are whole thousands, so dividing by 1000 is exact:
        // 2000 gives "2 km".
        scaleBar.setScale((int) Math.round(distance / metersPerPixel),
                distance >= 1000 ? Math.round(distance / 1000) + " km" : Math.round(distance) + " m");
    }

    /**
     * The largest of 1, 2 or 5 times a power of ten not above maxMeters: 740 gives 500, 1500
     * gives 1000.
     */
    private static double roundDistance(double maxMeters) {
        // The power of ten at or below maxMeters: 0.3 gives 0.1, 740 gives 100.
        double power = Math.pow(10, Math.floor(Math.log10(maxMeters)));
        for (int step : new int[]{5, 2}) {
            if (step * power <= maxMeters) {
                return step * power;
            }
        }
        // Reached when maxMeters is under twice the power: 150 gives 100.
        return power;
    }

    /** The distance as text over a bar of the given width, with a tick at each end. */
    private static class ScaleBarView extends TextView {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float density;
        private int barWidth;

        ScaleBarView(Context context, int color) {
            super(context);
            density = getResources().getDisplayMetrics().density;
            paint.setColor(color);
            paint.setStrokeWidth(2 * density);
            setTextColor(color);
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            setPadding(0, 0, 0, (int) (6 * density));
        }

        void setScale(int barWidth, String text) {
            // Camera moves call this often; skipping unchanged values avoids a needless relayout
            // and redraw.
            if (barWidth == this.barWidth && text.contentEquals(getText())) {
                return;
            }
            this.barWidth = barWidth;
            // The extra stroke width leaves room for the end tick, which is centred at barWidth
            // plus half the stroke.
            setMinWidth(barWidth + (int) paint.getStrokeWidth());
            setText(text);
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float half = paint.getStrokeWidth() / 2;
            // The bar sits half a stroke above the bottom edge so it isn't clipped; the ticks rise
            // 4 dp from it.
            float y = getHeight() - half;
            float tick = 4 * density;
            canvas.drawLine(half, y, barWidth + half, y, paint);
            canvas.drawLine(half, y - tick, half, y, paint);
            canvas.drawLine(barWidth + half, y - tick, barWidth + half, y, paint);
        }
    }
}
