/*
 * Shows a Mapbox map of tracks and tour paths for an optional comprensorio, read online or from
 * installed content depending on the "cached" argument, with POIs and accommodations added when
 * the filter dialog turns them on. The map helper built in onViewCreated and started in
 * onActivityCreated calls back into mapCallback. There, loadMapData fills the track, tour, POI and
 * accommodation lists the first time each is needed, keeps them in fields, builds a MapData and
 * remembers its area for centring. postLoad then restores a remembered camera or centres on the
 * content once. The camera is captured in onPause, written in onSaveInstanceState and read back in
 * onCreate. Info-window clicks open detail fragments, the AR button starts the AR activity from
 * the last known location, and the lifecycle methods forward to the helper.
 */
package it.drabevan.itineraria.chskel.fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.mapbox.android.core.location.LocationEngineCallback;
import com.mapbox.android.core.location.LocationEngineResult;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapboxMapOptions;
import com.mapbox.mapboxsdk.plugins.annotation.Line;
import com.mapbox.mapboxsdk.plugins.annotation.Symbol;

import it.drabevan.android.midalib.graphics.DrawableHelper;
import it.drabevan.android.midalib.graphics.ViewHelper;
import it.drabevan.android.midalib.helpers.ABSHelper;
import it.drabevan.android.midalib.helpers.FragmentHelpers;
import it.drabevan.android.midalib.mapbox.MapData;
import it.drabevan.android.midalib.mapbox.MapViewHelper;
import it.drabevan.itineraria.chskel.ARActivitySkel;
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
import it.drabevan.itineraria.grlib.GRUser;
import it.drabevan.itineraria.grlib.model.MBase;
import it.drabevan.itineraria.grlib.model.MCategory;
import it.drabevan.itineraria.grlib.model.MComprensorio;
import it.drabevan.itineraria.grlib.model.MTour;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment showing tracks and tours on a map, optionally with POIs and accommodations.
 */

public class GlobalMapFragmentSkel extends Fragment {
    /**
     * Message resource for the first-open disclaimer; it is a plain protected field, so a subclass
     * can assign another string before onActivityCreated reads it.
     */
    protected int DISCLAIMER_MESSAGE_R = R.string.global_map_disclaimer_message;

    // fragment params
    protected boolean cached;
    /**
     * May be null; every GR call below then passes a null url, since each call uses the
     * comprensorio == null check. cached true selects installed local content, false the online
     * source.
     */
    protected MComprensorio comprensorio;
    // map
    protected MapViewHelper mapView;
    // camera position
    private CameraPosition lastCamera = null;
    //configuration
    private boolean showPOIs = false;
    /**
     * Both flags start off and change only in filterCallback.onOk. They decide whether loadMapData
     * adds those lists; once a list is fetched it is kept even if its flag is turned off again.
     */
    private boolean showAccs = false;
    // data
    private List<MBase> tracks, pois, accs;
    /**
     * A null list means not loaded yet, or the last online fetch failed; loadMapData reloads only
     * on null, so an empty list counts as loaded and is never fetched again.
     */
    private List<MTour> tours;

