// Stand-in for the Mapbox Maps SDK (com.mapbox.mapboxsdk), written from the app's calls: it draws nothing.
package com.mapbox.mapboxsdk.maps;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.Source;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The map of one MapView: camera, style, listeners and location component. Camera changes take
 * effect at once (no animation); the idle listeners then run on the main looper.
 */
public final class MapboxMap {
    static final double MIN_ZOOM = 0;
    static final double MAX_ZOOM = 25.5;

    private final MapView mapView;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Projection projection = new Projection(this);
    private final LocationComponent locationComponent = new LocationComponent(this);
    private final List<OnMapClickListener> clickListeners = new ArrayList<>();
    private final List<OnCameraIdleListener> idleListeners = new ArrayList<>();
    private final List<OnCameraMoveListener> moveListeners = new ArrayList<>();
    private final List<Style.OnStyleLoaded> styleWaiters = new ArrayList<>();
    private CameraPosition camera;
    private Style style;
    private boolean idlePending;

    MapboxMap(MapView mapView, MapboxMapOptions options) {
        this.mapView = mapView;
        CameraPosition start = options.getCamera();
        camera = new CameraPosition(new LatLng(0, 0), 0, 0);
        if (start != null) {
            camera = merge(start);
        }
    }

    float getDensity() {
        return mapView.getResources().getDisplayMetrics().density;
    }

    int getWidth() {
        return mapView.getWidth();
    }

    int getHeight() {
        return mapView.getHeight();
    }

    public void setStyle(String uri, Style.OnStyleLoaded callback) {
        // The uri is never fetched, so every style starts empty, unlike Mapbox, which loads the
        // sources, layers and images that the uri's style defines.
        Style loading = new Style(uri);
        mainHandler.post(() -> {
            style = loading;
            mapView.didFinishLoadingStyle();
            if (callback != null) {
                callback.onStyleLoaded(loading);
            }
            for (Style.OnStyleLoaded waiter : new ArrayList<>(styleWaiters)) {
                waiter.onStyleLoaded(loading);
            }
            styleWaiters.clear();
        });
    }

    public Style getStyle() {
        return style;
    }

    /** Calls back at once when a style is loaded, else once the loading style is. */
    public void getStyle(Style.OnStyleLoaded callback) {
        if (style != null) {
            callback.onStyleLoaded(style);
        } else {
            styleWaiters.add(callback);
        }
    }

    public LocationComponent getLocationComponent() {
        return locationComponent;
    }

