/*
 * Shows a scrollable list of points of one resource type (POIs or accommodations), optionally
 * limited to one comprensorio, built by fetching every category and merging its resources on a
 * background task. onCreate reads the type, the cache flag and the area from the arguments.
 * onActivityCreated then starts the load, or reuses contents already held, and setupUI sorts the
 * list and binds an adapter whose rows setupRow fills. A location callback recomputes distances
 * and re-sorts. The sort button toggles the order, and the download button switches between
 * downloading and deleting the offline copy through LocalStorage. onPause cancels an unfinished
 * load, and onResume restarts it.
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
import it.drabevan.android.midalib.helpers.HardwareHelper;
import it.drabevan.android.midalib.helpers.LocationEngineHelpers;
import it.drabevan.itineraria.chskel.R;
import it.drabevan.itineraria.chskel.data.AnalyticsHelper;
import it.drabevan.itineraria.chskel.data.App;
import it.drabevan.itineraria.chskel.data.AppConfig;
import it.drabevan.itineraria.chskel.data.AppTheme;
import it.drabevan.itineraria.chskel.data.CHSkelHelper;
import it.drabevan.itineraria.chskel.data.LocalStorage;
import it.drabevan.itineraria.grlib.GRInterface;
import it.drabevan.itineraria.grlib.GRUser;
import it.drabevan.itineraria.grlib.GRUtils;
import it.drabevan.itineraria.grlib.model.MBase;
import it.drabevan.itineraria.grlib.model.MCategory;
import it.drabevan.itineraria.grlib.model.MComprensorio;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * The generic point list (table) fragment.
 */
public class PointListFragmentSkel extends Fragment {

    /**
     * Adapter over contents; null until setupUI first runs, so sortList and the location callback
     * check it before notifying.
     */
    protected ArrayAdapter<MBase> adp;
    /**
     * The current load task; onPause cancels it, and onResume checks whether it was cancelled
     * before it produced contents.
     */
    private AsyncTask<Void, Void, List<MBase>> asLoad;
    /**
     * Null until a load succeeds; while the fragment instance lives, a non-null value lets a
     * recreated view skip reloading.
     */
    private List<MBase> contents;

    /**
     * Starts in distance order; buttonListener flips it between DISTANCE and ALPHABETICAL.
     */
    protected CHSkelHelper.SortMode currentSort = CHSkelHelper.SortMode.DISTANCE;

    /**
     * Row layout for the adapter; it must contain txtLabel, txtSubLabel and imgLeft, because
     * getAdapter and setupRow look them up.
     */
    protected int item_list_layout = R.layout.point_list_item;

    /**
     * Read from the "macrotype" argument in onCreate; getTitle and the switches that follow need
     * it set first.
     */
    protected GRInterface.GRResourceType macroType = null;
    protected boolean cached = false;
    protected MComprensorio comprensorio = null;

