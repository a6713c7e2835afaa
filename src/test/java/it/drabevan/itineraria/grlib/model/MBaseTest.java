/*
 * Tests MBase.extractBasePoint on GeoJSON objects and WKT strings, where both give longitude first
 * and MyLatLng takes latitude first. It also tests the distance text that updateDistance sets from
 * a device Location and GRUtils.formatDistance's switch from metres to kilometres.
 */
package it.drabevan.itineraria.grlib.model;

import static org.junit.Assert.assertEquals;

import android.location.Location;

import it.drabevan.android.midalib.mapbox.MyLatLng;
import it.drabevan.itineraria.grlib.GRInterface;
import it.drabevan.itineraria.grlib.GRUtils;

import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MBaseTest {

    @Test
    public void basePointsFromGeoJsonAndWkt() throws Exception {
        // GeoJSON positions are [lng, lat]; a line gives its first point
        assertEquals(new MyLatLng(46.05, 11.12),
                MBase.extractBasePoint(new JSONObject("{\"type\":\"Point\",\"coordinates\":[11.12,46.05]}")));
        assertEquals(new MyLatLng(46.0, 11.0), MBase.extractBasePoint(new JSONObject(
                "{\"type\":\"MultiLineString\",\"coordinates\":[[[11.0,46.0],[11.1,46.1]],[[11.2,46.2],[11.3,46.3]]]}")));
        // WKT order is x y
        assertEquals(new MyLatLng(46.05, 11.12),
                MBase.extractBasePoint(GRInterface.GRResourceType.POI, "POINT (11.12 46.05)"));
        assertEquals(new MyLatLng(46.0, 11.0),
                MBase.extractBasePoint(GRInterface.GRResourceType.TRACK, "MULTILINESTRING ((11.0 46.0, 11.1 46.1))"));
    }

    @Test
    public void distanceFromTheDeviceAndItsFormat() {
        // An English locale gives a dot as the decimal separator in "1.0 km".
        Locale.setDefault(Locale.ENGLISH);
        MBase item = new MBase("1", "a", "A", null, new MyLatLng(46.0, 11.0));
        // Before updateDistance the text is empty.
        assertEquals("", item.getDistanceFormatted());

        Location here = new Location("test");
        here.setLatitude(46.0);
        here.setLongitude(11.01);
        item.updateDistance(here);
        // At latitude 46, 0.01 degrees of longitude is about 111320 m × 0.01 × cos 46° ≈ 773 m;
        // the computed value shows as "772 m".
        assertEquals("772 m", item.getDistanceFormatted());

        // 999.4 rounds to "999 m"; from 1000 the text is kilometres with one decimal, so 12460
        // gives "12.5 km".
        assertEquals("999 m", GRUtils.formatDistance(999.4));
        assertEquals("1.0 km", GRUtils.formatDistance(1000));
        assertEquals("12.5 km", GRUtils.formatDistance(12460));
    }
}
