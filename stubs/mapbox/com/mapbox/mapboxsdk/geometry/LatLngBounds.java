// Stand-in for the Mapbox Maps SDK (com.mapbox.mapboxsdk), written from the app's calls: it draws nothing.
package com.mapbox.mapboxsdk.geometry;

import java.util.List;

public class LatLngBounds {
    private final double latNorth;
    private final double lonEast;
    private final double latSouth;
    private final double lonWest;

    LatLngBounds(double latNorth, double lonEast, double latSouth, double lonWest) {
        this.latNorth = latNorth;
        this.lonEast = lonEast;
        this.latSouth = latSouth;
        this.lonWest = lonWest;
    }

    /**
     * Nothing is checked here, whereas the Mapbox from throws IllegalArgumentException for NaN
     * values, a latitude outside -90..90, or latNorth below latSouth.
     */
    public static LatLngBounds from(double latNorth, double lonEast, double latSouth, double lonWest) {
        return new LatLngBounds(latNorth, lonEast, latSouth, lonWest);
    }

    public double getLatNorth() {
        return latNorth;
    }

    public double getLatSouth() {
        return latSouth;
    }

    public double getLonEast() {
        return lonEast;
    }

    public double getLonWest() {
        return lonWest;
    }

    public double getLatitudeSpan() {
        return Math.abs(latNorth - latSouth);
    }

    public double getLongitudeSpan() {
        return Math.abs(lonEast - lonWest);
    }

    public LatLng getCenter() {
        return new LatLng((latNorth + latSouth) / 2, (lonEast + lonWest) / 2);
    }

    public boolean contains(LatLng point) {
        double lat = point.getLatitude();
        double lon = point.getLongitude();
        return lat >= latSouth && lat <= latNorth && lon >= lonWest && lon <= lonEast;
    }

    public LatLngBounds include(LatLng point) {
        return new LatLngBounds(Math.max(latNorth, point.getLatitude()), Math.max(lonEast, point.getLongitude()),
                Math.min(latSouth, point.getLatitude()), Math.min(lonWest, point.getLongitude()));
    }

    public LatLngBounds union(LatLngBounds b) {
        return new LatLngBounds(Math.max(latNorth, b.latNorth), Math.max(lonEast, b.lonEast),
                Math.min(latSouth, b.latSouth), Math.min(lonWest, b.lonWest));
    }

    public static final class Builder {
        private LatLngBounds bounds;
        private int count;

        public Builder include(LatLng point) {
            count++;
            bounds = bounds == null
                    ? new LatLngBounds(point.getLatitude(), point.getLongitude(), point.getLatitude(), point.getLongitude())
                    : bounds.include(point);
            return this;
        }

        public Builder includes(List<LatLng> points) {
            for (LatLng p : points) {
                include(p);
            }
            return this;
        }

        public LatLngBounds build() {
            // Fewer than two include calls (duplicates count) end in IllegalStateException here;
            // the Mapbox builder throws InvalidLatLngBoundsException instead.
            if (count < 2) {
                throw new IllegalStateException("Cannot create a LatLngBounds from " + count + " points");
            }
            return bounds;
        }
    }
}
