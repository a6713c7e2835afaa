/*
 * Runs turn-by-turn style tracking along the track passed in the launching Intent: a Mapbox map
 * draws the track and follows the GPS, a text field shows the distance left to the end, and an
 * optional looping tone warns when the user has been off the track for a while.
 * forgeNavigatorActivity builds the Intent that onCreate reads. onStart builds the map through
 * initMap, whose location component registers locUpd. Each fix is filtered by isRedundant, placed
 * on the track by findOnTrack, turned into a remaining distance by calculateEDA, and checked
 * against the alert switch. onPause moves updates to a standalone engine unless the user is
 * leaving, onResume drops that engine again, and onStop and onDestroy unregister whatever is still
 * feeding locUpd.
 */
package it.drabevan.itineraria.chskel;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.util.Pair;

import com.mapbox.android.core.location.LocationEngine;
import com.mapbox.android.core.location.LocationEngineCallback;
import com.mapbox.android.core.location.LocationEngineProvider;
import com.mapbox.android.core.location.LocationEngineRequest;
import com.mapbox.android.core.location.LocationEngineResult;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.location.LocationComponentOptions;
import com.mapbox.mapboxsdk.location.modes.CameraMode;
import com.mapbox.mapboxsdk.location.modes.RenderMode;
import com.mapbox.mapboxsdk.maps.MapboxMapOptions;

import it.drabevan.android.midalib.graphics.ViewHelper;
import it.drabevan.android.midalib.mapbox.MapData;
import it.drabevan.android.midalib.mapbox.MapViewHelper;
import it.drabevan.android.midalib.mapbox.MyLatLng;
import it.drabevan.itineraria.chskel.components.MyMapViewHelper;
import it.drabevan.itineraria.chskel.data.AnalyticsHelper;
import it.drabevan.itineraria.chskel.data.App;
import it.drabevan.itineraria.chskel.data.AppConfig;
import it.drabevan.itineraria.chskel.data.AppTheme;
import it.drabevan.itineraria.chskel.data.MapDataHelper;
import it.drabevan.itineraria.grlib.GRUtils;
import it.drabevan.itineraria.grlib.model.MTrack;

import java.util.List;

public class NavigatorActivitySkel extends AppCompatActivity {

    /** Distanza massima dal percorso (in metri) per considerare l'utente sul percorso */
    public static final int ALERT_THRESH = 50;
    /** Tempo fuori percorso prima di attivare l'avviso (in ms) */
    public static final int ALERT_TIMEOUT = 15000;
    /** Distanza minima tra i punti di fix */
    public static final int ALERT_MINDIST = 5;
    /** Tempo minimo tra le segnalazioni di posizione */
    public static final int ALERT_MINTIME = 2000;

    /**
     * Read from the "track" extra in onCreate; its lines feed the drawn path, the on-track search
     * and the remaining-distance sum.
     */
    protected MTrack content;
    /**
     * Read from the "cached" extra, false when absent.
     */
    protected boolean cached;
    /**
     * Rebuilt by initMap on every onStart, which destroys the previous helper first.
     */
    protected  MapViewHelper mapView;

    /**
     * Looping alarm player, created lazily by initAlert and released by destroyAlert and onStop;
     * null means no tone is loaded.
     */
    protected MediaPlayer alertTone;
    /**
     * Standalone engine started in onPause so locUpd keeps getting fixes while the map is paused;
     * removed in onResume or onDestroy.
     */
    protected LocationEngine locationEngine = null;

    /**
     * Set only by onBackPressed, so onPause knows not to start the standalone engine.
     */
    protected boolean exitingNavigator = false;

    /**
     * Switching off hides and frees the alert at once; switching on does nothing here, and the
     * next fix decides whether to sound.
     */
    protected CompoundButton.OnCheckedChangeListener switchListener = (compoundButton, b) -> {
        if (!b) {
            destroyAlert();
        }
    };

