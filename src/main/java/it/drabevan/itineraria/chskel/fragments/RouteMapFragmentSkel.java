/*
 * Shows one track on a Mapbox map together with nearby points of interest and accommodations, with
 * buttons to center, zoom, open navigation, report an issue or start AR, and an options menu that
 * filters the two marker groups. The track, the cached flag and the comprensorio come from the
 * argument bundle in onCreate. Each onStart builds a fresh map helper around mapCallback. Its
 * loadMapData assembles the path and markers, loading the pois and accs lists lazily, and its
 * postLoad places the camera. onPause stores the camera in lastCamera, which postLoad consumes
 * once or onSaveInstanceState writes to the bundle for onCreate to rebuild. The filter dialog
 * flips showPOIs and showAccs and reloads the map.
 */
package it.drabevan.itineraria.chskel.fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.mapbox.android.core.location.LocationEngineCallback;
import com.mapbox.android.core.location.LocationEngineResult;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapboxMapOptions;

import it.drabevan.android.midalib.graphics.DrawableHelper;
import it.drabevan.android.midalib.graphics.ViewHelper;
import it.drabevan.android.midalib.helpers.ABSHelper;
import it.drabevan.android.midalib.helpers.FragmentHelpers;
import it.drabevan.android.midalib.helpers.LocationEngineHelpers;
import it.drabevan.android.midalib.mapbox.BBoxHelper;
import it.drabevan.android.midalib.mapbox.MapData;
import it.drabevan.android.midalib.mapbox.MapViewHelper;
import it.drabevan.itineraria.chskel.ARActivitySkel;
import it.drabevan.itineraria.chskel.NavigatorActivitySkel;
import it.drabevan.itineraria.chskel.R;
import it.drabevan.itineraria.chskel.components.FilterPopupDialog;
import it.drabevan.itineraria.chskel.components.MyMapViewHelper;
import it.drabevan.itineraria.chskel.data.AnalyticsHelper;
import it.drabevan.itineraria.chskel.data.App;
import it.drabevan.itineraria.chskel.data.AppConfig;
import it.drabevan.itineraria.chskel.data.AppTheme;
import it.drabevan.itineraria.chskel.data.CHSkelHelper;
import it.drabevan.itineraria.chskel.data.LocalStorage;
import it.drabevan.itineraria.chskel.data.MapDataHelper;
import it.drabevan.itineraria.grlib.GRInterface;
import it.drabevan.itineraria.grlib.model.MBase;
import it.drabevan.itineraria.grlib.model.MCategory;
import it.drabevan.itineraria.grlib.model.MComprensorio;
import it.drabevan.itineraria.grlib.model.MTrack;

import java.util.ArrayList;
import java.util.List;

public class RouteMapFragmentSkel extends Fragment {

    /**
     * Track read from the "track" argument; its lines give the drawn path and the search box for
     * nearby resources, and its pk and slug tag analytics events.
     */
    protected MTrack content;
    /**
     * When true, the nearby resources are read in read-only mode, but only if LocalStorage also
     * reports that group as offline for the comprensorio; the flag is also passed on to
     * navigation, AR and detail screens.
     */
    protected boolean cached;
    /**
     * May be null; the loaders then pass a null url to GRInterface instead of comprensorio.url().
     */
    protected MComprensorio comprensorio;
    /**
     * Set by onPause or rebuilt from saved state in onCreate, and consumed by postLoad, which
     * resets it to null after using it once.
     */
    private CameraPosition lastCamera = null;
    /**
     * Replaced on every onStart, so any reference to an older helper is stale after a restart.
     */
    protected MapViewHelper mapView;
    /**
     * Null means not loaded yet; after loadPOIs it holds a list, possibly empty, that later
     * reloads reuse without fetching again.
     */
    private List<MBase> pois;
    private List<MBase> accs;
    /**
     * Both flags start true and are changed only by the filter dialog callback.
     */
    private boolean showPOIs = true;
    private boolean showAccs = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // getArguments() is dereferenced directly, so the fragment must be created with an
        // arguments bundle.
        super.onCreate(savedInstanceState);
        // Without this the filter menu callbacks below are never invoked.
        setHasOptionsMenu(true);
        content = (MTrack) getArguments().getSerializable("track");
        cached = getArguments().getBoolean("cached");
        comprensorio = (MComprensorio) getArguments().getSerializable("comprensorio");

