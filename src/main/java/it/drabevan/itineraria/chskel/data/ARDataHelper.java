/*
 * Converts model items into points for the augmented-reality view and its radar, and computes
 * summary values over point lists. forgeARItems builds labelled markers that share one pin image,
 * and forgeARRadarItems builds plain radar points. Items that throw during creation are logged and
 * skipped. The other helpers average altitude, find a view distance and lift low nearby points to
 * the user's altitude.
 */
package it.drabevan.itineraria.chskel.data;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;

import com.appunta.android.location.LocationFactory;
import com.appunta.android.point.Point;
import com.appunta.android.point.impl.SimplePoint;

import it.drabevan.android.midalib.mapbox.MyLatLng;
import it.drabevan.itineraria.chskel.ARActivitySkel;
import it.drabevan.itineraria.chskel.components.ARPoint;
import it.drabevan.itineraria.grlib.model.MBase;

import java.util.ArrayList;
import java.util.List;

public class ARDataHelper {

    /**
     * only points within this distance (meters) from the user get their altitude corrected
     */
    private static final double AR_ALT_FIX_THRESH = 100d;

    /**
     * The item's elevation becomes the location's altitude.
     */
    static Location latlngToLoc(MyLatLng latlng) {
        return LocationFactory.createLocation(latlng.getLatitude(), latlng.getLongitude(), latlng.getElevation());
    }

    /**
     * Returns the mean altitude: two points at 100 and 200 give 150; a null or empty list gives 0.
     */
    public static double extractAverageAltitude(List<Point> points) {

        if (points == null || points.size() == 0)
            return 0;

        double t = 0;

        for (Point p : points)
            t += p.getLocation().getAltitude();

        return t / points.size();
    }

    /**
     * Returns the largest distance plus 10, but never less than 500: 1200 gives 1210, 300 gives
     * 500; a null or empty list gives 0.
     */
    public static double extractMaxDistance(List<Point> points) {

        if (points == null || points.size() == 0)
            return 0;

        double maxd = 0;

        for (Point p : points)
            if (p.getDistance() > maxd)
                maxd = p.getDistance();

        //add a little cushion, with a minimum of 500
        return Math.max(500, maxd + 10);
    }

    /**
     * Works in place: a point within 100 m of loc and lower than it is raised to loc's altitude,
     * while higher or farther points are untouched.
     */
    public static void correctAltitude(List<Point> points, Location loc) {

        for (Point p : points)
            if (p.getLocation().distanceTo(loc) <= AR_ALT_FIX_THRESH && p.getLocation().getAltitude() < loc.getAltitude())
                p.getLocation().setAltitude(loc.getAltitude());
    }

    public static List<Point> forgeARItems(ARActivitySkel act, List<MBase> itemList, Bitmap mLogo) {

        List<Point> outPoints = new ArrayList<Point>();

        //unique pin drawable
        BitmapDrawable pinDrw = new BitmapDrawable(act.getResources(), mLogo);

        try {

            for (MBase item : itemList) {

                // A failure on one item is logged and that item is left out; the outer catch keeps
                // the points built so far if the loop itself fails.
                try {
                    ARPoint ph = new ARPoint(item.name, pinDrw, latlngToLoc(item.basepoint), act.getArRenderer(), act.getMarkerSize(), act.getMarkerTextColor(), Integer.MAX_VALUE);
                    ph.setRelatedObject(item);
                    outPoints.add(ph);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return outPoints;
    }

    public static List<Point> forgeARRadarItems(ARActivitySkel act, List<MBase> itemList) {

        List<Point> outPoints = new ArrayList<Point>();

        // A null list yields an empty result.
        if(itemList!=null)
            for (MBase item : itemList) {

                try {
                    // The point id is the name's hashCode, so items with equal names get equal
                    // ids.
                    Point ph = new SimplePoint(item.name.hashCode(), latlngToLoc(item.basepoint), act.getRadarRenderer());
                    outPoints.add(ph);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        return outPoints;
    }
}
