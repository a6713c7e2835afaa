package it.drabevan.android.midalib.mapbox;

import android.graphics.Bitmap;

import androidx.core.util.Pair;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.plugins.annotation.Line;
import com.mapbox.mapboxsdk.plugins.annotation.LineOptions;
import com.mapbox.mapboxsdk.plugins.annotation.Symbol;
import com.mapbox.mapboxsdk.plugins.annotation.SymbolOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects what is to be drawn on a Mapbox map: line and symbol options, each paired with an
 * arbitrary object, named icon bitmaps, and a bounding area grown point by point. The source
 * collections are package-private, so code in the same package can read and replace them directly.
 */
public class MapData {
    public static final String PROPERTY_SNIPPET = "snippet";
    public static final String PROPERTY_NAME = "name";

    List<Pair<LineOptions, Object>> srcLines = new ArrayList<>();
    List<Pair<SymbolOptions, Object>> srcSymbols = new ArrayList<>();
    List<Pair<String, Bitmap>> srcIcons = new ArrayList<>();

    Map<Line,Object> placedLines = new HashMap<>();
    Map<Symbol, Object> placedSymbols = new HashMap<>();

    private LatLngBounds area = null;

    /**
     * Icons alone do not count as content.
     */
    public boolean hasContents() {
        return srcLines.size()>0 || srcSymbols.size()>0;
    }

    public List<SymbolOptions> getSimpleSymbols() {
        List<SymbolOptions> out = new ArrayList<>();
        for (Pair<SymbolOptions, Object> s:srcSymbols) {
            out.add(s.first);
        }
        return out;
    }

    /**
     * Returns the live list, so any change a caller makes also changes this object; getSymbols and
     * getLines behave the same.
     */
    public List<Pair<String, Bitmap>> getIcons() {
        return srcIcons;
    }

    public void addIcon(String name, Bitmap icon) {
        this.srcIcons.add(new Pair<>(name,icon));
    }

    public void addSymbol(SymbolOptions s, Object o) {
        this.srcSymbols.add(new Pair<>(s, o));
    }

    public void addSymbols(List<Pair<SymbolOptions, Object>> ss) {
        this.srcSymbols.addAll(ss);
    }

    public List<Pair<SymbolOptions, Object>> getSymbols() {
        return srcSymbols;
    }

    public void addLine(LineOptions l, Object o) {
        this.srcLines.add(new Pair<>(l, o));
    }

    public void addLines(List<Pair<LineOptions, Object>> ll) {
        this.srcLines.addAll(ll);
    }

    public List<Pair<LineOptions, Object>> getLines() {
        return srcLines;
    }

    /**
     * The first point creates a padded 0.02 degree box around itself. Later points extend the
     * existing box through include.
     */
    public void addArea(LatLng a) {
        if (area == null) {
            area = BBoxHelper.forgeBBox(a);
        } else {
            area = area.include(a);
        }
    }

    public void addArea(List<LatLng> apts) {
        if (area == null) {
            // forgeBBox pads a one-point list into a box. Later lists are unioned with the current
            // area.
            area = BBoxHelper.forgeBBox(apts);
        } else {
            area = area.union(BBoxHelper.forgeBBox(apts));
        }
    }

    public LatLngBounds area () { return area; }

    /**
     * Clears the three source lists and sets them to null. Any later call that touches them throws
     * NullPointerException, so call this only once the object is finished with. The area and the
     * two placed maps are left as they are.
     */
    protected void clean() {
        srcLines.clear();
        srcLines = null;
        
        srcSymbols.clear();
        srcSymbols = null;
        
        srcIcons.clear();
        srcIcons = null;
    }

}