        // Only the latitude key is checked because onSaveInstanceState writes all three keys
        // together; the rebuilt camera has target and zoom but no bearing or tilt.
        if (savedInstanceState != null && savedInstanceState.containsKey("last_camera_lat")) {
            lastCamera = new CameraPosition.Builder()
                    .target(new LatLng(savedInstanceState.getDouble("last_camera_lat"), savedInstanceState.getDouble("last_camera_lon")))
                    .zoom(savedInstanceState.getDouble("last_camera_zoom"))
                    .build();
        }

        if (AppConfig.ANALYTICS_REPORT) AnalyticsHelper.recRouteMap(content.pk, content.slug);
    }

    // ============================================================================================
    // User interface
    // ============================================================================================

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached to the container here; the returned view is attached by the fragment
        // machinery.
        View v = inflater.inflate(R.layout.route_map_fragment, container, false);

        ABSHelper.setTitleWithFont((AppCompatActivity) getActivity(), AppTheme.fontBold, R.string.map_lbl);

        ViewHelper.setProgressIndeterminateColor(v.findViewById(R.id.prgBar), AppTheme.COLOR_ACCENT_R);

        // Manage buttons
        int[] buttons = new int[]{R.id.btCenterUser, R.id.btCenterContent, R.id.btNavigation, R.id.btIssues, R.id.btZoomIn, R.id.btZoomOut, R.id.btAR};
        // All seven buttons share one listener that dispatches on the view id.
        for (int id : buttons) v.findViewById(id).setOnClickListener(buttonListener);

        // Colorize buttons
        buttons = new int[]{R.id.btCenterUser, R.id.btCenterContent, R.id.btAR, R.id.btNavigation, R.id.btIssues};
        // The zoom buttons are left out of this list, so they keep their own colors.
        for (int id : buttons) ((ImageView) v.findViewById(id)).setColorFilter(getResources().getColor(AppTheme.COLOR_ACCENT_R));
        // INVISIBLE rather than GONE keeps the AR button's space in the layout when AR is
        // disabled.
        v.findViewById(R.id.btAR).setVisibility(AppConfig.AR_FUNCTIONS ? View.VISIBLE : View.INVISIBLE);

        // Return view
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Sets the plain title once the activity exists; this runs after the font-styled title set
        // in onCreateView.
        super.onActivityCreated(savedInstanceState);
        // Update title bar
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.map_lbl);
    }

    protected View.OnClickListener buttonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Center and zoom actions go straight to mapView, which exists only from onStart
            // onward.
            if (view.getId() == R.id.btCenterUser) mapView.centerUser();
            else if (view.getId() == R.id.btCenterContent) mapView.centerContent();
            else if (view.getId() == R.id.btIssues) launchIssue();
            else if (view.getId() == R.id.btNavigation)
                getActivity().startActivity(NavigatorActivitySkel.forgeNavigatorActivity(getActivity(), content, cached));
            else if (view.getId() == R.id.btAR) launchAR();
            else if (view.getId() == R.id.btZoomIn) mapView.zoomIn();
            else if (view.getId() == R.id.btZoomOut) mapView.zoomOut();
        }
    };

    /**
     * The issue is opened on every path: with the engine's last location on success, which may
     * itself be null, and with a null position on failure or when the engine call throws. The
     * route feedback event is recorded only when openIssueIntent returns true and analytics
     * reporting is on.
     */
    protected void launchIssue() {
        // Ask for position, forwarding to callback
        try {
            mapView.getLocationEngine().getLastLocation(new LocationEngineCallback<LocationEngineResult>() {
                @Override
                public void onSuccess(LocationEngineResult result) {
                    if (CHSkelHelper.openIssueIntent(getActivity(), content, result.getLastLocation())
                            && AppConfig.ANALYTICS_REPORT)
                        AnalyticsHelper.recFeedbackRouteSend(content.pk, content.slug);
                }

                @Override
                public void onFailure(Exception exception) {
                    if (CHSkelHelper.openIssueIntent(getActivity(), content, null)
                            && AppConfig.ANALYTICS_REPORT)
                        AnalyticsHelper.recFeedbackRouteSend(content.pk, content.slug);
                }
            });
        } catch (Exception e) {
            // Without a location engine the issue is still opened, with a null position.
            if (CHSkelHelper.openIssueIntent(getActivity(), content, null)
                    && AppConfig.ANALYTICS_REPORT)
                AnalyticsHelper.recFeedbackRouteSend(content.pk, content.slug);
        }
    }

    /**
     * AR needs a real position, so a null location, a failure callback and an exception all end in
     * the same "location not available" toast.
     */
    protected void launchAR() {
        // Ask for position, forwarding to callback
        try {
            mapView.getLocationEngine().getLastLocation(new LocationEngineCallback<LocationEngineResult>() {
                @Override
                public void onSuccess(LocationEngineResult result) {
                    if (result.getLastLocation() != null) {
                        // AR is started for the comprensorio, not for the single track.
                        ARActivitySkel.startForSlug(getActivity(), result.getLastLocation(), comprensorio, cached);
                    } else {
                        Toast.makeText(getActivity(), R.string.ar_location_not_available, Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onFailure(Exception exception) {
                    Toast.makeText(getActivity(), R.string.ar_location_not_available, Toast.LENGTH_LONG).show();
                }
            });
        } catch (Exception e) {
            Toast.makeText(getActivity(), R.string.ar_location_not_available, Toast.LENGTH_LONG).show();
        }
    }

    protected MapViewHelper.OnMapCallback mapCallback = new MapViewHelper.OnMapCallback() {
        // Lives in the callback object held by the fragment, so it survives the helper being
        // rebuilt in onStart and only the very first postLoad centers on the content.
        private boolean firstLoad = true;

        @Override
        public MapData loadMapData(MapViewHelper helper) {
            MapData data = new MapData();
            Context ctx = helper.getMapView().getContext();
            // The path is added first, then the track marker, then the optional resource markers.
            MapDataHelper.addPath(ctx, data, content.lines);
            MapDataHelper.addMarker(ctx, data, content, false, cached, true);
            // The user-on-track check runs asynchronously and does not hold up building the map
            // data.
            if (AppConfig.ANALYTICS_REPORT && AnalyticsHelper.needUserOnTrack(content.pk))
                LocationEngineHelpers.getLastLocationAsync(getActivity(), CHSkelHelper.forgeUserOnTrackCallback(content));

            // Load POIs if enabled
            if (showPOIs) {
                // Loads only once; when POIs are turned off and on again in the filter, the list
                // already held is reused.
                if (pois == null) loadPOIs();
                if (pois != null) {
                    // For example, cached true but POIs not stored offline gives false, so markers
                    // are not treated as cached.
                    boolean poiCache = cached && LocalStorage.arePOIsOffline(comprensorio);
                    MapDataHelper.addMarkers(ctx, data, pois, true, poiCache, false);
                }
            }

            // Load Accomodations if enabled
            if (showAccs) {
                // Same lazy pattern as the POIs, using the accommodation list and its own offline
                // flag.
                if (accs == null) loadAccs();
                if (accs != null) {
                    boolean accCache = cached && LocalStorage.areAccomodationsOffline(comprensorio);
                    MapDataHelper.addMarkers(ctx, data, accs, true, accCache, false);
                }
            }

            return data;
        }

        @Override
        public boolean postLoad(MapViewHelper helper) {
            // Restore last camera position
            if (lastCamera != null) {
                // A restored camera wins over every other placement and is used only once, because
                // the field is cleared right after.
                helper.centerTo(lastCamera);
                lastCamera = null;
                return true;
            }

            // Centering content
            if (firstLoad) {
                // Runs only on the first load for this callback object; later reloads keep the
                // user's view.
                helper.centerContent();
                firstLoad = false;
            } else {
                CameraPosition cp = helper.getCameraPosition();
                // Recenters on the current target with zoom lowered by 0.01, so zoom 14.0 becomes
                // 13.99, and each later reload lowers it by another 0.01.
                helper.centerTo(cp.target, cp.zoom - .01);
            }
            return true;
        }

        @Override
        public void toggleProgress(boolean start) {
            // The callback can fire after the view is gone, when there is no progress bar to
            // toggle.
            if (getView() == null) return;
            getView().findViewById(R.id.flPrgBar).setVisibility(start ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onInfoWindowOpen(View infoWindowView, Object resource) {
            ViewHelper.setTextFont(infoWindowView.findViewById(R.id.infowindow_title), AppTheme.fontBold);
            ViewHelper.setTextFont(infoWindowView.findViewById(R.id.infowindow_description), AppTheme.fontStd);
        }

        @Override
        public boolean onInfoWindowClick(Object resource) {
            // Only MBase resources open a detail screen, pushed with back-stack support; any other
            // resource is ignored, and the method returns false in every case.
            if (resource instanceof MBase) {
                MBase point = (MBase) resource;
                FragmentHelpers.changeFragmentWithBack(getFragmentManager(),
                        App.navigation.forgePointDetailFragment(point, cached, comprensorio)
                );
            }
            return false;
        }
    };

    // ============================================================================================
    // Data loading
    // ============================================================================================

    protected void loadPOIs() {
        // Read-only exactly when the fragment is cached and POIs are stored offline for this
        // comprensorio.
        boolean readOnly = cached && LocalStorage.arePOIsOffline(comprensorio);
        pois = new ArrayList<>();
        // Get categories and interesting bounding box
        List<MCategory> cats = GRInterface.getCategoryList(getActivity(), GRInterface.GRResourceType.POI, readOnly, comprensorio == null ? null : comprensorio.url());
        // The box merges the bounds of all track lines and enlarges them through increaseBBox with
        // argument 3.
        LatLngBounds box = BBoxHelper.increaseBBox(BBoxHelper.mergeBBoxMy(content.lines), 3);

        // For each category keep the resources inside the bounding box
        if (cats != null) for (MCategory c : cats) {
            List<MBase> temp = GRInterface.getBaseResourceList(getActivity(), c, readOnly, comprensorio == null ? null : comprensorio.url());
            // Null category or resource lists are skipped, so a failed fetch leaves the list empty
            // rather than null. A resource listed under two categories is added once per category.
            if (temp != null) for (MBase p : temp)
                if (box.contains(p.basepoint.getLatLng())) pois.add(p);
        }
    }

    /**
     * Mirrors loadPOIs for the ACCOMODATION resource type, using the accommodation offline flag
     * and filling accs.
     */
    protected void loadAccs() {
        boolean readOnly = cached && LocalStorage.areAccomodationsOffline(comprensorio);
        accs = new ArrayList<>();
        // Get categories and interesting bounding box
        List<MCategory> cats = GRInterface.getCategoryList(getActivity(), GRInterface.GRResourceType.ACCOMODATION, readOnly, comprensorio == null ? null : comprensorio.url());
        LatLngBounds box = BBoxHelper.increaseBBox(BBoxHelper.mergeBBoxMy(content.lines), 3);

        // For each category keep the resources inside the bounding box
        if (cats != null) for (MCategory c : cats) {
            List<MBase> temp = GRInterface.getBaseResourceList(getActivity(), c, readOnly, comprensorio == null ? null : comprensorio.url());
            if (temp != null) for (MBase p : temp)
                if (box.contains(p.basepoint.getLatLng())) accs.add(p);
        }
    }

    // ============================================================================================
    // Filters
    // ============================================================================================

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The filter icon is tinted white after inflating the menu.
        inflater.inflate(R.menu.map_filter_menu, menu);
        DrawableHelper.tintDrawable(getActivity(), menu.findItem(R.id.mnFilter).getIcon(), android.R.color.white);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.mnFilter) {
            // The current flags are passed in so the dialog opens with the switches in their
            // present state.
            FilterPopupDialog.showFilterDialog(getActivity(), cached, comprensorio, showPOIs, showAccs, filterCallback);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected FilterPopupDialog.FilterPopupCallback filterCallback = new FilterPopupDialog.FilterPopupCallback() {
        @Override
        public void onOk(boolean pois, boolean accs) {
            // Update filters
            showPOIs = pois;
            // A group that was turned off keeps its loaded list, so switching it back on does not
            // fetch again.
            showAccs = accs;

            // Reload data
            mapView.initMap(false);
        }

        @Override
        public void onViewSetup(Dialog dialog) {
            // Only the fonts of the two switch labels are set when the dialog's views are ready.
            ViewHelper.setTextFont(dialog.findViewById(R.id.txtSwPOI), AppTheme.fontBold);
            ViewHelper.setTextFont(dialog.findViewById(R.id.txtSwAcc), AppTheme.fontBold);
        }
    };

    // ============================================================================================
    // Map lifecycle
    // ============================================================================================

    @Override
    public void onStart() {
        super.onStart();
        // Destroy previous reference
        if (mapView != null) {
            // onStart can run again after onStop, so the previous helper is destroyed before a new
            // one is built.
            mapView.onDestroy();
            mapView = null;
        }

        // Setup mapview
        mapView = new MyMapViewHelper(getActivity(), null, getView().findViewById(R.id.mapPlaceholder),
                AppConfig.MAPBOX_STYLE, mapCallback, false) {
            @Override
            protected MapboxMapOptions customInitOpts(Context ctx, boolean isMiniMap, MapboxMapOptions opts) {
                // The four values are the left, top, right and bottom attribution margins; only
                // the bottom uses its own dimension.
                int[] margins = new int[]{
                        ctx.getResources().getDimensionPixelSize(R.dimen.map_route_attr_margin),
                        ctx.getResources().getDimensionPixelSize(R.dimen.map_route_attr_margin),
                        ctx.getResources().getDimensionPixelSize(R.dimen.map_route_attr_margin),
                        ctx.getResources().getDimensionPixelSize(R.dimen.map_route_attr_margin_bottom)};
                // Sets the inherited scale fields before the superclass builds its options.
                enableScale();
                return super.customInitOpts(ctx, isMiniMap, opts)
                        .attributionMargins(margins)
                        .attributionGravity(Gravity.BOTTOM | Gravity.START);
            }

            private void enableScale() {
                int[] margins = new int[]{
                        RouteMapFragmentSkel.this.getResources().getDimensionPixelSize(R.dimen.map_route_scale_margin),
                        RouteMapFragmentSkel.this.getResources().getDimensionPixelSize(R.dimen.map_route_scale_margin),
                        RouteMapFragmentSkel.this.getResources().getDimensionPixelSize(R.dimen.map_route_scale_margin),
                        RouteMapFragmentSkel.this.getResources().getDimensionPixelSize(R.dimen.map_route_scale_margin_bottom)
                };
                // Scale bar shown with the route-specific margins and color.
                SHOW_SCALE = true;
                SCALE_MARGINS = margins;
                SCALE_COLOR = R.color.quasinero;
            }
        };
        // The helper is started before initMap(true) loads the map and its data through
        // mapCallback.
        mapView.onStart();
        mapView.initMap(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each lifecycle forward checks for null because the helper exists only after the first
        // onStart.
        if (mapView != null) mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null) {
            // Remember camera position
            lastCamera = mapView.getCameraPosition();

            // Abort other potential loadings
            mapView.abortLoadings();

            // Pause mapView
            mapView.onPause();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mapView != null) mapView.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The helper is destroyed with the view, but the field keeps its reference until the next
        // onStart replaces it.
        if (mapView != null) mapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Low-memory events are passed on to the map helper when it exists.
        if (mapView != null) mapView.onLowMemory();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Camera keys are written only when a helper exists and lastCamera is set, so onCreate
        // finds either all three keys or none.
        if (mapView != null) {
            if (lastCamera != null) {
                outState.putDouble("last_camera_lat", lastCamera.target.getLatitude());
                outState.putDouble("last_camera_lon", lastCamera.target.getLongitude());
                outState.putDouble("last_camera_zoom", lastCamera.zoom);
            }
            // The helper's own map state goes into the same bundle before the superclass saves its
            // state.
            mapView.onSaveInstanceState(outState);
        }
        super.onSaveInstanceState(outState);
    }
}
