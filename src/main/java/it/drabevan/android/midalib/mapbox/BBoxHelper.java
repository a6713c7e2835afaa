/*
 * Builds Mapbox LatLngBounds boxes from single points, lists of points, parsed track segments or a
 * centre point with a radius in metres, and merges, enlarges and queries them. Any single point is
 * padded into a small square, because a box holding one coordinate has zero size. The other
 * methods either feed point lists into a LatLngBounds.Builder or combine the resulting boxes with
 * union.
 */
package it.drabevan.android.midalib.mapbox;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BBoxHelper {
    /**
     * Padding in degrees added on each side of a lone point, so the box is 0.02 degrees wide and
     * tall.
     */
    private final static double BBOX_SINGLE_POINT_AREA = 0.01;

    public static LatLngBounds forgeBBox (LatLng point) {
        LatLngBounds.Builder bboxBuilder = new LatLngBounds.Builder();
        bboxBuilder.includes(singlePointBBoxAreaSource(point));
        return bboxBuilder.build();
    }

    /**
     * Returns the point plus its south-west and north-east corners offset by the padding, so a
     * builder fed with this list spans a square centred on the point.
     */
    public static List<LatLng> singlePointBBoxAreaSource (LatLng point) {
        List<LatLng> source = new ArrayList<>();
        source.add(point);

        source.add(new LatLng(point.getLatitude() - BBOX_SINGLE_POINT_AREA,
                point.getLongitude() - BBOX_SINGLE_POINT_AREA));
        source.add(new LatLng(point.getLatitude() + BBOX_SINGLE_POINT_AREA,
                point.getLongitude() + BBOX_SINGLE_POINT_AREA));

        return source;
    }

    /**
     * Converts metres to degrees on a sphere of radius 6378137. For example, 1000 m gives deltaLat
     * of about 0.008983 degrees. At latitude 60, cos is 0.5, so deltaLng doubles to about 0.017966
     * degrees.
     */
    public static LatLngBounds forgeBBox (LatLng point, double distance) {
        double earthR = 6378137, pi=Math.PI;
        double deltaLat = (distance / (earthR)) * (180 / pi);
        double deltaLng = (distance / (earthR * Math.cos(pi * point.getLatitude() / 180))) * (180 / pi);

        ArrayList<LatLng> source = new ArrayList<>(Arrays.asList(
                new LatLng(point.getLatitude() + deltaLat, point.getLongitude() + deltaLng),
                new LatLng(point.getLatitude() - deltaLat, point.getLongitude() - deltaLng)));

        return forgeBBox(source);
    }

    /**
     * A null list gives null, and an empty list also gives null through mergeBBoxes. Otherwise
     * each segment gets its own box and the boxes are unioned.
     */
    public static LatLngBounds mergeBBoxMy (List<List<MyLatLng>> lines) {
        if (lines == null) {
            return null;
        }
        List<LatLngBounds> bboxes = new ArrayList<>();
        for (List<MyLatLng> segment:lines) {
            bboxes.add(forgeBBoxMy(segment));
        }
        return mergeBBoxes(bboxes);
    }

    public static LatLngBounds forgeBBoxMy (List<MyLatLng> points) {
        if (points.size() == 1) {
            return forgeBBox(points.get(0).getLatLng());
        }
        LatLngBounds.Builder bboxBuilder = new LatLngBounds.Builder();
        for (MyLatLng p : points) {
            bboxBuilder.include(p.getLatLng());
        }
        return bboxBuilder.build();
    }

    /**
     * percentage is a factor, not a percent: with 1.2 each edge moves out by 20% of the span, so
     * the span grows by 40%. Latitudes are clamped to ±90. Any exception returns the input box
     * unchanged.
     */
    public static LatLngBounds increaseBBox (LatLngBounds bbox, float percentage) {
        try {
            double nSDeltaLat = bbox.getLatitudeSpan() * (percentage-1) ;
            double nSDeltaLon = bbox.getLongitudeSpan() * (percentage - 1);

            bbox = new LatLngBounds.Builder()
                    .include(new LatLng(
                            Math.min(bbox.getLatNorth() + nSDeltaLat, 90),
                            bbox.getLonEast() + nSDeltaLon))
                    .include(new LatLng(
                            Math.max(bbox.getLatSouth() - nSDeltaLat, -90),
                            bbox.getLonWest() - nSDeltaLon))
                    .build();
        }
        catch (Exception e) {}

        return bbox;
    }

    public static LatLngBounds forgeBBox (List<LatLng> points) {
        if (points.size() == 1) {
            return forgeBBox(points.get(0));
        }
        LatLngBounds.Builder bboxBuilder = new LatLngBounds.Builder();
        bboxBuilder.includes(points);
        return bboxBuilder.build();
    }

    /**
     * Zero boxes give null and one box is returned as is. Larger lists are folded left with union.
     */
    public static LatLngBounds mergeBBoxes (List<LatLngBounds> bboxes) {
        LatLngBounds bbox = null;

        if (bboxes.size() == 0) {
            return null;
        }
        else if (bboxes.size() == 1) {
            return bboxes.get(0);
        }

        for (LatLngBounds b : bboxes) {
            bbox = (bbox==null) ? b: bbox.union(b);
        }
        return bbox;
    }

    /**
     * Returns true as soon as any point of any segment lies inside the box.
     */
    public static boolean bboxContains (LatLngBounds bbox, List<List<LatLng>> lines) {
        for (List<LatLng> segment:lines) {
            for (LatLng point:segment) {
                if (bbox.contains(point))  {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Flattens all segments and returns the element at index size/2: index 2 for both 5 and 4
     * points. An empty or null input throws inside the try and yields null.
     */
    public static MyLatLng extractMiddlePoint (List<List<MyLatLng>> lines) {
        try {
            List<MyLatLng> mergedSegments = new ArrayList<>();
            for (List<MyLatLng> segment:lines) {
                mergedSegments.addAll(segment);
            }
            return mergedSegments.get(mergedSegments.size()/2);
        }
        catch (Exception e) {}
        return null;
    }

    /**
     * The first point always becomes the starting candidate, even if it lies outside the area. A
     * later point replaces it only if it lies inside the area and is closer to the centre. An
     * empty list returns null.
     */
    public static LatLng getNearestPointToAreaCenter (List<LatLng> points, LatLngBounds area) {
        double dNear = 0;
        LatLng pNear = null;
        LatLng areaCenter = area.getCenter();
        for (LatLng p:points) {
            if (pNear == null) {
                dNear = p.distanceTo(areaCenter);
                pNear = p;
            } else if (area.contains(p)) {
                if (p.distanceTo(areaCenter) < dNear) {
                    dNear = p.distanceTo(areaCenter);
                    pNear = p;
                }
            }
        }
        return pNear;
    }
}