    /********************** GENERAL *************************/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu is not called and the filter menu item
        // would not appear.
        setHasOptionsMenu(true);
        //get arguments
        cached = getArguments().getBoolean("cached", false);
        comprensorio = (MComprensorio) getArguments().getSerializable("comprensorio");
        // init variables (the camera keys are saved only when a camera was remembered)
        if (savedInstanceState != null && savedInstanceState.containsKey("last_camera_lat")) {
            // Only target and zoom are rebuilt from the keys written by onSaveInstanceState, so
            // bearing and tilt take the builder defaults; postLoad consumes this camera on the
            // first load.
            this.lastCamera = new CameraPosition.Builder()
                    .target(new LatLng(
                            savedInstanceState.getDouble("last_camera_lat"),
                            savedInstanceState.getDouble("last_camera_lon")))
                    .zoom(savedInstanceState.getDouble("last_camera_zoom")).build();
        }
        // analytics event
        if (AppConfig.ANALYTICS_REPORT) {
            AnalyticsHelper.recGlobalMapOpen();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflate view
        View view = inflater.inflate(R.layout.global_map_fragment, container, false);
        // Add actions
        ViewHelper.setProgressIndeterminateColor(view.findViewById(R.id.prgBar), AppTheme.COLOR_ACCENT_R);
        // All five buttons share one listener that dispatches on the view id.
        view.findViewById(R.id.btCenterUser).setOnClickListener(buttonListener);
        view.findViewById(R.id.btCenterContent).setOnClickListener(buttonListener);
        view.findViewById(R.id.btAR).setOnClickListener(buttonListener);
        view.findViewById(R.id.btZoomIn).setOnClickListener(buttonListener);
        view.findViewById(R.id.btZoomOut).setOnClickListener(buttonListener);
        // Only these three are tinted with the accent colour; the cast requires each id to be an
        // ImageView in the layout, while the zoom buttons keep their own look.
        int[] buttons = {R.id.btCenterUser, R.id.btCenterContent, R.id.btAR};
        for (int buttonId : buttons) {
            ((ImageView) view.findViewById(buttonId)).setColorFilter(getResources().getColor(AppTheme.COLOR_ACCENT_R));
        }
        // INVISIBLE rather than GONE keeps the button's space in the layout when AR is disabled.
        view.findViewById(R.id.btAR).setVisibility(AppConfig.AR_FUNCTIONS ? View.VISIBLE : View.INVISIBLE);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // mapView is only created here and is not initialised until onActivityCreated calls
        // initMap; the lifecycle methods below null-check it because it is still null before this
        // runs.
        super.onViewCreated(view, savedInstanceState);
        // initialize map
        mapView = new MyMapViewHelper(
                getActivity(), savedInstanceState,
                view.findViewById(R.id.mapPlaceholder),
                AppConfig.MAPBOX_STYLE,
                mapCallback,
                true
        ) {
            // Moves the attribution to bottom-start with dimension-based margins; enableScale runs
            // here as a side effect so the helper's scale settings are in place while the options
            // are built.
            @Override
            protected MapboxMapOptions customInitOpts(Context context, boolean isMiniMap, MapboxMapOptions options) {
                // attribution margins: left, top, right, bottom
                int[] attrMargins = {
                        context.getResources().getDimensionPixelSize(R.dimen.map_route_attr_margin),
                        context.getResources().getDimensionPixelSize(R.dimen.map_route_attr_margin),
                        context.getResources().getDimensionPixelSize(R.dimen.map_route_attr_margin),
                        context.getResources().getDimensionPixelSize(R.dimen.map_route_attr_margin_bottom)};
                enableScale();
                return super.customInitOpts(context, isMiniMap, options)
                        .attributionMargins(attrMargins)
                        .attributionGravity(Gravity.BOTTOM | Gravity.START);
            }

            // SHOW_SCALE, SCALE_MARGINS and SCALE_COLOR are fields of the helper; the margins
            // follow the order left, top, right, bottom, and only the bottom one uses a separate
            // dimension.
            private void enableScale() {
                // scale margins: left, top, right, bottom
                int[] scaleMargins = {
                        GlobalMapFragmentSkel.this.getResources().getDimensionPixelSize(R.dimen.map_route_scale_margin),
                        GlobalMapFragmentSkel.this.getResources().getDimensionPixelSize(R.dimen.map_route_scale_margin),
                        GlobalMapFragmentSkel.this.getResources().getDimensionPixelSize(R.dimen.map_route_scale_margin),
                        GlobalMapFragmentSkel.this.getResources().getDimensionPixelSize(R.dimen.map_route_scale_margin_bottom)};
                SHOW_SCALE = true;
                SCALE_MARGINS = scaleMargins;
                SCALE_COLOR = R.color.quasinero;
            }
        };
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        //setup ActionBAr
        ABSHelper.setTitleWithFont((AppCompatActivity) getActivity(), AppTheme.fontBold, R.string.map_lbl);
        // initialize map
        mapView.initMap(true);
        // need to display disclaimer
        if (AppConfig.GLOBAL_MAP_SHOW_DISCLAIMER && CHSkelHelper.isFirstOpening("globalmap")) {
            // The positive button has no listener, so it only dismisses; with setCancelable(false)
            // the user must press it to close the dialog.
            new AlertDialog.Builder(
                    new ContextThemeWrapper(getActivity(), R.style.Theme_AppCompat_Light_Dialog))
                    .setMessage(DISCLAIMER_MESSAGE_R)
                    .setPositiveButton(R.string.global_map_disclaimer_button, null)
                    .setCancelable(false)
                    .create().show();
        }
        // Runs whether or not the dialog was shown, so the "globalmap" first-opening state is used
        // up on the first visit either way.
        CHSkelHelper.setFirstOpeningDone("globalmap");
    }


