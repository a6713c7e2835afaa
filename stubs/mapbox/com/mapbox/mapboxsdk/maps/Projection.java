// Stand-in for the Mapbox Maps SDK (com.mapbox.mapboxsdk), written from the app's calls: it draws nothing.
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

/**
 * Web-mercator projection of the map's current camera onto its view, north up: at zoom z the
 * world is 512 * 2^z density-independent pixels wide, as Mapbox's 512 px tiles make it.
 */
public class Projection {
    static final double MAX_LATITUDE = 85.05112878;
    static final double EARTH_RADIUS = 6378137;

    private final MapboxMap map;

    Projection(MapboxMap map) {
        this.map = map;
    }

    /** x of a longitude in a world of width 1. */
    public static double mercatorX(double longitude) {
        return (longitude + 180) / 360;
    }

    /** y of a latitude in a world of height 1 (0 at the north edge). */
    public static double mercatorY(double latitude) {
        double lat = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude)));
        return (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2;
    }

    static LatLng unproject(double x, double y) {
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
        return new LatLng(lat, x * 360 - 180);
    }

    /** Size of the world in screen pixels at the given zoom. */
    double worldSize(double zoom) {
        return 512 * Math.pow(2, zoom) * map.getDensity();
    }

    public PointF toScreenLocation(LatLng location) {
        CameraPosition camera = map.getCameraPosition();
        double world = worldSize(camera.zoom);
        double dx = (mercatorX(location.getLongitude()) - mercatorX(camera.target.getLongitude())) * world;
        double dy = (mercatorY(location.getLatitude()) - mercatorY(camera.target.getLatitude())) * world;
        return new PointF((float) (map.getWidth() / 2.0 + dx), (float) (map.getHeight() / 2.0 + dy));
    }

    public LatLng fromScreenLocation(PointF point) {
        CameraPosition camera = map.getCameraPosition();
        double world = worldSize(camera.zoom);
        double x = mercatorX(camera.target.getLongitude()) + (point.x - map.getWidth() / 2.0) / world;
        double y = mercatorY(camera.target.getLatitude()) + (point.y - map.getHeight() / 2.0) / world;
        return unproject(x, y);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng northWest = fromScreenLocation(new PointF(0, 0));
        LatLng southEast = fromScreenLocation(new PointF(map.getWidth(), map.getHeight()));
        return new VisibleRegion(LatLngBounds.from(northWest.getLatitude(), southEast.getLongitude(),
                southEast.getLatitude(), northWest.getLongitude()));
    }

    /** Metres covered by one screen pixel at the given latitude and the current zoom. */
    public double getMetersPerPixelAtLatitude(double latitude) {
        return Math.cos(Math.toRadians(latitude)) * 2 * Math.PI * EARTH_RADIUS / worldSize(map.getCameraPosition().zoom);
    }
}
