/*
 * Wraps a Mapbox MapView placed in a container's mapPlaceholder frame and drives its setup, data
 * loading, annotations, callouts and camera. The constructor builds the view and calls onCreate,
 * and initClean later waits for the map and style. Once they are ready it sets up the location
 * component, the line and symbol managers, optional clustering and the scale bar, then runs a
 * task. initMap uses that to start a MapDataLoadTask, whose result returns through processToMap,
 * which redraws symbols and lines and records in lastData which annotation belongs to which caller
 * object. Map clicks go to clusters, symbols or lines, and may open one callout MarkerView; the
 * host forwards lifecycle calls, and onDestroy clears mapView, which later callbacks check.
 */
package it.drabevan.android.midalib.mapbox;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.util.Pair;

import com.google.gson.JsonElement;
import com.mapbox.android.core.location.LocationEngine;
import com.mapbox.geojson.Feature;
import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.R;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.location.LocationComponentActivationOptions;
import com.mapbox.mapboxsdk.location.LocationComponentOptions;
import com.mapbox.mapboxsdk.location.modes.CameraMode;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.MapboxMapOptions;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.plugins.annotation.Annotation;
import com.mapbox.mapboxsdk.plugins.annotation.Line;
import com.mapbox.mapboxsdk.plugins.annotation.LineManager;
import com.mapbox.mapboxsdk.plugins.annotation.LineOptions;
import com.mapbox.mapboxsdk.plugins.annotation.Symbol;
import com.mapbox.mapboxsdk.plugins.annotation.SymbolManager;
import com.mapbox.mapboxsdk.plugins.annotation.SymbolOptions;
import com.mapbox.mapboxsdk.plugins.markerview.MarkerView;
import com.mapbox.mapboxsdk.plugins.markerview.MarkerViewManager;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.Property;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonOptions;
import com.mapbox.mapboxsdk.style.sources.Source;

import it.drabevan.android.midalib.graphics.ViewHelper;
import it.drabevan.android.midalib.helpers.LocationEngineHelpers;
import it.drabevan.android.midalib.mapbox.bubble.BubbleLayout;
import it.drabevan.android.midalib.mapbox.plugins.ScaleBarPlugin;

import java.util.List;

/**
 * Subclasses must supply customInitOpts and may override initStatic, the location-component hooks,
 * customInitPlugin and populateInfoWindow to change behaviour.
 */
public abstract class MapViewHelper {

    /**
     * The icon name and layer id for cluster count labels; queryMapForClusters searches rendered
     * features in this layer id.
     */
    private static final String CLUSTER_ICON_NAME = "cluster";
    private static final String CLUSTER_LAYER_ID = "SYMBOL_LAYER_COUNT_LAYER_ID";

    /**
     * Mutable statics, read when a helper is built or when centerUser is called, so changing them
     * affects later helpers and calls: start camera, start zoom and user zoom.
     */
    public static LatLng MAP_DEFAULT_CENTER = new LatLng(45.692420, 9.672874);
    public static int MAP_DEFAULT_ZOOM = 10;
    public static int MAP_USER_ZOOM = 16;

    /**
     * Layout inflated for the callout on the first showInfoWindow and reused after;
     * populateInfoWindow fills infowindow_title and infowindow_description if present.
     */
    public static int INFOW_LAYOUT = R.layout.mapbox_infowindow_content;

    /**
     * Default callback whose methods do nothing or return defaults; override only what is needed.
     * The constructor uses a fresh instance when null is passed, so the helper calls it without
     * null checks.
     */
    public static class OnMapCallback {

        /**
         * Preferred area for centerContent; null falls back to the area of the loaded data.
         */
        public LatLngBounds getContentArea() {
            return null;
        }

        /**
         * Called on a background thread by MapDataLoadTask; returning null leaves the current
         * annotations drawn but sets lastData to null, so clicks are then ignored.
         */
        public MapData loadMapData(MapViewHelper provider) {
            return null;
        }

        /**
         * Returning true keeps MapDataLoadTask from moving the camera after a load.
         */
        public boolean postLoad(MapViewHelper provider) {
            return false;
        }

        public void toggleProgress(boolean visible) {
        }

