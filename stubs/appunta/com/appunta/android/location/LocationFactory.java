/*
 * Small replacement of the AR library com.appunta.android (not served by any registry),
 * written from the app's calls.
 */
package com.appunta.android.location;

import android.location.Location;

public class LocationFactory {

    public static Location createLocation(double latitude, double longitude) {
        Location location = new Location("appunta");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    public static Location createLocation(double latitude, double longitude, double altitude) {
        Location location = createLocation(latitude, longitude);
        location.setAltitude(altitude);
        return location;
    }
}
