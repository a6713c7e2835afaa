package it.drabevan.itineraria.grlib.model;

import android.location.Location;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.io.WKTReader;

import it.drabevan.android.midalib.mapbox.MyLatLng;
import it.drabevan.itineraria.grlib.GRInterface;
import it.drabevan.itineraria.grlib.GRUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.List;

/**
 * What every list shows of a resource: ids, name, category and one point on the map.
 */
public class MBase implements Serializable {

    public final String pk;
    public final String slug;
    public final String name;
    public final MCategory category;
    public final MyLatLng basepoint;

    /**
     * Metres from the last location given to updateDistance; null until then.
     */
    public Double distance = null;

    public MBase(String pk, String slug, String name, MCategory category, MyLatLng basepoint) {
        this.pk = pk;
        this.slug = slug;
        this.name = name;
        this.category = category;
        this.basepoint = basepoint;
    }

    /**
     * GeoJSON positions are [longitude, latitude]. A Point gives itself, a line its first point.
     */
    public static MyLatLng extractBasePoint(JSONObject geometry) throws Exception {
        Object coords = geometry.get("coordinates");
        while (((JSONArray) coords).get(0) instanceof JSONArray)
            coords = ((JSONArray) coords).get(0);
        JSONArray pos = (JSONArray) coords;
        return new MyLatLng(pos.getDouble(1), pos.getDouble(0));
    }

    /**
     * WKT order is x, y. Points give themselves, tracks their first point.
     */
    public static MyLatLng extractBasePoint(GRInterface.GRResourceType type, String wktGeom) throws Exception {
        Coordinate c = new WKTReader().read(wktGeom).getCoordinate();
        return new MyLatLng(c.y, c.x);
    }

    public void updateDistance(Location location) {
        if (location != null && basepoint != null)
            distance = basepoint.distanceTo(new MyLatLng(location));
    }

    public static void updateDistance(List<? extends MBase> items, Location location) {
        for (MBase item : items)
            item.updateDistance(location);
    }

    /**
     * "" while the distance is unknown.
     */
    public String getDistanceFormatted() {
        return distance == null ? "" : GRUtils.formatDistance(distance);
    }
}