    public Projection getProjection() {
        return projection;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void setCameraPosition(CameraPosition cameraPosition) {
        applyCamera(cameraPosition);
    }

    public void moveCamera(CameraUpdate update) {
        applyCamera(update.getCameraPosition(this));
    }

    /**
     * This stub jumps to the new camera at once, just as moveCamera does, while Mapbox animates an
     * ease over a duration.
     */
    public void easeCamera(CameraUpdate update) {
        applyCamera(update.getCameraPosition(this));
    }

    /** The camera that shows the bounds within the view less the padding (left, top, right, bottom). */
    public CameraPosition getCameraForLatLngBounds(LatLngBounds bounds, int[] padding) {
        double x1 = Projection.mercatorX(bounds.getLonWest());
        double x2 = Projection.mercatorX(bounds.getLonEast());
        double y1 = Projection.mercatorY(bounds.getLatNorth());
        double y2 = Projection.mercatorY(bounds.getLatSouth());
        double width = getWidth() - padding[0] - padding[2];
        double height = getHeight() - padding[1] - padding[3];
        double zoom = camera.zoom;
        if (width > 0 && height > 0) {
            double scale = Math.min(width / Math.max(x2 - x1, 1e-12), height / Math.max(y2 - y1, 1e-12));
            zoom = clampZoom(Math.log(scale / (512 * getDensity())) / Math.log(2));
        }
        double world = projection.worldSize(zoom);
        // The bounds' centre lies at the centre of the padded area, so the camera centre moves by
        // half the difference of opposite paddings.
        double cx = (x1 + x2) / 2 - (padding[0] - padding[2]) / 2.0 / world;
        double cy = (y1 + y2) / 2 - (padding[1] - padding[3]) / 2.0 / world;
        return new CameraPosition(Projection.unproject(cx, cy), zoom, camera.tilt);
    }

    public void addOnMapClickListener(OnMapClickListener listener) {
        clickListeners.add(listener);
    }

    public void addOnCameraIdleListener(OnCameraIdleListener listener) {
        idleListeners.add(listener);
    }

    public void removeOnCameraIdleListener(OnCameraIdleListener listener) {
        idleListeners.remove(listener);
    }

    public void addOnCameraMoveListener(OnCameraMoveListener listener) {
        moveListeners.add(listener);
    }

    public void removeOnCameraMoveListener(OnCameraMoveListener listener) {
        moveListeners.remove(listener);
    }

    /**
     * Features of the given layers (all layers if none) drawn at the screen point, topmost first:
     * symbols whose icon (centred on the symbol) covers the point, lines passing within half their width.
     */
    public List<Feature> queryRenderedFeatures(PointF coordinates, String... layerIds) {
        List<Feature> found = new ArrayList<>();
        if (style == null) {
            return found;
        }
        List<String> ids = Arrays.asList(layerIds);
        List<Layer> layers = style.getLayers();
        for (int i = layers.size() - 1; i >= 0; i--) {
            Layer layer = layers.get(i);
            if (!ids.isEmpty() && !ids.contains(layer.getId())) {
                continue;
            }
            Source source = style.getSource(layer.getSourceId());
            // Layers drawn from other source types never match here, while Mapbox queries the
            // rendered features of every source.
            if (!(source instanceof GeoJsonSource)) {
                continue;
            }
            List<Feature> features = ((GeoJsonSource) source).getRenderedFeatures(projection, camera.zoom, getDensity());
            for (int j = features.size() - 1; j >= 0; j--) {
                Feature feature = features.get(j);
                Expression filter = layer.getFilter();
                if (filter != null && !Boolean.TRUE.equals(filter.evaluate(feature))) {
                    continue;
                }
                if (isDrawnAt(layer, feature, coordinates)) {
                    found.add(feature);
                }
            }
        }
        return found;
    }

    private boolean isDrawnAt(Layer layer, Feature feature, PointF p) {
        if (layer instanceof SymbolLayer && feature.geometry() instanceof Point) {
            String imageName = stringProperty(feature, "icon-image", ((SymbolLayer) layer).getIconImage().value);
            Bitmap icon = imageName != null ? style.getImage(imageName) : null;
            if (icon == null) {
                return false;
            }
            Point point = (Point) feature.geometry();
            PointF at = projection.toScreenLocation(new LatLng(point.latitude(), point.longitude()));
            // The hit box is the bitmap's own size, centred on the point. Mapbox also applies
            // icon-size, icon-anchor and icon-offset, and those are ignored here.
            float w = icon.getWidth();
            float h = icon.getHeight();
            float left = at.x - w / 2;
            float top = at.y - h / 2;
            return p.x >= left && p.x <= left + w && p.y >= top && p.y <= top + h;
        }
        if (layer instanceof LineLayer && feature.geometry() instanceof LineString) {
            JsonElement width = feature.getProperty("line-width");
            double halfWidth = Math.max(width != null && !width.isJsonNull() ? width.getAsDouble() : 1, 1)
                    * getDensity() / 2;
            List<Point> points = ((LineString) feature.geometry()).coordinates();
            PointF previous = null;
            for (Point point : points) {
                PointF at = projection.toScreenLocation(new LatLng(point.latitude(), point.longitude()));
                if (distance(p, previous != null ? previous : at, at) <= halfWidth) {
                    return true;
                }
                previous = at;
            }
        }
        return false;
    }

    private static String stringProperty(Feature feature, String name, String fallback) {
        JsonElement value = feature.getProperty(name);
        return value != null && !value.isJsonNull() ? value.getAsString() : fallback;
    }

    /** Distance of p from the segment a-b. */
    private static double distance(PointF p, PointF a, PointF b) {
        double dx = b.x - a.x;
        double dy = b.y - a.y;
        double lengthSq = dx * dx + dy * dy;
        double t = lengthSq == 0 ? 0 : Math.max(0, Math.min(1, ((p.x - a.x) * dx + (p.y - a.y) * dy) / lengthSq));
        return Math.hypot(p.x - (a.x + t * dx), p.y - (a.y + t * dy));
    }

    /** Runs the click listeners in order until one returns true. */
    boolean onMapClick(LatLng point) {
        for (OnMapClickListener listener : new ArrayList<>(clickListeners)) {
            if (listener.onMapClick(point)) {
                return true;
            }
        }
        return false;
    }

    /** The view changed size: what the camera shows changed. */
    void onSizeChanged() {
        notifyCameraChanged();
    }

    private void applyCamera(CameraPosition position) {
        camera = merge(position);
        notifyCameraChanged();
    }

    private CameraPosition merge(CameraPosition position) {
        LatLng target = position.target != null ? position.target : camera.target;
        double zoom = position.zoom >= 0 ? clampZoom(position.zoom) : camera.zoom;
        double tilt = position.tilt >= 0 ? position.tilt : camera.tilt;
        double latitude = Math.max(-Projection.MAX_LATITUDE, Math.min(Projection.MAX_LATITUDE, target.getLatitude()));
        return new CameraPosition(new LatLng(latitude, target.getLongitude()), zoom, tilt);
    }

    private static double clampZoom(double zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    private void notifyCameraChanged() {
        for (OnCameraMoveListener listener : new ArrayList<>(moveListeners)) {
            listener.onCameraMove();
        }
        if (!idlePending) {
            idlePending = true;
            // Mapbox calls idle listeners once the camera has stopped moving. Here they run on the
            // next main-looper turn, and several changes before that turn lead to a single idle
            // call.
            mainHandler.post(() -> {
                idlePending = false;
                for (OnCameraIdleListener listener : new ArrayList<>(idleListeners)) {
                    listener.onCameraIdle();
                }
            });
        }
    }

    public interface OnMapClickListener {
        boolean onMapClick(LatLng point);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }
}