    /**
     * Resource types other than POI and ACCOMODATION fall through to the "?" title.
     */
    protected String getTitle() {
        switch (macroType) {
            case POI:
                return getString(R.string.pois_home_lbl);

            case ACCOMODATION:
                return getString(R.string.accs_home_lbl);
        }

        return "?";
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The fragment must be created with arguments, because getArguments() is dereferenced
        // directly.
        macroType = (GRInterface.GRResourceType) getArguments().getSerializable("macrotype");
        cached = getArguments().getBoolean("cached");
        comprensorio = (MComprensorio) getArguments().getSerializable("comprensorio");

        // Only POI and ACCOMODATION lists are reported; other types record nothing.
        if (AppConfig.ANALYTICS_REPORT) {
            switch (macroType) {
                case POI:
                    AnalyticsHelper.recPOIList();
                    break;
                case ACCOMODATION:
                    AnalyticsHelper.recSAList();
                    break;
            }
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rv = inflater.inflate(R.layout.list_fragment, container, false);


        // no filters/adjustables
        rv.findViewById(R.id.boxFilters).setVisibility(View.GONE);


        // item click
        ((ListView) rv.findViewById(R.id.lvContent)).setOnItemClickListener(itemClickListener);


        // prg bar color
        ViewHelper.setProgressIndeterminateColor(
                rv.findViewById(R.id.prgBar),
                AppTheme.COLOR_ACCENT_R
        );

        // download button icon
        refreshDownloadButton(rv);

        // plain map not allowed
        rv.findViewById(R.id.btMap).setVisibility(View.GONE);


        // button listener
        for (int btId : new int[]{R.id.btDownload, R.id.btSort})
            rv.findViewById(btId).setOnClickListener(buttonListener);

        // The button is shown only when the device is online and either no area is set or offline
        // local nets are enabled; INVISIBLE keeps its layout space.
        rv.findViewById(R.id.btDownload).setVisibility(
                HardwareHelper.isDeviceOnline(getActivity())
                        && (comprensorio == null || AppConfig.OFFLINE_LOCAL_NETS)
                        ? View.VISIBLE :
                        View.INVISIBLE
        );


        return rv;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // title
        ABSHelper.setTitleWithFont(
                (AppCompatActivity) getActivity(),
                AppTheme.fontBold,
                getTitle()
        );


        // cb prg refresh
        LocalStorage.offlineNotification = () -> refreshDownloadButton(getView());


        // A non-null list means an earlier load finished, so only the visibility and binding steps
        // are repeated.
        if (contents == null) {

            asLoad = new AsyncTask<Void, Void, List<MBase>>() {

                @Override
                protected void onPreExecute() {
                    // Hides the list and shows the spinner until onPostExecute swaps them back.
                    getView().findViewById(R.id.scrContent).setVisibility(View.INVISIBLE);
                    getView().findViewById(R.id.prgBar).setVisibility(View.VISIBLE);
                }

                @Override
                protected List<MBase> doInBackground(Void... p) {

                    // Merges the resources of every category into one list. For example, three
                    // categories returning 4 items, null and 2 items give 6 points.
                    List<MBase> poilist = new ArrayList<>();
                    List<MCategory> categories = GRInterface.getCategoryList(
                            getActivity(),
                            macroType, cached,
                            comprensorio == null ? null : comprensorio.url()
                    );

                    // A null category list counts as a failed load; a null list for a single
                    // category is only skipped.
                    if (categories != null) {

                        for (MCategory category : categories) {

                            List<MBase> tempPoiList = GRInterface.getBaseResourceList(
                                    getActivity(),
                                    category, cached,
                                    comprensorio == null ? null : comprensorio.url()
                            );

                            if (tempPoiList != null)
                                poilist.addAll(tempPoiList);

                        }

                        return poilist;
                    }

                    // Null makes onPostExecute show an error and leave the screen.
                    return null;

                }

                @Override
                protected void onPostExecute(List<MBase> list) {

                    if (list != null) {

                        // Stored before setupUI, which sorts and binds this same list.
                        contents = list;


                        // Distances are filled in later by locationListener, which re-sorts once a
                        // location arrives.
                        LocationEngineHelpers.getLastLocationAsync(
                                getActivity(),
                                locationListener
                        );


                        getView().findViewById(R.id.prgBar).setVisibility(View.GONE);
                        getView().findViewById(R.id.scrContent).setVisibility(View.VISIBLE);


                        setupUI();

                    } else {

                        // On failure, shows a short error and navigates back rather than leaving
                        // an empty list.
                        Toast.makeText(
                                getActivity(),
                                R.string.generic_load_error,
                                Toast.LENGTH_SHORT
                        ).show();

                        getActivity().onBackPressed();

                    }

                }

            };

            // Runs on the thread pool, so the load does not wait behind other AsyncTasks on the
            // default serial executor.
            asLoad.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } else {

            getView().findViewById(R.id.prgBar).setVisibility(View.GONE);
            getView().findViewById(R.id.scrContent).setVisibility(View.VISIBLE);

            setupUI();

        }

    }


    /**
     * Sorts before binding, because sortList skips notification while adp is still null. Each call
     * builds a new adapter.
     */
    protected void setupUI() {

        sortList();

        ((ListView) getView().findViewById(R.id.lvContent)).setAdapter(
                getAdapter()
        );

    }


    /**
     * ArrayAdapter keeps the contents list itself, so in-place sorts and distance updates appear
     * after notifyDataSetChanged.
     */
    private ListAdapter getAdapter() {
        adp = new ArrayAdapter<MBase>(
                getActivity(),
                item_list_layout,
                R.id.txtLabel,
                contents
        ) {

            @Override
            public View getView(
                    int pos, View cv, ViewGroup grp
            ) {
                // super.getView inflates or recycles the row and sets txtLabel; setupRow then
                // overwrites the label and fills the rest.
                return setupRow(
                        super.getView(pos, cv, grp),
                        getItem(pos)
                );
            }

        };
        return adp;
    }


    /**
     * Each point must have a non-null category, whose icon and name decorate the row.
     */
    protected View setupRow(View rv, MBase target) {

        GRUtils.imageLoadPlain(
                (ImageView) rv.findViewById(R.id.imgLeft),
                target.category.icon,
                cached
        );

        ((TextView) rv.findViewById(R.id.txtLabel)).setText(
                target.name
        );
        ViewHelper.setTextFont(
                rv.findViewById(R.id.txtLabel),
                AppTheme.fontBold
        );

        ((TextView) rv.findViewById(R.id.txtSubLabel)).setText(
                target.category.name
        );
        ViewHelper.setTextFont(
                rv.findViewById(R.id.txtSubLabel),
                AppTheme.fontStd
        );


        // The distance line is appended only when a formatted distance exists, which is not the
        // case before any location has been applied.
        if (StringUtils.isNotEmpty(target.getDistanceFormatted()))
            ((TextView) rv.findViewById(R.id.txtSubLabel)).append(
                    "\n" + getString(R.string.std_distance_from, target.getDistanceFormatted())
            );


        return rv;
    }


    /**
     * Does nothing until both the list and the view exist; otherwise it updates the sort icon to
     * the mode in use and sorts contents in place.
     */
    protected void sortList() {

        if (contents != null && getView() != null) {

            ((ImageView) getView().findViewById(R.id.btSort)).setImageResource(
                    currentSort == CHSkelHelper.SortMode.DISTANCE
                            ? R.drawable.ic_sort_km
                            : R.drawable.ic_sort_az
            );
            CHSkelHelper.sortList(
                    contents,
                    currentSort
            );


            // Redraws the rows already bound, because the adapter shares the sorted list.
            if (adp != null)
                adp.notifyDataSetChanged();

        }

    }

    /**
     * The icon shows delete when an offline copy exists for the area and download otherwise; other
     * resource types leave it unchanged.
     */
    protected void refreshDownloadButton(View rv) {
        ImageView bt = (ImageView) rv.findViewById(R.id.btDownload);
        if (macroType == GRInterface.GRResourceType.ACCOMODATION)
            bt.setImageResource(
                    LocalStorage.areAccomodationsOffline(comprensorio)
                            ? AppTheme.DRW_DEL_RES
                            : AppTheme.DRW_DWN_RES
            );
        else if (macroType == GRInterface.GRResourceType.POI)
            bt.setImageResource(
                    LocalStorage.arePOIsOffline(comprensorio)
                            ? AppTheme.DRW_DEL_RES
                            : AppTheme.DRW_DWN_RES
            );
    }


    /////////////////
    // LIFECYCLE
    /////////////////

    @Override
    public void onResume() {
        // Asks for a fresh location on every resume, so distances follow the user between visits.
        super.onResume();
        // A load cancelled by onPause starts again, where onActivityCreated starts it.
        if (contents == null && asLoad != null && asLoad.isCancelled())
            onActivityCreated(null);
        LocationEngineHelpers.getLastLocationAsync(
                getActivity(),
                locationListener
        );
    }

    @Override
    public void onPause() {
        // Interrupts a running load so that it does not touch a view that may be going away;
        // onResume restarts it if contents is still null.
        super.onPause();
        if (asLoad != null)
            asLoad.cancel(true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The static hook would keep this fragment; onActivityCreated sets it again.
        LocalStorage.offlineNotification = null;
    }


    /////////////////
    // LISTENERS
    /////////////////


    private AdapterView.OnItemClickListener itemClickListener = (parent, view, position, id) -> {
        // With login-restricted content, a logged-out user sees the restriction notice instead of
        // the detail screen.
        if (
                AppConfig.CONTENT_RESTRICTED_BY_LOGIN
                        && !GRUser.isLoggedIn()
        ) {
            CHSkelHelper.displayContentRestricted(getActivity());
        } else {
            MBase target = (MBase) parent.getItemAtPosition(position);

            // Opens the detail for the tapped point with the same cache flag and area, adding it
            // to the back stack.
            FragmentHelpers.changeFragmentWithBack(
                    getFragmentManager(),
                    App.navigation.forgePointDetailFragment(
                            target, cached,
                            comprensorio
                    )
            );
        }
    };


    protected View.OnClickListener buttonListener = view -> {

        // sort mode switch
        if (view.getId() == R.id.btSort) {

            // For example, a press in DISTANCE mode switches to ALPHABETICAL and re-sorts
            // immediately.
            currentSort = currentSort == CHSkelHelper.SortMode.DISTANCE
                    ? CHSkelHelper.SortMode.ALPHABETICAL
                    : CHSkelHelper.SortMode.DISTANCE;
            sortList();

        }

        // download
        else if (view.getId() == R.id.btDownload) {

            // The same button deletes or downloads depending on the current offline state. Delete
            // passes a callback to refresh the icon, while download relies on the
            // offlineNotification hook set in onActivityCreated.
            if (macroType == GRInterface.GRResourceType.ACCOMODATION) {
                if (LocalStorage.areAccomodationsOffline(comprensorio))
                    LocalStorage.startAccomodationDeleteUI(getActivity(), comprensorio, () -> refreshDownloadButton(getView()));
                else
                    LocalStorage.startAccomodationsDownloadUI(getActivity(), comprensorio);
            } else if (macroType == GRInterface.GRResourceType.POI) {
                if (LocalStorage.arePOIsOffline(comprensorio))
                    LocalStorage.startPOIDeleteUI(getActivity(), comprensorio, () -> refreshDownloadButton(getView()));
                else
                    LocalStorage.startPOIsDownloadUI(getActivity(), comprensorio);
            }

        }

    };


    /**
     * Receives location results requested in onPostExecute and onResume; without a list or a
     * location, nothing changes.
     */
    protected LocationEngineHelpers.LocationHelperCallback locationListener =
            new LocationEngineHelpers.LocationHelperCallback() {
                @Override
                public void onLocation(Location location) {
                    if (contents != null && location != null) {
                        // Recomputes each point's distance from the new location before any
                        // re-sort or redraw.
                        MBase.updateDistance(contents, location);
                        // Alphabetical order does not depend on distance, so only the distance
                        // mode needs re-sorting; the other redraws the rows' distances.
                        if (currentSort == CHSkelHelper.SortMode.DISTANCE)
                            sortList();
                        else if (adp != null)
                            adp.notifyDataSetChanged();
                    }
                }
            };

}
