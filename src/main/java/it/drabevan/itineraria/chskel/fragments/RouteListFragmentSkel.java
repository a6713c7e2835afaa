/*
 * Shows a list of route tracks. When the "cached" argument is false they come from the server,
 * category by category; when it is true they are read from locally installed tracks.
 * onActivityCreated starts a background load unless contents survived from an earlier view. When
 * the load finishes, contents is filled and setupUI sorts it and binds an ArrayAdapter whose rows
 * are built by setupRow. Filter buttons toggle tpFilter and reload. The sort button switches
 * between distance and alphabetical order. A location callback updates each track's distance and
 * sorts the list again.
 */
package it.drabevan.itineraria.chskel.fragments;

import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import it.drabevan.android.midalib.graphics.ViewHelper;
import it.drabevan.android.midalib.helpers.ABSHelper;
import it.drabevan.android.midalib.helpers.FragmentHelpers;
import it.drabevan.android.midalib.helpers.LocationEngineHelpers;
import it.drabevan.itineraria.chskel.R;
import it.drabevan.itineraria.chskel.data.AnalyticsHelper;
import it.drabevan.itineraria.chskel.data.App;
import it.drabevan.itineraria.chskel.data.AppConfig;
import it.drabevan.itineraria.chskel.data.AppTheme;
import it.drabevan.itineraria.chskel.data.CHSkelHelper;
import it.drabevan.itineraria.chskel.data.LocalStorage;
import it.drabevan.itineraria.grlib.GRConfig;
import it.drabevan.itineraria.grlib.GRInterface;
import it.drabevan.itineraria.grlib.GRUser;
import it.drabevan.itineraria.grlib.GRUtils;
import it.drabevan.itineraria.grlib.model.MBase;
import it.drabevan.itineraria.grlib.model.MCategory;
import it.drabevan.itineraria.grlib.model.MComprensorio;
import it.drabevan.itineraria.grlib.model.MTrack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class RouteListFragmentSkel extends Fragment {

    /**
     * Created anew by getAdapter on every setupUI, and null until then; sortList calls
     * notifyDataSetChanged on it after reordering contents in place.
     */
    protected ArrayAdapter adp;

    /**
     * Tracks from the last successful load, or null before one. Because it is a fragment field it
     * outlives a rebuilt view, which lets onActivityCreated skip reloading.
     */
    private List<MTrack> contents;

    /**
     * Starts at DISTANCE; the sort button flips it, and the location callback sorts again only in
     * this mode.
     */
    protected CHSkelHelper.SortMode currentSort = CHSkelHelper.SortMode.DISTANCE;
    /**
     * Row layout passed to the ArrayAdapter; it must contain txtLabel, txtSubLabel, imgBg and
     * imgLeft, which setupRow looks up.
     */
    protected int item_list_layout = R.layout.route_list_item;
    /**
     * The three show flags are read only in onCreateView, so changing them has effect only before
     * the view is built; the horse button is hidden unless a subclass sets this.
     */
    protected boolean showHorseCat = false;
    protected boolean showBikeCat = true;
    protected boolean showFootCat = true;
    /**
     * Null means every category. Otherwise it holds one of the GRConfig route filter arrays; array
     * equals is identity, so the toggle and icon checks match only because this field holds that
     * same array instance.
     */
    protected String[] tpFilter = null;
    /**
     * True reads installed tracks from LocalStorage; false fetches categories and tracks from the
     * server.
     */
    protected boolean cached = false;
    /**
     * Optional area; when null, server calls get a null url and no area is passed on.
     */
    protected MComprensorio comprensorio = null;

    /**
     * The running load, kept so that a newer load or onPause can cancel it.
     */
    private AsyncTask<Void, Void, List<MTrack>> asLoad;

    /**
     * Title set in the action bar by onActivityCreated; subclasses can return another one.
     */
    protected String getTitle(){
        return getString(R.string.tracks_home_lbl);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is dereferenced, so the fragment must be created with an arguments
        // bundle; a missing "cached" key means online loading.
        cached = getArguments().getBoolean("cached", false);
        comprensorio = (MComprensorio) getArguments().getSerializable("comprensorio");

        if (AppConfig.ANALYTICS_REPORT) AnalyticsHelper.recRoutesList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The layout must hold every id looked up below and in the other methods, since
        // findViewById results are used without null checks.
        View out = inflater.inflate(R.layout.list_fragment, container, false);

        // Operations filters
        int[] filterButtons = new int[]{R.id.btFiltFoot, R.id.btFiltBike, R.id.btFiltHorse};

        // All three filter buttons share filterListener, which tells them apart by view id.
        for(int id : filterButtons) {
            out.findViewById(id).setOnClickListener(filterListener);
        }

        ((ListView)out.findViewById(R.id.lvContent)).setOnItemClickListener(itemClickListener);
        ViewHelper.setProgressIndeterminateColor(out.findViewById(R.id.prgBar), AppTheme.COLOR_ACCENT_R);

        //Set download button visibility
        out.findViewById(R.id.btDownload).setVisibility(View.GONE);

        // Set buttons callbacks
        int[] buttons = new int[]{R.id.btMap, R.id.btSort};

        for(int id : buttons){
            out.findViewById(id).setOnClickListener(buttonListener);
        }

        // Hidden buttons still get the listener; GONE only removes them from the layout.
        out.findViewById(R.id.btFiltFoot).setVisibility(showFootCat ? View.VISIBLE : View.GONE);
        out.findViewById(R.id.btFiltBike).setVisibility(showBikeCat ? View.VISIBLE : View.GONE);
        out.findViewById(R.id.btFiltHorse).setVisibility(showHorseCat ? View.VISIBLE : View.GONE);


        return out;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ABSHelper.setTitleWithFont((AppCompatActivity)getActivity(), AppTheme.fontBold, getTitle());

        // A rebuilt view (for example after returning from a detail screen) reuses the already
        // loaded tracks instead of fetching again.
        if(contents == null) {
            loadData();
        }
        else {
            getView().findViewById(R.id.prgBar).setVisibility(View.GONE);
            getView().findViewById(R.id.scrContent).setVisibility(View.VISIBLE);
            // The rebuilt view shows the filter still in force.
            refrehsFilterIcons();
            setupUI();
        }
    }

    protected void loadData(){
        // Only the newest load (e.g. of the last filter tapped) fills the list.
        if(asLoad != null) asLoad.cancel(true);
        asLoad = new AsyncTask<Void, Void, List<MTrack>>(){

            @Override
            protected void onPreExecute() {
                // INVISIBLE rather than GONE keeps the list's space in the layout while the
                // progress bar shows.
                getView().findViewById(R.id.scrContent).setVisibility(View.INVISIBLE);
                getView().findViewById(R.id.prgBar).setVisibility(View.VISIBLE);
            }

            @Override
            protected List<MTrack> doInBackground(Void... v) {

                List<MTrack> out = new ArrayList<>();

                // Online: get categories and tracks from the server
                if(!cached) {

                    // Categories whose tracks will be fetched; it stays empty if the filter
                    // matches nothing, which gives an empty list rather than an error.
                    List<MCategory> filteredCats = new ArrayList<>();

                    // Any exception from either category request ends the whole load with null,
                    // which onPostExecute treats as a failure.
                    try {
                        List<MCategory> catList = new ArrayList<>();
                        // Both TRACK and STATICTRACK categories are merged into one list before
                        // filtering.
                        catList.addAll(GRInterface.getCategoryList(getActivity(),
                                GRInterface.GRResourceType.TRACK, cached,
                                comprensorio == null ? null : comprensorio.url()));
                        catList.addAll(GRInterface.getCategoryList(getActivity(),
                                GRInterface.GRResourceType.STATICTRACK, cached,
                                comprensorio == null ? null : comprensorio.url()));

                        // Filter types
                        if (tpFilter != null) {
                            for (MCategory tCat : catList) {
                                // A category passes only if its slug is in the active filter; with
                                // the bike filter, for example, only categories whose slug is
                                // listed in ROUTE_BIKE_CAT_FILTER remain.
                                if (GRConfig.isInFilter(tpFilter, tCat.slug)) filteredCats.add(tCat);
                            }
                        } else {
                            filteredCats.addAll(catList);
                        }
                    }
                    catch (Exception e){
                        e.printStackTrace();
                        return null;
                    }

                    // order by alphabet
                    Collections.sort(filteredCats, (c1, c2) -> c1.name.compareTo(c2.name));

                    // Forge full output
                    for (MCategory cat : filteredCats) {
                        // not cached
                        out.addAll(GRInterface.getTracksResourceList(getActivity(), cat, true, cached,
                                comprensorio == null ? null : comprensorio.url()));
                    }
                }
                // Offline
                else{
                    // tpFilter is not applied on this offline path; every installed track for the
                    // area is returned.
                    out.addAll(LocalStorage.getInstalledTrack(getActivity(), comprensorio));
                }

                // An empty list is a normal result and shows an empty list; only null is treated
                // as an error.
                return out;
            }

            @Override
            protected void onPostExecute(List<MTrack> result) {
                if(result != null) {
                    // The new list replaces the old one, and the location request then fills in
                    // distances and sorts again if the sort mode is distance.
                    contents = result;
                    LocationEngineHelpers.getLastLocationAsync(getActivity(), locationListener);

                    getView().findViewById(R.id.prgBar).setVisibility(View.GONE);
                    getView().findViewById(R.id.scrContent).setVisibility(View.VISIBLE);
                    // Sorts before binding, so the first rows already appear in the current order.
                    setupUI();
                }
                else{
                    Toast.makeText(getActivity(), R.string.generic_load_error, Toast.LENGTH_SHORT).show();
                    // On failure the screen is left through a back press after the error toast.
                    getActivity().onBackPressed();
                }
            }
        };
        // Runs on the thread pool executor so the load does not wait behind other AsyncTasks on
        // the default serial executor.
        asLoad.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    protected void setupUI(){
        sortList();
        ((ListView)getView().findViewById(R.id.lvContent)).setAdapter(getAdapter());
    }

    private ListAdapter getAdapter(){
        // The adapter wraps the contents list itself, so sorting contents in place and calling
        // notifyDataSetChanged reorders rows without building a new adapter.
        adp = new ArrayAdapter<MTrack>
                (getActivity(), item_list_layout, R.id.txtLabel, contents) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // super.getView fills txtLabel from the item's toString; setupRow then overwrites
                // it.
                View out = super.getView(position, convertView, parent);
                return setupRow(out, getItem(position));
            }
        };

        return adp;
    }

    /**
     * Rows are recycled, so setText on txtSubLabel first resets it and the later appends do not
     * pile up from a previous item. Extra lines are appended in order: difficulty, length,
     * distance.
     */
    protected View setupRow(View out, MTrack tr){

        // With no images the background shows the accent colour resource instead.
        if(tr.images != null && tr.images.length > 0){
            // Load image
            GRUtils.imageLoad((ImageView) out.findViewById(R.id.imgBg),
                    tr.images[0], cached);
        }
        else {
            ((ImageView)out.findViewById(R.id.imgBg))
                    .setImageResource(AppTheme.COLOR_ACCENT_R);
        }

        GRUtils.imageLoadPlain((ImageView)out.findViewById(R.id.imgLeft), tr.category.icon, cached);
        ((TextView)out.findViewById(R.id.txtLabel)).setText(tr.name);
        ViewHelper.setTextFont(out.findViewById(R.id.txtLabel), AppTheme.fontBold);
        ((TextView)out.findViewById(R.id.txtSubLabel)).setText(tr.category.name);
        ViewHelper.setTextFont(out.findViewById(R.id.txtSubLabel), AppTheme.fontStd);

        // Bike is checked first, so a slug listed in several filters gets only the cycling
        // difficulty.
        if(GRConfig.isInFilter(GRConfig.ROUTE_BIKE_CAT_FILTER, tr.category.slug)){
            if(StringUtils.isNotEmpty(tr.diff_cycle)) {
                ((TextView) out.findViewById(R.id.txtSubLabel))
                        .append("\n" + getString(R.string.lbl_diff) + " " + getString(tr.diffCycleLabel()));
            }
        }
        else if(GRConfig.isInFilter(GRConfig.ROUTE_FOOT_CAT_FILTER, tr.category.slug)){
            if(StringUtils.isNotEmpty(tr.diff_walk)) {
                ((TextView) out.findViewById(R.id.txtSubLabel))
                        .append("\n" + getString(R.string.lbl_diff) + " " + getString(tr.diffWalkLabel()));
            }
        }
        else if(GRConfig.isInFilter(GRConfig.ROUTE_HORSE_CAT_FILTER, tr.category.slug)){

        }

        // length is a string parsed as a double; text that is not a number makes
        // Double.parseDouble throw.
        if(StringUtils.isNotEmpty(tr.length)) {
            ((TextView) out.findViewById(R.id.txtSubLabel))
                    .append("\n" + getString(R.string.lbl_length) + " " +
                            GRUtils.formatDistance(Double.parseDouble(tr.length)));
        }

        if(StringUtils.isNotEmpty(tr.getDistanceFormatted())) {
            ((TextView) out.findViewById(R.id.txtSubLabel))
                    .append("\n" + getString(R.string.track_distance_from, tr.getDistanceFormatted()));
        }

        return out;
    }

    /**
     * When content requires login and no user is logged in, a restriction notice is shown instead
     * of opening the detail.
     */
    private AdapterView.OnItemClickListener itemClickListener = (parent, clickedView, position, id) -> {

        if(AppConfig.CONTENT_RESTRICTED_BY_LOGIN && !GRUser.isLoggedIn()){
            CHSkelHelper.displayContentRestricted(getActivity());
        }
        else {
            // The detail opens in offline mode only when this list is in cached mode and this
            // track is stored locally.
            MBase m = (MBase) parent.getItemAtPosition(position);
            Fragment f = App.navigation
                    .forgeRouteDetailFragment(m, cached && LocalStorage.isTrackOffline(m.pk, comprensorio), null, comprensorio);
            FragmentHelpers.changeFragmentWithBack(getFragmentManager(), f);
        }
    };

    protected View.OnClickListener buttonListener = view -> {
        if(view.getId() == R.id.btMap) {
            Fragment f = App.navigation.forgeGlobalMapFragment(getActivity(), comprensorio);
            FragmentHelpers.changeFragmentWithBack(getFragmentManager(), f);
        }
        else if(view.getId() == R.id.btSort) {
            // Each tap swaps between the two modes and sorts again at once.
            currentSort = currentSort == CHSkelHelper.SortMode.DISTANCE ? CHSkelHelper.SortMode.ALPHABETICAL : CHSkelHelper.SortMode.DISTANCE;
            sortList();
        }
    };

    protected View.OnClickListener filterListener = view -> {
        if(view.getId() == R.id.btFiltBike){
            // Tapping the active filter clears it; tapping another one replaces it. Each tap
            // starts a new load, and that load cancels the previous one.
            if(GRConfig.ROUTE_BIKE_CAT_FILTER.equals(tpFilter)) tpFilter = null;
            else tpFilter = GRConfig.ROUTE_BIKE_CAT_FILTER;
            loadData();
        }
        else if(view.getId() == R.id.btFiltFoot){
            if(GRConfig.ROUTE_FOOT_CAT_FILTER.equals(tpFilter)) tpFilter = null;
            else tpFilter = GRConfig.ROUTE_FOOT_CAT_FILTER;
            loadData();
        }
        else if(view.getId() == R.id.btFiltHorse){
            if(GRConfig.ROUTE_HORSE_CAT_FILTER.equals(tpFilter)) tpFilter = null;
            else tpFilter = GRConfig.ROUTE_HORSE_CAT_FILTER;
            loadData();
        }
        // Icons change right away, before the new load finishes.
        refrehsFilterIcons();
    };

    protected void sortList(){
        // Does nothing before the first load, since there is nothing to sort.
        if(contents != null){
            ((ImageView)getView().findViewById(R.id.btSort)).setImageResource(
                    currentSort == CHSkelHelper.SortMode.DISTANCE ? R.drawable.ic_sort_km : R.drawable.ic_sort_az);
            // Sorts contents in place, which is the list the adapter shows.
            CHSkelHelper.sortList(contents, currentSort);
            if(adp != null) adp.notifyDataSetChanged();
        }
    }

    /**
     * The button whose array is the current tpFilter gets its first drawable; the others get their
     * alternate drawable.
     */
    protected void refrehsFilterIcons(){
        ((ImageView)getView().findViewById(R.id.btFiltBike)).setImageResource(
                GRConfig.ROUTE_BIKE_CAT_FILTER.equals(tpFilter) ? R.drawable.ic_f_bici :
                        R.drawable.ic_f_bici_b);

        ((ImageView)getView().findViewById(R.id.btFiltFoot)).setImageResource(
                GRConfig.ROUTE_FOOT_CAT_FILTER.equals(tpFilter) ? R.drawable.ic_f_piedi : R.drawable.ic_f_piedi_b);

        ((ImageView)getView().findViewById(R.id.btFiltHorse)).setImageResource(
                GRConfig.ROUTE_HORSE_CAT_FILTER.equals(tpFilter) ? R.drawable.ic_f_horse : R.drawable.ic_f_horse_b);
    }

    /**
     * Receives the last known position, both after a load and on every resume.
     */
    protected LocationEngineHelpers.LocationHelperCallback locationListener  = new LocationEngineHelpers.LocationHelperCallback() {
        @Override
        public void onLocation(Location loc) {
            if(contents != null && loc != null) {
                // Sets each track's distance from this fix, which the distance sort and the row's
                // distance line then use.
                MBase.updateDistance(contents, loc);
                // Only distance order depends on the fix; alphabetical order stays the same when
                // distances change.
                // The fix may come after the view is gone; the rebuilt view sorts again.
                if(currentSort == CHSkelHelper.SortMode.DISTANCE && getView() != null) sortList();
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // A load cancelled by onPause, while the screen showed it, starts again.
        if(asLoad != null && asLoad.isCancelled() && getView().findViewById(R.id.prgBar).getVisibility() == View.VISIBLE) loadData();
        // Asks for a fresh fix on each resume so distances and distance order follow the user's
        // movement.
        LocationEngineHelpers.getLastLocationAsync(getActivity(), locationListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops a running load when the screen is paused; onResume starts it again if the progress
        // bar is still showing.
        if(asLoad != null) asLoad.cancel(true);
    }
}