        /**
         * Return true to open the callout; by default only symbols registered with a non-null
         * object open it.
         */
        public boolean onSymbolClick(Symbol symbol, Object placed) {
            return placed != null;
        }

        /**
         * Lines open no callout unless this is overridden to return true.
         */
        public boolean onLineClick(Line line, Object placed) {
            return false;
        }

        /**
         * Called after populateInfoWindow has set the title and description, so it can change the
         * view further.
         */
        public void onInfoWindowOpen(View content, Object placed) {
        }

        public void onInfoWindowClose() {
        }

        public boolean onInfoWindowClick(Object placed) {
            return false;
        }
    }

    /**
     * Passing one to the constructor makes a mini map: touches are consumed and each finger lift
     * calls onClick.
     */
    public interface OnMiniMapClick {
        public void onClick();
    }

    /**
     * Must run before any MapView is created, to set up the Mapbox singleton with the access
     * token.
     */
    public static void initMap(Context ctx, String mapAccessToken) {
        Mapbox.getInstance(ctx, mapAccessToken);
    }

    /**
     * Ids of the layers the line and symbol managers added, captured right after each manager is
     * created; click queries filter rendered features by them.
     */
    private String LINE_LAYER_ID = "";
    private String SYMBOL_LAYER_ID = "";
    /**
     * Font and text size resource for cluster count labels; subclasses can change them in
     * initStatic, which runs before the style is set up.
     */
    protected String CLUSTER_FONT = "Roboto Regular";
    protected int CLUSTER_TEXT_SIZE_R = it.drabevan.android.midalib.R.dimen.texted_drawable_text_size;

    protected MapView mapView;
    protected MapboxMap realMap;

    /**
     * The pending MapDataLoadTask; initMap cancels it before starting another, and the task sets
     * it to null after drawing.
     */
    protected AsyncTask<Void, Void, MapData> asMap;

    protected String mapStyleString;
    protected OnMapCallback callback;
    /**
     * Data last given to processToMap; its maps link created annotations to caller objects for
     * clicks, and its area is used for centring.
     */
    protected MapData lastData;

    protected MarkerViewManager markerViewManager;
    protected SymbolManager symMgr;
    protected LineManager linMgr;

    /**
     * The open callout marker, its reused view and the layout listener that repositions it;
     * showInfoWindow replaces them, closeAllInfoWindows removes the marker.
     */
    protected MarkerView markerView;
    protected View calloutView;
    protected View.OnLayoutChangeListener calloutLayoutListener;

    /**
     * Assigned from the constructor argument right after initStatic, so a value set in initStatic
     * is overwritten.
     */
    protected boolean CLUSTER_SYMBOLS = false;
    /**
     * Enables the scale bar in customInitPlugin; a SCALE_COLOR of 0 uses the plugin's constructor
     * without a colour.
     */
    protected boolean SHOW_SCALE = false;

    protected int SCALE_COLOR = 0;

    private MapboxMapOptions commonInitOpts(Context ctx, boolean isMiniMap) {
        return commonInitOpts(ctx, MAP_DEFAULT_CENTER, MAP_DEFAULT_ZOOM, isMiniMap);
    }

    /**
     * Shared options: texture mode, north-up with no tilt or rotation, no compass or logo,
     * attribution only on full maps. The subclass adjusts them last and returns what the MapView
     * is built with.
     */
    private MapboxMapOptions commonInitOpts(Context ctx, LatLng start, int zoomStart, boolean isMiniMap) {
        return customInitOpts(ctx, isMiniMap, MapboxMapOptions.createFromAttributes(ctx, null)
            .textureMode(true)
            .camera(new CameraPosition.Builder()
                .target(start)
                .zoom(zoomStart)
                .build())
            .compassEnabled(false)
            .tiltGesturesEnabled(false)
            .rotateGesturesEnabled(false)
            .attributionEnabled(!isMiniMap)
            .attributionMargins(new int[]{5,5,0,0})
            .logoEnabled(false)
        );
    }

    protected abstract MapboxMapOptions customInitOpts(Context ctx, boolean isMiniMap, MapboxMapOptions opts);