    /********************** LISTENERS */

    protected View.OnClickListener buttonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Ids other than the five buttons fall through and are ignored.
            if (v.getId() == R.id.btCenterUser) {
                // center map on user's position
                mapView.centerUser();
            } else if (v.getId() == R.id.btCenterContent) {
                // center map on content
                mapView.centerContent();
            } else if (v.getId() == R.id.btAR) {
                launchAR();
            } else if (v.getId() == R.id.btZoomIn) {
                mapView.zoomIn();
            } else if (v.getId() == R.id.btZoomOut) {
                mapView.zoomOut();
            }
        }
    };

    protected MapViewHelper.OnMapCallback mapCallback = new MapViewHelper.OnMapCallback() {
        // Lives in this callback for the life of the fragment instance: after the first centring,
        // later reloads such as a filter change keep the current camera.
        private boolean firstLoad = true;
        private LatLngBounds globalArea = null;

        // Each call builds a fresh MapData from the cached lists: tracks as markers, tours that
        // have an abTrack as paths carrying the tour as extData, then POIs and accommodations only
        // when their flag is on. Tracks pass true as the last addMarkers flag and the other two
        // lists pass false.
        @Override
        public MapData loadMapData(MapViewHelper mapView) {
            //loads data
            MapData mapData = new MapData();
            Context context = mapView.getMapView().getContext();
            //load markers
            if (tracks == null)
                loadTracks();
            // The second null check covers a failed online fetch: loadTracks sets tracks to null
            // on error, so this load skips tracks and the next call tries again. The same applies
            // to tours below.
            if (tracks != null)
                MapDataHelper.addMarkers(context, mapData, tracks, true, cached, true);
            //load tours path
            if (tours == null)
                loadTours();
            if (tours != null)
                for (MTour tour : tours)
                    if (tour.hasAbTrack()) {
                        // The tour object is attached as extData, which is what lets
                        // onInfoWindowOpen and onInfoWindowClick recognise a tour.
                        MapDataHelper.addPath(context, mapData, tour.abTrack, tour);
                    }
            //other data, if needed
            if (showPOIs) {
                if (pois == null)
                    loadPOIs();
                // loadPOIs always leaves pois as a list, never null, so this call always receives
                // one, possibly empty.
                MapDataHelper.addMarkers(context, mapData, pois, true, cached, false);
            }
            if (showAccs) {
                if (accs == null)
                    loadAccs();
                MapDataHelper.addMarkers(context, mapData, accs, true, cached, false);
            }
            //update area
            globalArea = mapData.area();
            return mapData;
        }

        @Override
        public LatLngBounds getContentArea() {
            return globalArea;
        }

        @Override
        public boolean postLoad(MapViewHelper mapView) {
            //first time or re-loading (after navigation or other)
            if (lastCamera != null) {
                mapView.centerTo(lastCamera);
                lastCamera = null;
            } else if (firstLoad) {
                mapView.centerContent();
                firstLoad = false;
            }
            return true;
        }

        @Override
        public void toggleProgress(boolean visible) {
            // The callback can fire after the view is gone, so the progress frame is touched only
            // while a view exists.
            if (getView() != null)
                getView().findViewById(R.id.flPrgBar).setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        @Override
        public boolean onLineClick(Line line, Object extData) {
            // Line and symbol clicks take no action here beyond returning true to the helper.
            return true;
        }

        @Override
        public boolean onSymbolClick(Symbol symbol, Object extData) {
            return true;
        }

        @Override
        public void onInfoWindowOpen(View infoWindowView, Object extData) {
            //setup font
            TextView txtDescr = (TextView) infoWindowView.findViewById(R.id.infowindow_description),
                    txtTitle = (TextView) infoWindowView.findViewById(R.id.infowindow_title);
            // Fonts are applied for any extData, but only a tour fills in the title and
            // description here; for other extData the two views are left as they came.
            ViewHelper.setTextFont(txtDescr, AppTheme.fontStd);
            ViewHelper.setTextFont(txtTitle, AppTheme.fontBold);
            //add data
            if (extData instanceof MTour) {
                txtTitle.setText(((MTour) extData).name);
                txtTitle.setVisibility(View.VISIBLE);
                txtDescr.setText(R.string.tours_home_lbl);
                txtDescr.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public boolean onInfoWindowClick(Object resource) {
            //check authentication
            if (AppConfig.CONTENT_RESTRICTED_BY_LOGIN && !GRUser.isLoggedIn()) {
                CHSkelHelper.displayContentRestricted(getActivity());
                return false;
            }
            //load details
            if (resource instanceof MBase) {
                MBase model = (MBase) resource;
                // TRACK and STATICTRACK open the route detail; every other category, including
                // POIs and accommodations, opens the point detail. model.category must be non-null
                // here.
                if (model.category.resourceType == GRInterface.GRResourceType.TRACK || model.category.resourceType == GRInterface.GRResourceType.STATICTRACK) {
                    FragmentHelpers.changeFragmentWithBack(getFragmentManager(),
                            App.navigation.forgeRouteDetailFragment(model, cached, null, comprensorio));
                } else {
                    FragmentHelpers.changeFragmentWithBack(getFragmentManager(),
                            App.navigation.forgePointDetailFragment(model, cached, comprensorio));
                }
            } else if (resource instanceof MTour) {
                MTour tour = (MTour) resource;
                FragmentHelpers.changeFragmentWithBack(getFragmentManager(),
                        App.navigation.forgeTourDetailFragment(tour, cached, comprensorio));
            }
            return false;
        }
    };

    /**
     * onOk stores both flags and re-runs initMap, which calls loadMapData again: lists already
     * loaded are reused and only the ones still null are fetched.
     */
    protected FilterPopupDialog.FilterPopupCallback filterCallback = new FilterPopupDialog.FilterPopupCallback() {
        @Override
        public void onOk(boolean showPOIs, boolean showAccs) {
            GlobalMapFragmentSkel.this.showPOIs = showPOIs;
            GlobalMapFragmentSkel.this.showAccs = showAccs;
            mapView.initMap(false);
        }

        @Override
        public void onViewSetup(Dialog dialog) {
            ViewHelper.setTextFont(dialog.findViewById(R.id.txtSwPOI), AppTheme.fontBold);
            ViewHelper.setTextFont(dialog.findViewById(R.id.txtSwAcc), AppTheme.fontBold);
        }
    };

    /********************** AR func */

    protected void launchAR() {
        // The same toast covers three cases: a null last location, a reported failure, and any
        // exception thrown while getting the engine or asking it for the location.
        try {
            mapView.getLocationEngine().getLastLocation(new LocationEngineCallback<LocationEngineResult>() {
                @Override
                public void onSuccess(LocationEngineResult result) {
                    if (result.getLastLocation() != null) {
                        // The AR activity receives the location along with the current
                        // comprensorio and cached flag.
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
        } catch (Exception ex) {
            Toast.makeText(getActivity(), R.string.ar_location_not_available, Toast.LENGTH_LONG).show();
        }
    }

    /********************** LOAD DATA */

    protected void loadTracks() {
        //get all the tracks and routes (route == static track) categories
        tracks = new ArrayList<>();
        // Online: categories of both TRACK and STATICTRACK types are gathered, then each
        // category's tracks are appended. Offline: each installed track is resolved through
        // getResource. Only the online branch catches exceptions.
        if (!cached) {
            // online source
            try {
                List<MCategory> categories = new ArrayList<>();
                categories.addAll(GRInterface.getCategoryList(getActivity(), GRInterface.GRResourceType.TRACK, cached, comprensorio == null ? null : comprensorio.url()));
                categories.addAll(GRInterface.getCategoryList(getActivity(), GRInterface.GRResourceType.STATICTRACK, cached, comprensorio == null ? null : comprensorio.url()));
                for (MCategory category : categories) {
                    //get payload for the category (tracks)
                    tracks.addAll(
                            GRInterface.getTracksResourceList(getActivity(), category, false, cached, comprensorio == null ? null : comprensorio.url())
                    );
                }
            } catch (Exception ex) {
                // Any error in the online fetch is logged and nothing is kept, so that the next
                // load fetches them again.
                ex.printStackTrace();
                // Any error in the online fetch drops the partial list, so loadMapData treats
                // tracks as not loaded and fetches again on the next load.
                tracks = null;
            }
        } else {
            //offline source
            for (MBase track : LocalStorage.getInstalledTrack(getActivity(), comprensorio)) {
                tracks.add(
                        GRInterface.getResource(getActivity(), track, cached, comprensorio == null ? null : comprensorio.url())
                );
            }
        }
    }

    protected void loadTours() {
        // Online reads the full tour list; offline re-reads each installed tour by pk and
        // category. As with tracks, an online error resets the field to null so the next load
        // retries.
        tours = new ArrayList<>();
        if (!cached) {
            // online source
            try {
                tours.addAll(
                        GRInterface.getTours(getActivity(), cached, comprensorio == null ? null : comprensorio.url())
                );
            } catch (Exception ex) {
                ex.printStackTrace();
                tours = null;
            }
        } else {
            //offline source, get installed only
            for (MTour tour : LocalStorage.getInstalledTour(getActivity(), comprensorio)) {
                tours.add(
                        GRInterface.getTour(getActivity(), tour.pk, tour.category, cached, comprensorio == null ? null : comprensorio.url())
                );
            }
        }
    }

    /**
     * Load POIS from GR.
     * No local database used here.
     */
    protected void loadPOIs() {
        // There is no online/offline split; cached and the url go straight to GR. A null category
        // list or a null per-category list is skipped, so pois ends as a possibly empty list and
        // is not fetched again.
        pois = new ArrayList<>();
        List<MCategory> categories = GRInterface.getCategoryList(getActivity(), GRInterface.GRResourceType.POI, cached, comprensorio == null ? null : comprensorio.url());
        if (categories != null) {
            for (MCategory category : categories) {
                List<MBase> tmpPois = GRInterface.getBaseResourceList(getActivity(), category, cached, comprensorio == null ? null : comprensorio.url());
                if (tmpPois != null) {
                    pois.addAll(tmpPois);
                }
            }
        }
    }

    protected void loadAccs() {
        // Same steps as loadPOIs with the ACCOMODATION type: nulls are skipped and accs is never
        // left null.
        accs = new ArrayList<>();
        List<MCategory> categories = GRInterface.getCategoryList(getActivity(), GRInterface.GRResourceType.ACCOMODATION, cached, comprensorio == null ? null : comprensorio.url());
        if (categories != null) {
            for (MCategory category : categories) {
                List<MBase> tmpAccs = GRInterface.getBaseResourceList(getActivity(), category, cached, comprensorio == null ? null : comprensorio.url());
                if (tmpAccs != null) {
                    accs.addAll(tmpAccs);
                }
            }
        }
    }

    /********************** MENU */

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The filter icon is tinted white before the menu is handed on.
        inflater.inflate(R.menu.map_filter_menu, menu);
        // tint drawable
        DrawableHelper.tintDrawable(getActivity(), menu.findItem(R.id.mnFilter).getIcon(), android.R.color.white);
        // go on
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.mnFilter) {
            // The current flags are passed so the dialog opens showing the present state;
            // filterCallback receives the choice.
            FilterPopupDialog.showFilterDialog(getActivity(), cached, comprensorio, showPOIs, showAccs, filterCallback);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /********************** MAPVIEW LIFECYCLE  */

    @Override
    public void onStart() {
        super.onStart();
        // Each forwarding method null-checks mapView, since it is assigned only in onViewCreated.
        if (mapView != null)
            mapView.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null)
            mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null) {
            // The camera is read before loadings are aborted and the map is stopped; it is both
            // what postLoad restores when the map reloads and what onSaveInstanceState writes.
            lastCamera = mapView.getCameraPosition();
            mapView.abortLoadings();
            mapView.onStop();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mapView != null)
            mapView.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Destroys the helper's map with the view; the next onViewCreated builds a new helper and
        // assigns it to mapView.
        if (mapView != null)
            mapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null)
            mapView.onLowMemory();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The camera keys are written only while lastCamera is set, between onPause and the next
        // postLoad, which matches the key check in onCreate; the helper then saves its own state
        // into the same bundle before super.
        if (mapView != null) {
            //camera position
            if (lastCamera != null) {
                outState.putDouble("last_camera_lat", lastCamera.target.getLatitude());
                outState.putDouble("last_camera_lon", lastCamera.target.getLongitude());
                outState.putDouble("last_camera_zoom", lastCamera.zoom);
            }
            mapView.onSaveInstanceState(outState);
        }
        //super
        super.onSaveInstanceState(outState);
    }
}
