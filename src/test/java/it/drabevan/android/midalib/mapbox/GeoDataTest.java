/*
 * Tests the map geometry helpers: GPX parsing into per-segment point lists and waypoints, bounding
 * boxes built, padded, merged and checked for containment, and distances in metres. Each input is
 * built inline, so every expected value can be checked by hand.
 */
package it.drabevan.android.midalib.mapbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeoDataTest {

    /**
     * Begins with a byte order mark, so the parser must accept one; the first segment has two
     * points, one without an elevation, and the second has one.
     */
    private static final String GPX = "\uFEFF<?xml version=\"1.0\"?>\n"
            + "<gpx version=\"1.1\"><metadata><name>x</name></metadata>"
            + "<wpt lat=\"46.1\" lon=\"11.1\"><ele>800.9</ele><name>Start</name></wpt>"
            + "<trk><name>t</name>"
            + "<trkseg><trkpt lat=\"46.0\" lon=\"11.0\"><ele>512.7</ele></trkpt><trkpt lat=\"46.001\" lon=\"11.001\"/></trkseg>"
            + "<trkseg><trkpt lat=\"46.002\" lon=\"11.002\"><ele>-3.7</ele></trkpt></trkseg>"
            + "</trk></gpx>";

    @Test
    public void gpxGivesOneListPerSegmentWithElevations() throws Exception {
        GPXParser p = new GPXParser();
        p.parse(new ByteArrayInputStream(GPX.getBytes(StandardCharsets.UTF_8)));

        assertEquals(2, p.trackPoints.size());
        assertEquals(2, p.trackPoints.get(0).size());
        // 512.7 is expected as 512: elevations keep only their integer part.
        assertEquals(new MyLatLng(46.0, 11.0, 512), p.trackPoints.get(0).get(0));
        assertEquals(GPXParser.INVALID_ELEVATION, p.trackPoints.get(0).get(1).getElevation());
        // -3.7 becomes -3, so the cut is toward zero, not downward.
        assertEquals(-3, p.trackPoints.get(1).get(0).getElevation());
        assertEquals(1, p.wayPoints.size());
        assertEquals("Start", p.wayPoints.get(0).description);
        assertEquals(800, p.wayPoints.get(0).point.getElevation());
        // The two segments' 2 + 1 points joined into one list.
        assertEquals(3, GPXParser.mergeTracks(p.trackPoints).size());
    }

    @Test
    public void boundingBoxes() {
        List<List<MyLatLng>> lines = Arrays.asList(
                Arrays.asList(new MyLatLng(46.0, 11.0), new MyLatLng(46.2, 11.3)),
                Collections.singletonList(new MyLatLng(45.5, 11.1)));
        // North and east come from the two-point line; south is the lone point's 45.5 less 0.01.
        LatLngBounds all = BBoxHelper.mergeBBoxMy(lines);
        assertEquals(46.2, all.getLatNorth(), 1e-9);
        // the lone point is padded on every side
        assertEquals(45.49, all.getLatSouth(), 1e-9);
        assertEquals(11.3, all.getLonEast(), 1e-9);
        assertEquals(11.0, all.getLonWest(), 1e-9);

        LatLngBounds grown = BBoxHelper.increaseBBox(BBoxHelper.forgeBBoxMy(lines.get(0)), 1.5f);
        // Each edge moves out by (1.5 − 1) times the box's span: north 46.2 + 0.5 × 0.2 = 46.3,
        // west 11.0 − 0.5 × 0.3 = 10.85; the looser tolerance allows for the float factor.
        assertEquals(46.3, grown.getLatNorth(), 1e-6);
        assertEquals(10.85, grown.getLonWest(), 1e-6);

        LatLngBounds around = BBoxHelper.forgeBBox(new LatLng(46.0, 11.0), 1000);
        // The north edge of a 1000 m box lies about 1000 m due north of its centre, within 10 m.
        assertEquals(1000, new LatLng(46.0, 11.0).distanceTo(new LatLng(around.getLatNorth(), 11.0)), 10);
        // A point about 111 m north and 77 m east lies inside; one 0.1° north, about 11 km away,
        // lies outside.
        assertTrue(BBoxHelper.bboxContains(around, Collections.singletonList(Collections.singletonList(new LatLng(46.001, 11.001)))));
        assertFalse(BBoxHelper.bboxContains(around, Collections.singletonList(Collections.singletonList(new LatLng(46.1, 11.0)))));

        // For these lines the middle point is the first line's second point; null input gives
        // null.
        assertEquals(new MyLatLng(46.2, 11.3), BBoxHelper.extractMiddlePoint(lines));
        assertNull(BBoxHelper.extractMiddlePoint(null));
    }

    @Test
    public void distanceInMetres() {
        // one degree of latitude is about 111.2 km
        assertEquals(111195, new MyLatLng(46.0, 11.0).distanceTo(new MyLatLng(47.0, 11.0)), 100);
        assertEquals(0, new MyLatLng(46.0, 11.0).distanceTo(new MyLatLng(46.0, 11.0)), 1e-9);
    }
}