    protected MapViewHelper.OnMapCallback mapCallback = new MapViewHelper.OnMapCallback() {
        @Override
        public MapData loadMapData(MapViewHelper mapViewHelper) {
            // The track lines are drawn as the navigation path.
            MapData map = new MapData();
            MapDataHelper.addPathForNav(mapViewHelper.getMapView().getContext(), map, content.lines);
            return map;
        }

        @Override
        public void toggleProgress(boolean visible) {
            findViewById(R.id.flPrgBar).setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        @Override
        public boolean postLoad(MapViewHelper mapViewHelper) {
            // Only tilt and zoom are set, leaving the target to the GPS tracking camera mode set
            // just below.
            CameraPosition position = new CameraPosition.Builder()
                    .tilt(30)
                    .zoom(17)   // Sets the zoom
                    .build();
            mapViewHelper.getRealMap().setCameraPosition(position);
            LocationComponent component = mapViewHelper.getRealMap().getLocationComponent();
            component.setRenderMode(RenderMode.GPS);
            component.setCameraMode(CameraMode.TRACKING_GPS);
            return false;
        }
    };

    /**
     * Inizializzazione locatore
     */
    protected LocationEngineRequest locReq = null;

    /**
     * Scatena gli eventi connessi alla localizzazione ed il controllo sul pianoro
     */
    protected LocationEngineCallback<LocationEngineResult> locUpd = new LocationEngineCallback<LocationEngineResult>() {
        // Zero while the user is on the track; otherwise the time of the first off-track fix since
        // the last on-track one.
        private long lastOnTrackTs = 0;
        // Kept across skipped or redundant fixes, so the distance and alert below keep using the
        // last known track position.
        private Pair<Integer, Integer> locOnTrack = null;

        @Override
        public void onSuccess(LocationEngineResult locationResult) {
            if (locationResult.getLastLocation() != null) {
                long now = System.currentTimeMillis();
                // Must run before lastLocation is overwritten, since isRedundant compares against
                // the previous accepted fix.
                if (!isRedundant(locationResult.getLastLocation(), now)) {
                    lastLocation = locationResult.getLastLocation();
                    lastTs = now;
                    // controllo se è sul pianoro
                    if ((locOnTrack = isUserOnTrack(lastLocation)) != null) {
                        lastOnTrackTs = 0;
                    } else {
                        // Only the first off-track fix sets the time: with fixes at 100000, 102000
                        // and 104000 ms all off track it stays 100000, so the alert can fire from
                        // 115000 ms on.
                        lastOnTrackTs = lastOnTrackTs == 0 ? System.currentTimeMillis() : lastOnTrackTs;
                    }
                }
            }

            // aggiorno la distanza rimanente
            if (locOnTrack != null) {
                ((TextView)findViewById(R.id.txtEDA)).setText(GRUtils.formatDistance(calculateEDA(locOnTrack)));
                // Recorded on every callback with a track position, including redundant fixes.
                if (AppConfig.ANALYTICS_REPORT) { AnalyticsHelper.recUserOnTrack(content.pk, content.slug); }
            } else {
                ((TextView)findViewById(R.id.txtEDA)).setText("---");
            }

            // Controllo i warnings
            if (isAlertOn()) {
                // Back on the track the tone is stopped but not released; initAlert later releases
                // the stopped player and makes a new one.
                if (locOnTrack != null) {
                    findViewById(R.id.boxAlert).setVisibility(View.INVISIBLE);
                    if (alertTone != null) {
                        alertTone.stop();
                    }
                } else if (lastOnTrackTs + ALERT_TIMEOUT <= System.currentTimeMillis()) {
                    findViewById(R.id.boxAlert).setVisibility(View.VISIBLE);
                    initAlert();
                    if (alertTone != null && !alertTone.isPlaying()) {
                        alertTone.start();
                    }
                }
            }
        }

        // Failures are ignored; the display keeps its last values.
        @Override
        public void onFailure(Exception exception) {}
    };
    /**
     * Last accepted fix and its time, shared between locUpd and isRedundant.
     */
    private Location lastLocation = null;
    private long lastTs = 0;


    /**
     * Crea l'Intent per lanciare il navigatore sul percorso indicato
     * @param context contesto attuale
     * @param content percorso d'interesse
     * @param cached se il percorso fa parte del pacchetto offline
     * @return Intent completo per lanciare l'activity relativa
     */
    public static Intent forgeNavigatorActivity(Context context, MTrack content, boolean cached) {
        // The activity class comes from App.navigation, so the Intent opens whichever subclass the
        // app registers; the extra keys match those read in onCreate.
        Intent intent = new Intent(context, App.navigation.getNavigatorActivity());
        intent.putExtra("track", content);
        intent.putExtra("cached", cached);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read activity parameters
        content = (MTrack)getIntent().getSerializableExtra("track");
        cached = getIntent().getBooleanExtra("cached", false);

        // Initialize the view
        setContentView(R.layout.navigator_activity);
        initAB();
        setupUI();

        // Analytics
        if (AppConfig.ANALYTICS_REPORT) { AnalyticsHelper.recRouteNavi(content.pk, content.slug); }
    }

    /**
     * Initialize the action bar
     */
    protected void initAB() {
        // The toolbar's navigation click goes through onBackPressed so that exitingNavigator is
        // set.
        setSupportActionBar(findViewById(R.id.toolbar));

        ((Toolbar)findViewById(R.id.toolbar)).setNavigationOnClickListener(
                view -> onBackPressed());
        findViewById(R.id.toolbar).setBackgroundResource(R.color.beige);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Setup the loaded ui
     */
    protected void setupUI() {
        // Setup views
        ViewHelper.setProgressIndeterminateColor(findViewById(R.id.prgBar), AppTheme.COLOR_ACCENT_R);
        ViewHelper.setSwitchColor(findViewById(R.id.swAlert), AppTheme.COLOR_ACCENT_R);
        ViewHelper.setTextFont(findViewById(R.id.txtEDA), AppTheme.fontBold);
        ((Switch)findViewById(R.id.swAlert)).setOnCheckedChangeListener(switchListener);
        ViewHelper.setTextFont(findViewById(R.id.txtAlert), AppTheme.fontBold);
        findViewById(R.id.boxAlert).setBackgroundResource(AppTheme.COLOR_ALERT_BG_R);
        // Tints both icons with the accent color.
        for (int n : new int[]{ R.id.imgEDA, R.id.imgAlert }) {
            ((ImageView)findViewById(n)).setColorFilter(getResources().getColor(AppTheme.COLOR_ACCENT_R));
        }
    }

    /**
     * Load the resources for the alert
     */
    protected void initAlert() {
        try {
            if (alertTone == null || !alertTone.isPlaying()) {
                // MediaPlayer.create returns null on failure, and the setLooping call then throws;
                // the catch leaves alertTone null, and callers check for null. The stopped player
                // it replaces is released.
                if (alertTone != null) {
                    alertTone.release();
                }
                // Built from the package name and the raw resource id, so it points at the bundled
                // alert sound.
                alertTone = MediaPlayer.create(this,
                        Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.distance_alert_notification)
                );
                alertTone.setLooping(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            alertTone = null;
        }
    }

    /**
     * Destroy the alert state
     */
    protected void destroyAlert() {
        // Hides the box, stops and releases the tone and nulls the field, so the next initAlert
        // starts from a fresh player.
        findViewById(R.id.boxAlert).setVisibility(View.INVISIBLE);
        if (alertTone != null) {
            alertTone.stop();
            alertTone.release();
            alertTone = null;
        }
    }

    /**
     * Check if the alert is on
     * @return sta alert
     */
    protected boolean isAlertOn() {
        // Read from the switch on each call; there is no separate stored flag.
        return ((Switch)findViewById(R.id.swAlert)).isChecked();
    }

    /**
     * Inizializza la mappa
     */
    protected void initMap() {
        // Destroys the previous helper, so an onStart after onStop does not keep two maps alive.
        if (mapView != null) {
            mapView.onDestroy();
            mapView = null;
        }
        mapView = new MyMapViewHelper(
                this, null,
                findViewById(R.id.mapPlaceholder),
                AppConfig.MAPBOX_STYLE,
                mapCallback,
                () -> {},
                false
        ) {
            @Override
            protected MapboxMapOptions customInitOpts(Context c, boolean isMiniMap, MapboxMapOptions opts) {
                // Left, top and right use one margin and bottom uses its own, in Mapbox's left,
                // top, right, bottom order.
                int[] margins = new int[]{
                        c.getResources().getDimensionPixelSize(R.dimen.map_route_attr_margin),
                        c.getResources().getDimensionPixelSize(R.dimen.map_route_attr_margin),
                        c.getResources().getDimensionPixelSize(R.dimen.map_route_attr_margin),
                        c.getResources().getDimensionPixelSize(R.dimen.map_route_attr_margin_bottom),
                };
                // Sets the scale fields before the options are built from super.
                enableScale();
                return super
                        .customInitOpts(c, isMiniMap, opts)
                        .tiltGesturesEnabled(false)
                        .rotateGesturesEnabled(false)
                        .attributionMargins(margins)
                        .attributionGravity(Gravity.START | Gravity.BOTTOM);
            }

            @Override
            protected LocationComponentOptions.Builder initLocationComponentOptions(Context c, LocationComponentOptions.Builder opts) {
                return super
                        .initLocationComponentOptions(c,  opts)
                        .backgroundDrawable(R.drawable.marker_navigator_circle)
                        .gpsDrawable(R.drawable.marker_navigator);
            }

            @Override
            protected void initLocationComponent(Context c, LocationComponent locationComponent) {
                locationComponent.setRenderMode(RenderMode.GPS);
                locationComponent.setCameraMode(CameraMode.TRACKING_GPS);
                // One update per 1000 ms at high accuracy; kept in the activity field so onPause
                // can reuse the same request for the standalone engine.
                locReq = new LocationEngineRequest.Builder(1000)
                        .setPriority(LocationEngineRequest.PRIORITY_HIGH_ACCURACY)
                        .build();
                locationComponent.setLocationEngineRequest(locReq);
                // Delivered on the main looper, so locUpd can touch views directly.
                locationComponent.getLocationEngine().requestLocationUpdates(locReq, locUpd, getMainLooper());
            }

            private void enableScale() {
                SHOW_SCALE = true;
                // Same order as the attribution margins, with the scale's own dimensions.
                SCALE_MARGINS = new int[]{
                        NavigatorActivitySkel.this.getResources().getDimensionPixelSize(R.dimen.map_route_scale_margin),
                        NavigatorActivitySkel.this.getResources().getDimensionPixelSize(R.dimen.map_route_scale_margin),
                        NavigatorActivitySkel.this.getResources().getDimensionPixelSize(R.dimen.map_route_scale_margin),
                        NavigatorActivitySkel.this.getResources().getDimensionPixelSize(R.dimen.map_route_scale_margin_bottom),
                };
                SCALE_COLOR = R.color.quasinero;
            }
        };
    }

    /**
     * Fornisce un flag che identifica l'istanza come ridondante o unica
     * @param lastLocation Ultima posizione acquisita
     * @param now tempo del rilevamento
     * @return true se la locazione è da scartare
     */
    protected boolean isRedundant(Location lastLocation, long now) {
        // The first fix is never redundant.
        if (this.lastLocation == null) { return false; }
        // A move of ALERT_MINDIST metres or more is always accepted, however soon it comes.
        if (this.lastLocation.distanceTo(lastLocation) >= ALERT_MINDIST) { return false; }
        // A small move is dropped only inside ALERT_MINTIME: last fix at 10000 ms, a 3 m move at
        // 11500 ms is dropped, one at 12000 ms is kept and becomes the new reference.
        if (now < this.lastTs + ALERT_MINTIME) { return true; }
        return false;
    }

    /**
     * Calcola la distanza rimanente fino alla fine del percorso
     * @param lastTrackIdx indice dell'ultimo segmento conosciuto lungo il percorso
     */
    protected double calculateEDA(Pair<Integer, Integer> lastTrackIdx) {
        double r = 0;
        // A null position yields 0.
        if (lastTrackIdx != null) {
            for (int i = lastTrackIdx.first; i < content.lines.size(); i++) {
                // le linee successive vanno sommate per intero
                int start = i == lastTrackIdx.first ? lastTrackIdx.second : 0;
                for (int j = start; j < content.lines.get(i).size()-1; j++) {
                    MyLatLng p = content.lines.get(i).get(j);
                    MyLatLng next = content.lines.get(i).get(j+1);
                    r += p.distanceTo(next);
                }
            }
        }
        return r;
    }

    /**
     * Controlla che l'utente sia sul pianoro e fornisce index del primo campione entro la soglia
     * @param user coordinate dell'utente
     * @return coordinate del campione trovato (nell'array interno)
     */
    protected Pair<Integer, Integer> isUserOnTrack(Location user) {
        return findOnTrack(content.lines, user);
    }

    /**
     * Returns the first point within ALERT_THRESH in line order, not the nearest, so where a route
     * passes the same place twice the earlier pass wins. Returns null when nothing is close or the
     * lines are empty.
     */
    public static Pair<Integer, Integer> findOnTrack(List<List<MyLatLng>> lines, Location user) {
        double threshMt = ALERT_THRESH;
        MyLatLng p = new MyLatLng(user);
        for (List<MyLatLng> l : lines) {
            for (MyLatLng n : l) {
                if (n.distanceTo(p) <= threshMt) {
                    // indexOf finds the first equal element in each list, giving line and point
                    // indexes for calculateEDA.
                    return new Pair<>(lines.indexOf(l), l.indexOf(n));
                }
            }
        }
        return null;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A new map per start; its location component registers locUpd once it is set up.
        initMap();
        mapView.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The map's own engine takes over again, so the standalone one started in onPause is
        // dropped.
        if (locationEngine != null) {
            locationEngine.removeLocationUpdates(locUpd);
            locationEngine = null;
        }
        if (mapView != null) {
            mapView.onResume();
            mapView.initMap(false);
        }
    }

    @Override
    public void onBackPressed() {
        // Set before super, which finishes the activity and so leads to onPause.
        exitingNavigator = true;
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mapView != null) {
            // Stops any pending map loads before pausing the map.
            mapView.abortLoadings();
            mapView.onPause();
        }
        // The alert is cleared either way, but fixes arriving later still run locUpd, so with the
        // switch on an off-track user can make the tone start again in the background.
        if (exitingNavigator) {
            destroyAlert();
        } else {
            destroyAlert();
            // No request yet while the map is still loading: there is nothing to keep going.
            if (locReq != null) {
                // Same request and callback as the map's engine, so tracking carries on unchanged.
                locationEngine = LocationEngineProvider.getBestLocationEngine(this);
                locationEngine.requestLocationUpdates(locReq, locUpd, getMainLooper());
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mapView != null) {
            // The map's engine stops feeding the callback; onStart's map registers it again.
            if (mapView.getRealMap() != null && mapView.getRealMap().getLocationComponent().isLocationComponentActivated()) {
                mapView.getRealMap().getLocationComponent().getLocationEngine().removeLocationUpdates(locUpd);
            }
            mapView.onStop();
        }
        if (alertTone != null) {
            // Released without stop; any later off-track fix creates a new player through
            // initAlert.
            alertTone.release();
        }
        alertTone = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The engine started in onPause, if no onResume dropped it.
        if (locationEngine != null) {
            locationEngine.removeLocationUpdates(locUpd);
            locationEngine = null;
        }
        if (mapView != null) {
            // Destroys the map helper built by the last initMap.
            mapView.onDestroy();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) {
            // Passes the low-memory signal on to the map helper.
            mapView.onLowMemory();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved, so a recreated activity rebuilds everything from its Intent.
        outState.clear();
    }

}
