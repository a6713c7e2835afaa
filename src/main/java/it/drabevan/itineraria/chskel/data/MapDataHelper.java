/*
 * Draws tracks and category markers onto a MapData. Each polyline becomes a themed line and its
 * points are added to the map area. For markers, a category's icon is registered under its slug
 * before any symbol names that slug as its image. POI symbols carry a name and snippet and pass
 * the base as their reference; other symbols pass null.
 */
package it.drabevan.itineraria.chskel.data;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.gson.JsonObject;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.plugins.annotation.LineOptions;
import com.mapbox.mapboxsdk.plugins.annotation.SymbolOptions;
import com.mapbox.mapboxsdk.utils.ColorUtils;

import it.drabevan.android.midalib.mapbox.MapData;
import it.drabevan.android.midalib.mapbox.MyLatLng;
import it.drabevan.itineraria.chskel.R;
import it.drabevan.itineraria.grlib.model.MBase;
import it.drabevan.itineraria.grlib.model.MCategory;

import java.util.HashSet;
import java.util.List;

public class MapDataHelper {

    /**
     * Same as the four-argument version, with no reference object attached to the lines.
     */
    public static LatLng addPath(Context ctx, MapData mapData, List<List<MyLatLng>> pathList) {
        return addPath(ctx, mapData, pathList, null);
    }

    /**
     * Adds every polyline as a line tagged with ref and adds its points to the area. Returns the
     * first point of the first polyline, or null if the list is empty or a step throws. Lines
     * added before the error stay on the map.
     */
    public static LatLng addPath(Context ctx, MapData mapData, List<List<MyLatLng>> pathList, Object ref) {
        LatLng position = null;
        try {
            for (List<MyLatLng> poly : pathList) {
                LineOptions lineOptions = lineOptions(ctx, poly);
                mapData.addLine(lineOptions, ref);
                mapData.addArea(MyLatLng.castLatLng(poly));
            }

            // An empty pathList or empty first polyline throws here, and the catch leaves position
            // null.
            position = pathList.get(0).get(0).getLatLng();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return position;
    }

    /**
     * Color and width come from resources, so every track line looks the same; the color is turned
     * into the RGBA string the line options expect.
     */
    public static LineOptions lineOptions(Context ctx, List<MyLatLng> poly) {
        return new LineOptions().
                withLatLngs(MyLatLng.castLatLng(poly)).
                withLineColor(ColorUtils.colorToRgbaString(ctx.getResources().getColor(AppTheme.COLOR_TRACK_R))).
                withLineWidth(ctx.getResources().getDimension(R.dimen.map_track_width));
    }

    public static void addPathForNav(Context ctx, MapData mapData, List<List<MyLatLng>> pathList) {
        addPathForNav(ctx, mapData, pathList, null);
    }

    /**
     * Same drawing as addPath, but no start position is computed, so an empty list is not an
     * error.
     */
    public static void addPathForNav(Context ctx, MapData mapData, List<List<MyLatLng>> pathList, Object ref) {
        try {
            for (List<MyLatLng> poly : pathList) {
                LineOptions lineOptions = lineOptions(ctx, poly);
                mapData.addLine(lineOptions, ref);
                mapData.addArea(MyLatLng.castLatLng(poly));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Registers the category icon first, because addSymbol refers to it by slug.
     */
    public static void addMarker(Context ctx, final MapData mapData, MBase base, boolean isPOI, boolean admitDiff, boolean regenerateArea) {
        addIcon(ctx, admitDiff, mapData, base.category);
        addSymbol(ctx, mapData, base, isPOI, admitDiff, regenerateArea);
    }

    /**
     * Places the symbol at the base point with the icon named by the category slug. Only POIs get
     * name and snippet data and pass the base as reference. With regenerateArea the point is added
     * to the area.
     */
    private static void addSymbol(final Context ctx, MapData mapData, MBase base, boolean isPOI, boolean admitDiff, boolean regenerateArea) {
        SymbolOptions s = new SymbolOptions();
        s = s.
                withLatLng(base.basepoint.getLatLng()).
                withIconImage(base.category.slug);
        if (isPOI) {
            JsonObject props = new JsonObject();
            props.addProperty("name", base.name);
            props.addProperty("snippet", base.category.name);
            s = s.withData(props);
        }


        mapData.addSymbol(s, (isPOI ? base : null));
        if (regenerateArea) {
            mapData.addArea(s.getLatLng());
        }
    }

    /**
     * A null list adds nothing. Each category's icon is registered once: three bases in two
     * categories give two addIcon calls and three symbols.
     */
    public static void addMarkers(final Context ctx, MapData mapData, List<MBase> bases, boolean isPOI, boolean admitDiff, boolean regenerateArea) {
        if (bases == null) {
            return;
        }

        HashSet<String> done = new HashSet<>();
        for (MBase base : bases) {
            if (!done.contains(base.category.slug)) {
                addIcon(ctx, admitDiff, mapData, base.category);
                done.add(base.category.slug);
            }
            addSymbol(ctx, mapData, base, isPOI, admitDiff, regenerateArea);
        }
    }

    public static int mapMarkerSize(Context ctx) {
        return ctx.getResources().getDimensionPixelSize(R.dimen.map_marker_size);

    }

    /**
     * The bitmap is sized by mapMarkerSize and stored under the category slug, the name symbols
     * use as their icon image.
     */
    public static void addIcon(Context ctx, boolean admitDiff, MapData mapData, MCategory category) {
        Bitmap bmp = category.getIcon(mapMarkerSize(ctx), admitDiff, ctx);
        mapData.addIcon(category.slug, bmp);
    }
}
