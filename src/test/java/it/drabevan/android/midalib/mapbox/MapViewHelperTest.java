/*
 * Drives MapViewHelper on a real activity layout: a helper is built over a FrameLayout and fed
 * fixed MapData through its callback, then the tests move the camera and dispatch taps at
 * projected screen points. They check annotation counts, the info window's texts, attachment and
 * click, zooming on a cluster tap, and fitting the camera to the data's area or to the device
 * location. tap() turns a LatLng into a pixel with the map's current projection, so the tapping
 * tests centre the camera on the target first.
 */
package it.drabevan.android.midalib.mapbox;

import static it.drabevan.itineraria.chskel.AppTestSupport.idle;
import static it.drabevan.itineraria.chskel.AppTestSupport.setDeviceLocation;
import static it.drabevan.itineraria.chskel.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.mapbox.mapboxsdk.R;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapboxMapOptions;
import com.mapbox.mapboxsdk.plugins.annotation.LineOptions;
import com.mapbox.mapboxsdk.plugins.annotation.SymbolOptions;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapViewHelperTest {

    private static final LatLng CASTLE = new LatLng(46.0, 11.0);
    private static final LatLng TOWER = new LatLng(46.001, 11.001);
    private static final LatLng NAMELESS = new LatLng(46.02, 11.03);

    /**
     * Collects, in order, the placed objects passed to onInfoWindowClick.
     */
    private final List<Object> clicked = new ArrayList<>();

    @Test
    public void showsMarkersAndLinesAndOpensTheInfoWindow() {
        MapViewHelper helper = show(false);
        // All three symbols count, the one without data too.
        assertEquals(3, helper.symMgr.getAnnotations().size());
        assertEquals(1, helper.linMgr.getAnnotations().size());

        helper.centerTo(CASTLE, 16);
        tap(helper, CASTLE);
        View window = helper.calloutView;
        // The window is attached to the map view itself, and clicking it reports the placed object
        // given with that symbol.
        assertSame(helper.getMapView(), window.getParent());
        assertEquals("Castle", ((TextView) window.findViewById(R.id.infowindow_title)).getText().toString());
        assertEquals("Monuments", ((TextView) window.findViewById(R.id.infowindow_description)).getText().toString());
        window.performClick();
        assertEquals(List.of("castle"), clicked);
        // data without a snippet: the title alone
        tap(helper, TOWER);
        // window still holds the view from the first tap, so the helper reuses one callout view
        // and rewrites its texts.
        assertEquals("Tower", ((TextView) window.findViewById(R.id.infowindow_title)).getText().toString());
        assertEquals(View.GONE, window.findViewById(R.id.infowindow_description).getVisibility());

        // a tap on empty map closes it; a symbol without a placed object opens none
        tap(helper, new LatLng(45.9995, 11.0));
        assertNull(window.getParent());
        helper.centerTo(NAMELESS, 16);
        // NAMELESS was added with a null placed object and no data.
        tap(helper, NAMELESS);
        assertNull(window.getParent());
    }

    @Test
    public void clusterTapZoomsInOnTheCluster() {
        MapViewHelper helper = show(true);
        // At zoom 12 the castle and tower, about 135 m apart, fall into one cluster; tapping it
        // moves the camera one level in, to 13, near the castle, and creates no info window.
        helper.centerTo(CASTLE, 12);
        tap(helper, CASTLE);
        CameraPosition camera = helper.getCameraPosition();
        assertEquals(13, camera.zoom, 1e-6);
        assertTrue(camera.target.distanceTo(CASTLE) < 100);
        assertNull(helper.calloutView);
    }

    @Test
    public void centersOnTheContentAndOnTheUser() {
        MapViewHelper helper = show(false);
        LatLngBounds area = helper.lastData.area();
        // Moves the camera far off first, so the checks below see centerContent's own fitting.
        helper.centerTo(new LatLng(40, 5), 3);
        helper.centerContent();
        PointF ne = helper.getRealMap().getProjection().toScreenLocation(new LatLng(area.getLatNorth(), area.getLonEast()));
        PointF sw = helper.getRealMap().getProjection().toScreenLocation(new LatLng(area.getLatSouth(), area.getLonWest()));
        int pad = helper.getMapView().getResources().getDimensionPixelSize(it.drabevan.android.midalib.R.dimen.map_area_padding);
        int w = helper.getMapView().getWidth(), h = helper.getMapView().getHeight();
        // inside the padded view, touching its edges on one axis
        assertTrue(sw.x >= pad - 1 && ne.x <= w - pad + 1 && ne.y >= pad - 1 && sw.y <= h - pad + 1);
        // For example, if the area's width spans exactly w − 2 × pad pixels, the width ratio is 1
        // and the height ratio is at most 1.
        assertEquals(1, Math.max((ne.x - sw.x) / (w - 2 * pad), (sw.y - ne.y) / (h - 2 * pad)), 0.01);

        setDeviceLocation(45.5, 10.5);
        // centerUser reads the location set just above through the location service, so the
        // simulated fix must come first.
        helper.centerUser();
        assertEquals(45.5, helper.getCameraPosition().target.getLatitude(), 1e-6);
        assertEquals(10.5, helper.getCameraPosition().target.getLongitude(), 1e-6);
        assertEquals(MapViewHelper.MAP_USER_ZOOM, helper.getCameraPosition().zoom, 1e-6);
    }

    /** A helper in a FrameLayout filling an activity, with its data loaded. */
    private MapViewHelper show(boolean cluster) {
        // Three symbols: one with a name and snippet, one with a name only, one with neither and a
        // null placed object; all use the icon registered here.
        MapData data = new MapData();
        data.addIcon("poi", Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888));
        data.addSymbol(symbol(CASTLE, "Castle", "Monuments"), "castle");
        data.addSymbol(symbol(TOWER, "Tower", null), "tower");
        data.addSymbol(symbol(NAMELESS, null, null), null);
        data.addLine(new LineOptions().withLatLngs(List.of(CASTLE, NAMELESS)).withLineWidth(4f), "path");
        data.addArea(List.of(CASTLE, TOWER, NAMELESS));

        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout frame = new FrameLayout(act);
        frame.setId(it.drabevan.android.midalib.R.id.mapPlaceholder);
        act.setContentView(frame);
        // The callback returns the same MapData whenever asked and records each info window click;
        // customInitOpts returns the options unchanged.
        MapViewHelper helper = new MapViewHelper(act, null, frame, "style", new MapViewHelper.OnMapCallback() {
            @Override
            public MapData loadMapData(MapViewHelper provider) {
                return data;
            }

            @Override
            public boolean onInfoWindowClick(Object placed) {
                return clicked.add(placed);
            }
        }, cluster) {
            @Override
            protected MapboxMapOptions customInitOpts(Context ctx, boolean isMiniMap, MapboxMapOptions opts) {
                return opts;
            }
        };
        helper.initMap(true);
        // Waits both for the loaded data and for layout, since tap and the centering checks read
        // pixel positions and the view's size.
        waitFor("the data on the map", () -> helper.lastData != null && helper.getMapView().getWidth() > 0);
        return helper;
    }

    private static SymbolOptions symbol(LatLng at, String name, String snippet) {
        // Properties are attached only when there is a name, so a nameless symbol carries no data
        // at all.
        SymbolOptions s = new SymbolOptions().withLatLng(at).withIconImage("poi");
        if (name != null) {
            JsonObject props = new JsonObject();
            props.addProperty(MapData.PROPERTY_NAME, name);
            if (snippet != null)
                props.addProperty(MapData.PROPERTY_SNIPPET, snippet);
            s.withData(props);
        }
        return s;
    }

    public static void tap(MapViewHelper helper, LatLng at) {
        PointF p = helper.getRealMap().getProjection().toScreenLocation(at);
        // Down and up at the same instant and place make a tap, not a drag or long press; idle
        // then runs the click handling queued on the main looper.
        long t = SystemClock.uptimeMillis();
        helper.getMapView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        helper.getMapView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, p.x, p.y, 0));
        idle();
    }
}