    /**
     * Default location styling: accuracy circle at 25% opacity and no stale state, applied on top
     * of the component's current options.
     */
    protected LocationComponentOptions.Builder initLocationComponentOptions(Context ctx, LocationComponentOptions.Builder builder) {
        return builder.accuracyAlpha(0.25f)
                .enableStaleState(false)
        ;
    }

    /**
     * Called after activation and styling; with CameraMode.NONE the camera does not follow the
     * user.
     */
    protected void initLocationComponent(Context ctx, LocationComponent component) {
        // Set the component's camera mode (no tracking)
        component.setCameraMode(CameraMode.NONE);

        // Set the component's render mode (normal)
        component.setRenderMode(18);
    }

    /**
     * Hook run first in the constructor, before the MapView is built, so fields read later, such
     * as cluster font, scale settings or the static defaults, can be set here.
     */
    protected void initStatic() {
    }

    /**
     * Runs after the annotation managers once the style has loaded, when both mapView and realMap
     * are set as the scale bar needs.
     */
    protected void customInitPlugin() {
        if (SHOW_SCALE) {
            ScaleBarPlugin scaleBarPlugin = (SCALE_COLOR != 0 ?
                new ScaleBarPlugin(mapView, realMap, SCALE_COLOR) :
                new ScaleBarPlugin(mapView, realMap)
            );
            // Margins apply only when exactly four values are given, in setMargins order.
            if (SCALE_MARGINS != null && SCALE_MARGINS.length == 4) {
                scaleBarPlugin.setMargins(SCALE_MARGINS[0], SCALE_MARGINS[1], SCALE_MARGINS[2], SCALE_MARGINS[3]);
            }
        }
    }

    /**
     * Scale bar margins, read only when SHOW_SCALE is set.
     */
    protected int[] SCALE_MARGINS = null;

    /**
     * Empties the placeholder before adding the new MapView, so the container holds one map at a
     * time. A non-null miniMapClick turns off attribution and consumes touches. The map is not
     * usable until initClean or initMap has run.
     */
    public MapViewHelper(Context ctx, Bundle bundle, @NonNull View container, String style, OnMapCallback callback, OnMiniMapClick miniMapClick, boolean clusterSymbols) {
        ((ViewGroup)container.findViewById(it.drabevan.android.midalib.R.id.mapPlaceholder)).removeAllViews();
        initStatic();
        this.CLUSTER_SYMBOLS = clusterSymbols;

        this.mapStyleString = style;

        // Anonymous subclass that refuses focus whether it is queried, requested or set, so the
        // map never takes focus.
        mapView = new MapView(ctx, commonInitOpts(ctx, (miniMapClick != null))) {

            @Override
            public boolean isFocused() {
                return false;
            }

            @Override
            public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
                return false;
            }

            @Override
            public void setFocusable(boolean focusable) {
                super.setFocusable(false);
            }

            @Override
            public boolean dispatchTouchEvent(MotionEvent ev) {
                // In mini-map mode every event is consumed so the map never pans or zooms; only
                // ACTION_UP calls onClick, giving one call per tap.
                if (miniMapClick != null) {
                    if (ev.getAction() == MotionEvent.ACTION_UP) {
                        miniMapClick.onClick();
                    }
                    return true;
                } else {
                    return super.dispatchTouchEvent(ev);
                }
            }
        };
        ((FrameLayout)container.findViewById(it.drabevan.android.midalib.R.id.mapPlaceholder)).addView(mapView);

        mapView.setFocusable(false);

        // A null callback is replaced so the rest of the helper never checks it.
        this.callback = callback != null ? callback : new OnMapCallback();

        lastData = null;

        realMap = null;
        asMap = null;

