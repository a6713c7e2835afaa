/*
 * Holds a latitude, longitude and integer elevation that Java serialization can store, converting
 * from Mapbox LatLng and platform Location and back to LatLng; distance and list conversion go
 * through LatLng.
 */
package it.drabevan.android.midalib.mapbox;

import android.location.Location;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Serializable point (LatLng is not), with an optional elevation in metres.
 */
public class MyLatLng implements Serializable {

    /**
     * A fixed id keeps stored instances readable as long as the fields stay compatible.
     */
    private static final long serialVersionUID = 4326741392174520718L;

    private final double latitude;
    private final double longitude;
    /**
     * GPXParser.INVALID_ELEVATION (-999) when unknown.
     */
    private final int elevation;

    public MyLatLng(double latitude, double longitude) {
        this(latitude, longitude, GPXParser.INVALID_ELEVATION);
    }

    public MyLatLng(double latitude, double longitude, int elevation) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.elevation = elevation;
    }

    public MyLatLng(LatLng latLng) {
        this(latLng.getLatitude(), latLng.getLongitude());
    }

    public MyLatLng(Location location) {
        // Altitude is cast to int, dropping the fraction toward zero: 12.9 m becomes 12.
        this(location.getLatitude(), location.getLongitude(),
                location.hasAltitude() ? (int) location.getAltitude() : GPXParser.INVALID_ELEVATION);
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getElevation() {
        return elevation;
    }

    /**
     * A new LatLng each call; the elevation is not carried over.
     */
    public LatLng getLatLng() {
        return new LatLng(latitude, longitude);
    }

    /**
     * Great-circle distance in metres.
     */
    public double distanceTo(MyLatLng other) {
        return getLatLng().distanceTo(other.getLatLng());
    }

    /**
     * Returns a new list in the same order; an empty input gives an empty list.
     */
    public static List<LatLng> castLatLng(List<MyLatLng> points) {
        List<LatLng> out = new ArrayList<>();
        for (MyLatLng p : points)
            out.add(p.getLatLng());
        return out;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MyLatLng))
            return false;
        MyLatLng other = (MyLatLng) o;
        // Elevation counts too, so the same point with -999 and with 120 m are not equal.
        return latitude == other.latitude && longitude == other.longitude && elevation == other.elevation;
    }

    @Override
    public int hashCode() {
        // Elevation is left out of the hash, so points that differ only in elevation share a hash.
        return Double.hashCode(latitude) * 31 + Double.hashCode(longitude);
    }
}
