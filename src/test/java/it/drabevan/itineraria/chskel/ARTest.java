/*
 * Exercises the AR screen end to end: openAR launches the app, sets the device location, opens the
 * global map, presses its AR button, starts the AR activity with the intent that produced and
 * fixes the compass heading. Tests read what the eye view drew as a '|'-joined string of canvas
 * texts, and tap markers at the screen coordinates of the activity's private point list, reached
 * by reflection. Separate tests cover a marker's bounds on redraw and the altitude and distance
 * helpers, with hand-built points.
 */
package it.drabevan.itineraria.chskel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.appunta.android.location.LocationFactory;
import com.appunta.android.orientation.Orientation;
import com.appunta.android.point.Point;
import com.appunta.android.point.impl.SimplePoint;

import it.drabevan.itineraria.chskel.components.ARMixDrawable;
import it.drabevan.itineraria.chskel.components.ARPoint;
import it.drabevan.itineraria.chskel.data.ARDataHelper;
import it.drabevan.itineraria.chskel.fragments.GlobalMapFragmentSkel;
import it.drabevan.itineraria.chskel.fragments.PointDetailFragmentSkel;
import it.drabevan.itineraria.grlib.model.MBase;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The AR view from the global map's AR button, the device between Sun Point (bearing about 300)
 * and Monteverde Cross (about 337), facing between them; Lake Viewpoint lies far behind.
 */
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class ARTest extends AppTestSupport {

    @Test
    public void arButtonShowsThePanoramaPointsAndOpensOne() throws Exception {
        ARActivitySkel ar = openAR();
        // Each marker draws its name and its distance as two texts, hence name|distance|; the
        // point behind the device is not drawn.
        String eye = drawn(ar.eyView);
        assertTrue(eye, eye.contains("Sun Point|446 m|"));
        assertTrue(eye, eye.contains("Monteverde Cross|545 m|"));
        assertFalse(eye, eye.contains("Lake Viewpoint"));
        Canvas radar = new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
        ar.rdView.draw(radar);
        assertEquals(3, shadowOf(radar).getCirclePaintHistoryCount());

        // The first tap only selects the marker; a second tap on it starts the detail page,
        // carrying the point as its "base" extra.
        tap(ar, "Sun Point");
        assertNull(shadowOf(ar).getNextStartedActivity());
        tap(ar, "Sun Point");
        Intent detail = shadowOf(ar).getNextStartedActivity();
        assertEquals(PageActivitySkel.class.getName(), detail.getComponent().getClassName());
        assertEquals("Sun Point", ((MBase) detail.getSerializableExtra("base")).name);
        waitForFragment(Robolectric.buildActivity(PageActivitySkel.class, detail).setup().get(), PointDetailFragmentSkel.class);

        // Back is confirmed by a second press: the first shows a toast and keeps the activity
        // open, the second finishes it.
        ar.onBackPressed();
        assertFalse(ar.isFinishing());
        assertEquals(ar.getString(R.string.ar_press_back_again), ShadowToast.getTextOfLatestToast());
        ar.onBackPressed();
        assertTrue(ar.isFinishing());
        // Runs the tasks due within the next 3 s, so none stay queued on the main looper after the
        // test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    @Test
    public void firstTapSelectsSecondOpens() throws Exception {
        ARActivitySkel ar = openAR();
        Point sun = tap(ar, "Sun Point");
        assertTrue(sun.isSelected());
        Point cross = tap(ar, "Monteverde Cross");
        assertTrue(cross.isSelected());
        assertFalse(sun.isSelected());
        assertNull(shadowOf(ar).getNextStartedActivity());
        // After 3 s of looper time the selection has expired, so the next tap on the same marker
        // selects it again instead of opening it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(cross.isSelected());
        assertTrue(tap(ar, "Monteverde Cross").isSelected());
        assertNull(shadowOf(ar).getNextStartedActivity());
    }

    @Test
    public void aMarkerDrawnAgainKeepsItsBounds() {
        ARMixDrawable marker = new ARMixDrawable("Sun Point\n446 m", Color.BLACK, new ColorDrawable(Color.RED));
        marker.setBounds(10, 10, 42, 42);
        Canvas canvas = new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
        marker.draw(canvas);
        // Drawable.getBounds returns the drawable's own Rect, so a copy is needed to compare
        // before and after the second draw.
        Rect once = new Rect(marker.getBounds());
        marker.draw(canvas);
        assertEquals(once, marker.getBounds());
    }

    @Test
    public void distanceRules() {
        Location user = LocationFactory.createLocation(46.0, 11.0, 300);
        Point near = point(46.0005, 11.0, 250);  // 56 m away, lower: raised to the user
        Point high = point(46.0005, 11.0, 400);  // higher: kept
        Point far = point(46.002, 11.0, 100);    // 222 m away: kept
        List<Point> points = Arrays.asList(near, high, far);
        // Only a point both near the user and lower is lifted: near goes from 250 to 300, while
        // high at 400 and far at 222 m stay.
        ARDataHelper.correctAltitude(points, user);
        assertEquals(300, near.getLocation().getAltitude(), 0);
        assertEquals(400, high.getLocation().getAltitude(), 0);
        assertEquals(100, far.getLocation().getAltitude(), 0);
        // Averaged after the correction: (300 + 400 + 100) / 3 = 800 / 3; null gives 0.
        assertEquals(800 / 3.0, ARDataHelper.extractAverageAltitude(points), 1e-9);
        assertEquals(0, ARDataHelper.extractAverageAltitude(null), 0);

        assertEquals(0, ARDataHelper.extractMaxDistance(List.of()), 0);
        // near and high have no distance set here; with far at 222 m the result is 500, and at
        // 4000 m it is 4010, ten more.
        far.setDistance(222);
        assertEquals(500, ARDataHelper.extractMaxDistance(points), 0);
        far.setDistance(4000);
        assertEquals(4010, ARDataHelper.extractMaxDistance(points), 0);
    }

    private static Point point(double lat, double lng, double alt) {
        return new SimplePoint(0, LocationFactory.createLocation(lat, lng, alt), null);
    }

    private static ARActivitySkel openAR() {
        MainActivitySkel main = launchApp();
        // Set before the map opens, between the points named in the class comment.
        setDeviceLocation(46.040, 11.038);
        clickHomeButton(main, R.string.map_home_lbl);
        GlobalMapFragmentSkel map = waitForFragment(main, GlobalMapFragmentSkel.class);
        Intent[] next = new Intent[1];
        // The button is clicked again on each pass until an activity start is recorded, in case an
        // early click starts nothing.
        waitFor("the AR view", () -> {
            map.getView().findViewById(R.id.btAR).performClick();
            return (next[0] = shadowOf(main).getNextStartedActivity()) != null;
        });
        ARActivitySkel ar = Robolectric.buildActivity(ARActivitySkel.class, next[0]).setup().get();
        // Azimuth 318.5 is midway between the two front points' bearings, (300 + 337) / 2, so both
        // fall in view while Lake Viewpoint stays behind.
        ar.eyView.setOrientation(new Orientation(318.5f, 0, 0));
        waitFor("the AR markers", () -> drawn(ar.eyView).contains("Sun Point"));
        return ar;
    }

    /**
     * The texts the view draws, each followed by '|'.
     */
    private static String drawn(View view) {
        // A bitmap of the view's own size, so the view must be laid out first: Bitmap.createBitmap
        // rejects a zero width or height.
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        StringBuilder texts = new StringBuilder();
        // Legacy graphics mode records each drawText on the canvas shadow; the texts are read back
        // in drawing order.
        for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++)
            texts.append(shadowOf(canvas).getDrawnTextEvent(i).text).append('|');
        return texts.toString();
    }

    /**
     * Taps the drawn marker of this name and returns its point.
     */
    @SuppressWarnings("unchecked")
    private static Point tap(ARActivitySkel ar, String name) throws Exception {
        Field f = ARActivitySkel.class.getDeclaredField("arPoints");
        f.setAccessible(true);
        // Draws first, so the coordinates read below are those of the latest draw.
        drawn(ar.eyView);
        for (Point p : (List<Point>) f.get(ar))
            if (name.equals(((MBase) ((ARPoint) p).getRelatedObject()).name)) {
                long t = SystemClock.uptimeMillis();
                ar.eyView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.getX(), p.getY(), 0));
                ar.eyView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.getX(), p.getY(), 0));
                idle();
                return p;
            }
        throw new AssertionError("no marker " + name);
    }
}
