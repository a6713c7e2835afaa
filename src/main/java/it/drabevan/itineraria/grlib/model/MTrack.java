/*
 * Holds a track made of one or more polylines plus its description, length, climbs, difficulty and
 * start and end texts. parseJSON turns a JSON record with a WKT geom into an MTrack, using the
 * first vertex as base point and leaving each absent or zero figure as an empty string.
 * extractPath reads the same kind of path from a GeoJSON-style object. diffCycleLabel and
 * diffWalkLabel turn the difficulty strings set by parseJSON into string resource ids through
 * diffFromIndex.
 */
package it.drabevan.itineraria.grlib.model;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.WKTReader;

import it.drabevan.android.midalib.mapbox.MapViewHelper;
import it.drabevan.android.midalib.mapbox.MyLatLng;
import it.drabevan.itineraria.grlib.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;

public class MTrack extends MBase implements Serializable
{
    public final List<List<MyLatLng>> lines;

    public String description;

    public String length;
    public String climb_up;
    public String climb_down;
    public String max_height;

    public String cycle_percent;
    public String offroad_percent;
    public String coated_percent;

    public String diff_cycle;
    public String diff_walk;

    public String suggested_time;
    public String start_info;
    public String end_info;
    public String signals;

    public String[] images;

    public MTrack(String pk, String slug, String name, String description, MCategory category, List<List<MyLatLng>> lines, MyLatLng basepoint )
    {
        super(pk, slug, name, category, basepoint);

        this.description=description;
        this.lines=lines;
    }

    /**
     * Copies the shared fields into a plain MBase, leaving out lines, figures and images.
     */
    public MBase toBase()
    {
        return new MBase(pk, slug, name, category, basepoint);
    }

    public static MTrack parseJSON(String lang, String pk, MCategory category, JSONObject jo, String[] images) throws Exception
    {
        List<List<MyLatLng>> lines = new ArrayList<>();
        try
        {
            Geometry g = new WKTReader().read(jo.getString("geom"));
            // Each part of the geometry becomes one list of points: a MULTILINESTRING gives one
            // list per line, a single LINESTRING one list, each coordinate passed y before x.
            for(int x=0; x< g.getNumGeometries(); x++)
            {
                Geometry line = g.getGeometryN(x);
                List<MyLatLng> points = new ArrayList<>();
                for(Coordinate c : line.getCoordinates())
                    points.add(new MyLatLng(c.y, c.x));
                lines.add(points);
            }
        }
        catch(Exception e)
        {
            // fall back to a single point at the default map center
            lines.clear();
            // Partial lines are dropped and replaced with one single-point line, so the base point
            // lookup below still succeeds when geom is missing or malformed.
            lines.add(new ArrayList<>());
            lines.get(0).add(new MyLatLng(MapViewHelper.MAP_DEFAULT_CENTER));
            e.printStackTrace();
        }

        // The base point is the first vertex of the first line; a geometry that parses yet yields
        // no points leaves nothing there and this call throws.
        MTrack x = new MTrack
                (
                        pk,
                        jo.getString("slug"),
                        jo.getString("name_"+lang),
                        jo.getString("rb_description_"+lang),
                        category,
                        lines, lines.get(0).get(0)
                );

        // optInt gives 0 for a missing or non-numeric value, and 0 becomes "" so it shows as
        // absent; a length of 1250 stays "1250". The climbs and max_height follow the same rule.
        x.length = Integer.toString(jo.optInt("length", 0));
        if ("0".equals(x.length))
            x.length = "";

        x.climb_up = Integer.toString(jo.optInt("climb_up", 0));
        if ("0".equals(x.climb_up))
            x.climb_up = "";

        x.climb_down = Integer.toString(jo.optInt("climb_down", 0));
        if ("0".equals(x.climb_down))
            x.climb_down = "";

        x.max_height = Integer.toString(jo.optInt("max_height", 0));
        if ("0".equals(x.max_height))
            x.max_height = "";

        // Jsoup keeps only the text of any HTML, so "<p>3 h</p>" becomes "3 h"; a missing field
        // gives "".
        x.suggested_time  = Jsoup.parse(jo.optString("suggested_time_"+lang, "")).text();
        x.start_info      = Jsoup.parse(jo.optString("start_info_"+lang, "")).text();
        x.end_info        = Jsoup.parse(jo.optString("end_info_"+lang, "")).text();
        x.signals         = Jsoup.parse(jo.optString("signals_"+lang, "")).text();

        // Bike and foot fields start empty and are filled only when the record's matching show
        // flag is true.
        x.cycle_percent   = "";
        x.offroad_percent = "";
        x.coated_percent  = "";

        x.diff_cycle  = "";
        x.diff_walk   = "";

        if (jo.optBoolean("show_foot_info", false))
        {
            x.diff_walk = jo.optString("difficulty_foot", "");
        }

        if (jo.optBoolean("show_bike_info", false))
        {
            x.cycle_percent = Integer.toString(jo.optInt("cyclability_percent", 0));
            if ("0".equals(x.cycle_percent))
                x.cycle_percent = "";

            x.offroad_percent = Integer.toString(jo.optInt("offroad_percent", 0));
            if ("0".equals(x.offroad_percent))
                x.offroad_percent = "";

            x.coated_percent = Integer.toString(jo.optInt("coated_percent", 0));
            if ("0".equals(x.coated_percent))
                x.coated_percent = "";

            x.diff_cycle  = jo.optString("difficulty_cycle", "");
        }

        x.images = images;

        return x;
    }

    /**
     * Reads a GeoJSON-style object: a MultiLineString gives one list per line, each pair read as
     * longitude then latitude; a Point gives an empty list; any other type or parse error gives
     * null.
     */
    public static List<List<MyLatLng>> extractPath(JSONObject jo)
    {
        try
        {
            if (jo.getString("type").equals("MultiLineString"))
            {
                List<List<MyLatLng>> res = new ArrayList<>();
                JSONArray path = jo.getJSONArray("coordinates");
                for(int x=0; x<path.length(); x++)
                {
                    JSONArray elem = path.getJSONArray(x);
                    List<MyLatLng> segment = new ArrayList<>();
                    for (int i=0; i<elem.length(); i++)
                    {
                        JSONArray two = elem.getJSONArray(i);
                        MyLatLng coord = new MyLatLng(two.getDouble(1), two.getDouble(0));
                        segment.add(coord);
                    }
                    res.add(segment);
                }
                return res;
            }
            else if (jo.getString("type").equals("Point"))
            {
                return new ArrayList<>();
            }
            return null;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    public int diffCycleLabel()
    {
        return diffFromIndex(diff_cycle);
    }

    public int diffWalkLabel()
    {
        return diffFromIndex(diff_walk);
    }

    /**
     * Maps "1" to "4" to their difficulty strings; any other number, an empty string, null or
     * non-numeric text falls to track_diff_x, so the "" left by a hidden foot or bike section
     * gives track_diff_x.
     */
    public static int diffFromIndex(String index)
    {
        try
        {
            switch (Integer.parseInt(index))
            {
                case 1 : return R.string.track_diff_1;
                case 2 : return R.string.track_diff_2;
                case 3 : return R.string.track_diff_3;
                case 4 : return R.string.track_diff_4;
                default : return R.string.track_diff_x;
            }
        }
        catch (Exception e)
        {
            return R.string.track_diff_x;
        }
    }
}