        // Passes the saved state on; the host must still forward onStart, onResume and the other
        // lifecycle calls.
        mapView.onCreate(bundle);
    }

    public MapViewHelper(Context ctx, Bundle bundle, @NonNull View container, String style, OnMapCallback callback, boolean clusterSymbols) {
        this(ctx, bundle, container, style, callback, null, clusterSymbols);
    }

    /**
     * Static helpers act on the container's views by id and need no helper instance.
     */
    public static void setHeight(View container, int height) {
        ViewHelper.setViewHeight(container.findViewById(it.drabevan.android.midalib.R.id.mapPlaceholder), height);
    }

    public static void toggleMapFrame(View container, boolean visible) {
        container.findViewById(it.drabevan.android.midalib.R.id.mapPlaceholder).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public static boolean isVisible(View container) {
        return container.findViewById(it.drabevan.android.midalib.R.id.mapPlaceholder).getVisibility() == View.VISIBLE;
    }

    /**
     * Does nothing when the container or its mapProgress view is missing.
     */
    public static void toggleMapProgress(View container, boolean visible) {
        if (container != null && container.findViewById(it.drabevan.android.midalib.R.id.mapProgress) != null) {
            container.findViewById(it.drabevan.android.midalib.R.id.mapProgress).setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void initClean(Runnable postTask) {
        if (mapView != null) {
            if (realMap == null) {
                // The map and style load asynchronously. If onDestroy has cleared mapView first,
                // nothing is set up. postTask runs only once the style is loaded; on later calls
                // the map exists and it runs as soon as its style is loaded.
                mapView.getMapAsync(map -> {
                    if (mapView == null) {
                        return;
                    }
                    this.realMap = map;
                    map.setStyle(mapStyleString, style -> {
                        // The location component and managers need the loaded style, and
                        // customInitPlugin runs after them; postTask comes last so it finds
                        // everything set up.
                        initLocationManager(style);
                        initAnnotationManager(style);
                        customInitPlugin();
                        postTask.run();
                    });
                });
            } else {
                // The map may still be loading its style: the task waits for it.
                realMap.getStyle(style -> postTask.run());
            }
        }
    }

    /**
     * Activates the component with the default location engine and applies
     * initLocationComponentOptions over its current options. It then calls initLocationComponent
     * and finally makes the component visible.
     */
    protected void initLocationManager(Style style) {
        LocationComponent locationComponent = realMap.getLocationComponent();

        // Set the LocationComponent activation options
        LocationComponentActivationOptions locationComponentActivationOptions =
                LocationComponentActivationOptions.builder(mapView.getContext(), style)
                        .useDefaultLocationEngine(true)
                        .build();

        // Activate with the LocationComponentActivationOptions object
        locationComponent.activateLocationComponent(locationComponentActivationOptions);

        // Apply style options to the LocationComponent
        locationComponent.applyStyle(initLocationComponentOptions(mapView.getContext(),
                locationComponent.getLocationComponentOptions().toBuilder())
                .build()
        );

        initLocationComponent(mapView.getContext(), locationComponent);

        // Enable to make component visible
        locationComponent.setLocationComponentEnabled(true);
    }

    /**
     * Returns if all three managers exist, so a second call adds no duplicate managers or click
     * listeners.
     */
    protected void initAnnotationManager(Style style) {
        if (markerViewManager != null && linMgr != null && symMgr != null) {
            return;
        }
        markerViewManager = new MarkerViewManager(mapView, realMap);
        // Click listeners are added in the order: close callout, clusters, symbols, lines.
        // Returning false here lets the click reach the others, so an open callout closes before a
        // new one opens.
        realMap.addOnMapClickListener(click -> {
            closeAllInfoWindows();
            return false;
        });

        linMgr = new LineManager(mapView, realMap, style);
        // Right after creation the manager's layer is the newest in the style, so its id is read
        // now, before more layers are added.
        LINE_LAYER_ID = lastLayerID(style);

        // With clustering, nearby symbols merge into clusters up to zoom 14; above that each one
        // shows alone.
        GeoJsonOptions opts = (CLUSTER_SYMBOLS ? new GeoJsonOptions().withCluster(true).withClusterMaxZoom(14) : null);
        symMgr = new SymbolManager(mapView, realMap, style, null, opts);
        // Symbol icons may overlap instead of hiding one another.
        symMgr.setIconAllowOverlap(true);
        SYMBOL_LAYER_ID = lastLayerID(style);

        List<Source> sources = style.getSources();
        // The cluster labels use the last source, the one the symbol manager has just added.
        setUpClusterLayer(style, sources.get(sources.size()-1).getId());

        realMap.addOnMapClickListener(click -> {
            // A symbol hit consumes the click, so the line listener is not asked.
            Symbol symbol = queryMapForSymbol(click);
            if (symbol != null) {
                symbolClick(symbol, click);
                return true;
            }
            return false;
        });
        realMap.addOnMapClickListener(click -> {
            Line line = queryMapForLine(click);
            if (line != null) {
                lineClick(line, click);
                return true;
            }
            return false;
        });
    }

    /**
     * Expects the style to have at least one layer; called just after a manager adds its own.
     */
    private String lastLayerID(Style style) {
        List<Layer> layers = style.getLayers();
        return layers.get(layers.size()-1).getId();
    }

    /**
     * Adds a black-tinted cluster icon and a count-label layer over the cluster source. A click on
     * a label zooms one level in at that point and consumes the click.
     */
    private void setUpClusterLayer(Style loadedMapStyle, String clusterSourceId) {
        if (!CLUSTER_SYMBOLS) {
            return;
        }

        Resources res = mapView.getResources();
        Drawable icon = res.getDrawable(it.drabevan.android.midalib.R.drawable.marker_cluster);
        DrawableCompat.setTintMode(icon, PorterDuff.Mode.SRC_IN);
        DrawableCompat.setTint(icon, res.getColor(android.R.color.black));
        loadedMapStyle.addImage(CLUSTER_ICON_NAME, icon);

        SymbolLayer countLabel = new SymbolLayer(CLUSTER_LAYER_ID, clusterSourceId);
        countLabel.setProperties(
                PropertyFactory.textField(Expression.toString(Expression.get("point_count"))),
                PropertyFactory.textAnchor(Property.TEXT_ANCHOR_CENTER),
                PropertyFactory.textOffset(new Float[]{0f, 0.1f}),
                PropertyFactory.textSize(res.getDimension(CLUSTER_TEXT_SIZE_R)),
                PropertyFactory.textFont(new String[]{CLUSTER_FONT}),
                PropertyFactory.textIgnorePlacement(true),
                PropertyFactory.textAllowOverlap(true),
                PropertyFactory.iconImage(CLUSTER_ICON_NAME)
        );
        // Only clusters match: a cluster of 5 shows "5", while single points have no point_count
        // and are not drawn by this layer.
        countLabel.setFilter(Expression.gte(Expression.get("point_count"), 2));
        loadedMapStyle.addLayer(countLabel);

        realMap.addOnMapClickListener(point -> {
            if (queryMapForClusters(point)) {
                zoomIn(point);
                return true;
            }
            return false;
        });
    }

    private Line queryMapForLine(LatLng point) {
        return queryMapForLine(realMap.getProjection().toScreenLocation(point));
    }

    /**
     * Takes the first rendered feature in the line layer under the point and maps its "id"
     * property back to the Line the manager created; null when nothing is there.
     */
    Line queryMapForLine(@NonNull final PointF pointf) {
        List<Feature> features = realMap.queryRenderedFeatures(pointf, LINE_LAYER_ID);
        if (!features.isEmpty()) {
            long id = features.get(0).getProperty("id").getAsLong();
            return linMgr.getAnnotations().get(id);
        }
        return null;
    }

    private Symbol queryMapForSymbol(LatLng point) {
        return queryMapForSymbol(realMap.getProjection().toScreenLocation(point));
    }

    /**
     * Same lookup as queryMapForLine, on the symbol layer and symbol manager.
     */
    Symbol queryMapForSymbol(@NonNull final PointF pointf) {
        List<Feature> features = realMap.queryRenderedFeatures(pointf, SYMBOL_LAYER_ID);
        if (!features.isEmpty()) {
            long id = features.get(0).getProperty("id").getAsLong();
            return symMgr.getAnnotations().get(id);
        }
        return null;
    }

    private boolean queryMapForClusters(LatLng point) {
        return queryMapForClusters(realMap.getProjection().toScreenLocation(point));
    }

    /**
     * True when any cluster label is rendered at the point.
     */
    boolean queryMapForClusters(@NonNull final PointF pointf) {
        List<Feature> features = realMap.queryRenderedFeatures(pointf, CLUSTER_LAYER_ID);
        return !features.isEmpty();
    }

    /**
     * Once the map is ready, cancels any pending load and starts a new one on AsyncTask's thread
     * pool instead of the serial default executor.
     */
    public void initMap(boolean andCenter) {
        initClean(() -> {
            if (asMap != null) {
                asMap.cancel(true);
                asMap = null;
            }
            (asMap = new MapDataLoadTask(this, andCenter)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        });
    }

    /**
     * Nothing happens until lastData exists; symbols without a registered object still reach the
     * callback with placed null.
     */
    private void symbolClick(Symbol symbol, LatLng position) {
        if (lastData == null) {
            return;
        }
        Object placed = lastData.placedSymbols.get(symbol);
        if (callback.onSymbolClick(symbol, placed)) {
            // Moves the callout so its arrow tip lands on the icon: left by the arrow's centre, up
            // by the callout height, and up by the full icon height for bottom anchors, half for
            // centre and side anchors, none for top. Example: a 40 px bottom-anchored icon, a 100
            // px callout and an arrow at 20 with width 16 give an offset of (-28, -140).
            showInfoWindow(symbol, symbol.getLatLng(), pos -> {
                Bitmap img = realMap.getStyle().getImage(symbol.getIconImage());
                float iconH = img.getHeight();
                // Without a BubbleLayout the left padding is used as the arrow's x.
                float arrowW = calloutView.getPaddingLeft();
                if (calloutView instanceof BubbleLayout) {
                    BubbleLayout bub = (BubbleLayout) calloutView;
                    arrowW = bub.getArrowPosition() + (bub.getArrowWidth() / 2f);
                }
                PointF point = new PointF(-arrowW, -((float) calloutView.getHeight()));
                String anchor = Property.ICON_ANCHOR_CENTER;
                // If reading the anchor throws UnsupportedOperationException, the centre offset is
                // used.
                try {
                    anchor = symbol.getIconAnchor();
                } catch (UnsupportedOperationException e) {}
                switch (anchor) {
                    case Property.ICON_ANCHOR_BOTTOM:
                    case Property.ICON_ANCHOR_BOTTOM_LEFT:
                    case Property.ICON_ANCHOR_BOTTOM_RIGHT:
                        point.y -= iconH;
                        break;
                    case Property.ICON_ANCHOR_TOP:
                    case Property.ICON_ANCHOR_TOP_LEFT:
                    case Property.ICON_ANCHOR_TOP_RIGHT:
                        break;
                    case Property.ICON_ANCHOR_CENTER:
                    case Property.ICON_ANCHOR_LEFT:
                    case Property.ICON_ANCHOR_RIGHT:
                    default:
                        point.y -= iconH / 2f;
                        break;
                }
                pos.offset(point.x, point.y);
                return pos;
            }, placed);
        }
    }

    /**
     * Lines place the callout at the clicked point, offset only by the arrow position and the
     * callout height.
     */
    private void lineClick(Line line, LatLng position) {
        if (lastData == null) {
            return;
        }
        Object placed = lastData.placedLines.get(line);
        if (callback.onLineClick(line, placed)) {
            showInfoWindow(line, position, pos -> {
                float arrowW = calloutView.getPaddingLeft();
                if (calloutView instanceof BubbleLayout) {
                    BubbleLayout bub = (BubbleLayout) calloutView;
                    arrowW = bub.getArrowPosition() + (bub.getArrowWidth() / 2f);
                }
                pos.offset(-arrowW, -((float)calloutView.getHeight()));
                return pos;
            }, placed);
        }
    }

    /**
     * Fills the reused callout from the annotation's data and adds it as a marker at position.
     * When opened from a map click, the first click listener has already closed the previous
     * callout.
     */
    protected void showInfoWindow(Annotation annot, LatLng position, MarkerView.OnPositionUpdateListener onPositionUpdateListener, Object placed) {
        if (calloutView == null) {
            calloutView = LayoutInflater.from(mapView.getContext()).inflate(INFOW_LAYOUT, null);
            calloutView.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
            ));
        }
        JsonElement data = annot.getData();
        populateInfoWindow(calloutView, data);
        callback.onInfoWindowOpen(calloutView, placed);
        // The listener captures this window's object, replacing the one from the previous callout.
        calloutView.setOnClickListener(v -> callback.onInfoWindowClick(placed));
        markerView = new MarkerView(position, calloutView);
        markerView.setOnPositionUpdateListener(onPositionUpdateListener);
        // The offsets above use the callout's measured height, so setting the position again after
        // each layout recomputes them. The listener of the window opened before is removed.
        calloutView.removeOnLayoutChangeListener(calloutLayoutListener);
        // The offsets use the callout's measured height, which is known only after layout.
        calloutView.addOnLayoutChangeListener(calloutLayoutListener = (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            markerView.setLatLng(position);
        });
        markerViewManager.addMarker(markerView);
    }

    /**
     * Reads "name" and "snippet" from the annotation's JSON object; each text view is hidden when
     * its value is missing or empty, and skipped when the layout lacks it.
     */
    protected void populateInfoWindow(View callout, JsonElement data) {
        String title = "";
        String description = "";
        if (data != null && data.isJsonObject()) {
            if (data.getAsJsonObject().has("name")) title = data.getAsJsonObject().get("name").getAsString();
            if (data.getAsJsonObject().has("snippet")) description = data.getAsJsonObject().get("snippet").getAsString();
        }
        TextView tTitle = callout.findViewById(R.id.infowindow_title);
        if (tTitle != null) {
            if (!TextUtils.isEmpty(title)) {
                tTitle.setText(title);
                tTitle.setVisibility(View.VISIBLE);
            } else {
                tTitle.setVisibility(View.GONE);
            }
        }
        TextView tDescr = callout.findViewById(R.id.infowindow_description);
        if (tDescr != null) {
            if (!TextUtils.isEmpty(description)) {
                tDescr.setText(description);
                tDescr.setVisibility(View.VISIBLE);
            } else {
                tDescr.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Does nothing when no callout is open, so onInfoWindowClose runs only when a marker is
     * actually removed.
     */
    protected void closeAllInfoWindows() {
        if (markerView == null) {
            return;
        }
        markerViewManager.removeMarker(markerView);
        markerView = null;
        callback.onInfoWindowClose();
    }

    /**
     * Replaces the drawn symbols and lines with those in data. Null data, or a map not ready yet,
     * still becomes lastData but leaves the current annotations. Synchronized so two calls on this
     * helper do not run at once.
     */
    public synchronized void processToMap(MapData data) {
        lastData = data;
        if (lastData == null || mapView == null || realMap == null) {
            return;
        }
        if (symMgr != null) {
            symMgr.deleteAll();
        }
        if (linMgr != null) {
            linMgr.deleteAll();
        }
        pushDataInMap(lastData);
        // Runs after pushDataInMap has read the data's source lists.
        lastData.clean();
    }

    /**
     * Adds data on top of what is drawn; its annotations are recorded in lastData's maps, not in
     * data's. With no lastData yet it behaves like processToMap.
     */
    public void appendToMap(MapData data) {
        if (lastData != null) {
            pushDataInMap(data);
        } else {
            processToMap(data);
        }
    }

    /**
     * Icons are added before symbols so symbols naming them find them. Each item has its own try,
     * so a failing one is printed and skipped while the rest are still added.
     */
    private void pushDataInMap(MapData data) {
        if (mapView != null && realMap != null) {
            Style style = realMap.getStyle();
            for (Pair<String, Bitmap> pair : data.srcIcons) {
                try {
                    style.addImage(pair.first, pair.second);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            for (Pair<SymbolOptions, Object> pair : data.srcSymbols) {
                try {
                    Symbol symbol = symMgr.create(pair.first);
                    if (pair.second != null) {
                        // Only entries with an object are recorded, and those are what click
                        // handling looks up.
                        lastData.placedSymbols.put(symbol, pair.second);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            for (Pair<LineOptions, Object> pair : data.srcLines) {
                try {
                    Line line = linMgr.create(pair.first);
                    if (pair.second != null) {
                        lastData.placedLines.put(line, pair.second);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns null after onDestroy has cleared mapView.
     */
    public Context getContext() {
        try {
            return mapView.getContext();
        } catch (Exception e) {
        }
        return null;
    }

    public MapView getMapView() {
        return mapView;
    }

    public MapboxMap getRealMap() {
        return realMap;
    }

    /**
     * Null, with a printed trace, when the map is not ready or the component cannot give an
     * engine.
     */
    @Nullable
    public LocationEngine getLocationEngine() {
        try {
            return realMap.getLocationComponent().getLocationEngine();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Nullable
    public CameraPosition getCameraPosition() {
        return (mapView != null && realMap != null ? realMap.getCameraPosition() : null);
    }

    @Nullable
    public LatLngBounds getVisibleArea() {
        return (mapView != null && realMap != null ? realMap.getProjection().getVisibleRegion().latLngBounds : null);
    }

    /**
     * The callback's area is used first, then the data's area; with neither, centerTo ignores the
     * null.
     */
    public void centerContent() {
        if (realMap == null) {
            return;
        }
        @Nullable LatLngBounds area = callback.getContentArea();
        if (area == null && lastData != null) {
            area = lastData.area();
        }
        centerTo(area);
    }


    public void centerUser() {
        centerUser(MAP_USER_ZOOM);
    }

    /**
     * Uses the component's last known location, or else fetches one asynchronously and moves when
     * it arrives. Exceptions are swallowed and leave the camera where it is.
     */
    public void centerUser(int zoom) {
        if (realMap != null) {
            try {
                Location currentLoc = realMap.getLocationComponent().getLastKnownLocation();
                if (currentLoc != null) {
                    centerTo(new LatLng(currentLoc), zoom);
                } else {
                    LocationEngineHelpers.getLastLocationAsync(getContext(), fetchedLoc -> {
                        if (fetchedLoc != null) {
                            centerTo(new LatLng(fetchedLoc), zoom);
                        }
                    });
                }
            } catch (Exception e) {
            }
        }
    }

    public void centerTo(CameraPosition camera) {
        if (realMap != null) {
            realMap.easeCamera(CameraUpdateFactory.newCameraPosition(camera));
        }
    }

    public void centerTo(LatLng center, double zoom) {
        centerTo(new CameraPosition.Builder()
                .target(center)
                .zoom(zoom)
                .build()
        );
    }

    /**
     * Fits the area inside the view with the library's map_area_padding on each side.
     */
    public void centerTo(LatLngBounds area) {
        if (mapView != null && realMap != null && area != null) {
            realMap.easeCamera(CameraUpdateFactory.newLatLngBounds(
                    area,
                    mapView.getResources().getDimensionPixelSize(it.drabevan.android.midalib.R.dimen.map_area_padding)
            ));
        }
    }

    public void zoomIn() {
        if (realMap != null) {
            realMap.easeCamera(CameraUpdateFactory.zoomIn());
        }
    }

    public void zoomOut() {
        if (realMap != null) {
            realMap.easeCamera(CameraUpdateFactory.zoomOut());
        }
    }

    /**
     * Used by cluster clicks: centres on the point one zoom level deeper, e.g. from 12.5 to 13.5.
     */
    public void zoomIn(LatLng point) {
        if (realMap != null) {
            realMap.easeCamera(CameraUpdateFactory.newLatLngZoom(point, realMap.getCameraPosition().zoom + 1d));
        }
    }

    /**
     * Cancels without clearing asMap; a cancelled task runs onCancelled, which hides progress, and
     * never draws its result.
     */
    public void abortLoadings() {
        if (asMap != null) {
            asMap.cancel(true);
        }
    }

    /**
     * Lifecycle forwarders do nothing after onDestroy and print errors instead of throwing.
     */
    public void onStart() {
        try {
            if (mapView != null) {
                mapView.onStart();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onResume() {
        try {
            if (mapView != null) {
                mapView.onResume();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pausing also cancels a pending load.
     */
    public void onPause() {
        try {
            abortLoadings();
            if (mapView != null) {
                mapView.onPause();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onStop() {
        try {
            if (mapView != null) {
                mapView.onStop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels loads and destroys the marker manager before the view. mapView is cleared even if
     * these throw, which stops later map callbacks and forwarders.
     */
    public void onDestroy() {
        try {
            abortLoadings();
            if (markerViewManager != null) {
                markerViewManager.onDestroy();
            }
            if (mapView != null) {
                mapView.onDestroy();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        mapView = null;
    }

    public void onLowMemory() {
        try {
            if (mapView != null) {
                mapView.onLowMemory();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onSaveInstanceState(Bundle bundle) {
        try {
            if (mapView != null) {
                mapView.onSaveInstanceState(bundle);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
