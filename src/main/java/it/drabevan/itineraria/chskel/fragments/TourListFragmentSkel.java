/*
 * Shows a list of tours and lets the user filter them by category and open one. loadData runs an
 * AsyncTask that fetches tours either from GRInterface, filtered by tpFilter, or from LocalStorage
 * when cached is set. It sorts them with mySortItems and stores them in contents, and setupUI then
 * binds them through an ArrayAdapter whose rows setupRow fills. Filter taps toggle tpFilter and
 * reload, while item taps open the detail fragment. onPause cancels a running load and onResume
 * restarts it if the spinner is still showing. Protected fields set in the constructor choose
 * which filter buttons appear and which row layout is used.
 */
package it.drabevan.itineraria.chskel.fragments;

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
import it.drabevan.itineraria.grlib.model.MComprensorio;
import it.drabevan.itineraria.grlib.model.MTour;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TourListFragmentSkel extends Fragment {

    /**
     * Read from the "cached" argument; when true the tours come from LocalStorage and tpFilter is
     * not applied. The flag is also passed on to image loading and to the detail fragment.
     */
    protected boolean cached;

    /**
     * Null means every category; otherwise it holds one of the GRConfig category constants,
     * toggled by filterListener.
     */
    protected String tpFilter;
    protected MComprensorio comprensorio;

    /**
     * Stays null until a load succeeds; onActivityCreated uses a non-null value to rebuild the
     * list without loading again.
     */
    private List<MTour> contents;
    /**
     * The running load, kept so a newer load or onPause can cancel it.
     */
    private AsyncTask<Void, Void, List<MTour>> asLoad;

    protected boolean showHorseCat;
    protected boolean showBikeCat;
    protected boolean showFootCat;

    protected int item_list_layout;
    protected ArrayAdapter<MTour> adp;


    /**
     * Defaults: foot and bike filter buttons shown, horse hidden, no filter, online source, no
     * area.
     */
    public TourListFragmentSkel(){
        this.showHorseCat = false;
        this.showBikeCat = true;
        this.showFootCat = true;
        this.item_list_layout = R.layout.tour_list_item;
        this.tpFilter = null;
        this.cached = false;
        this.comprensorio = null;
    }

    protected String getTitle(){
        return getString(R.string.tours_home_lbl);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be set before onCreate, otherwise getArguments() returns null and these
        // calls throw; a missing "comprensorio" leaves it null, so no area URL is sent.
        this.cached = getArguments().getBoolean("cached", false);
        this.comprensorio = (MComprensorio) getArguments().getSerializable("comprensorio");
        if (AppConfig.ANALYTICS_REPORT) {
            AnalyticsHelper.recToursList();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View vi = inflater.inflate(R.layout.list_fragment, container , false);

        vi.findViewById(R.id.btFiltFoot).setOnClickListener(this.filterListener);
        vi.findViewById(R.id.btFiltBike).setOnClickListener(this.filterListener);
        vi.findViewById(R.id.btFiltHorse).setOnClickListener(this.filterListener);


        ((ListView)vi.findViewById(R.id.lvContent)).setOnItemClickListener(this.itemClickListener);

        // The download, map and sort boxes of the shared layout are hidden because this list does
        // not use them.
        ViewHelper.setProgressIndeterminateColor(vi.findViewById(R.id.prgBar), AppTheme.COLOR_ACCENT_R);
        vi.findViewById(R.id.boxDownload).setVisibility(View.GONE);
        vi.findViewById(R.id.boxMap).setVisibility(View.GONE);
        vi.findViewById(R.id.boxSort).setVisibility(View.GONE);
        vi.findViewById(R.id.btFiltFoot).setVisibility(this.showFootCat ? View.VISIBLE : View.GONE);
        vi.findViewById(R.id.btFiltBike).setVisibility(this.showBikeCat ? View.VISIBLE : View.GONE);
        vi.findViewById(R.id.btFiltHorse).setVisibility(this.showHorseCat ? View.VISIBLE : View.GONE);
        return vi;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ABSHelper.setTitleWithFont((AppCompatActivity) getActivity(), AppTheme.fontBold,this.getTitle());

        // A view recreated while this instance still holds its list, such as on return from the
        // detail screen, is refilled from contents without a network call.
        if (this.contents == null) {
            loadData();
        } else {
            getView().findViewById(R.id.prgBar).setVisibility(View.GONE);
            getView().findViewById(R.id.scrContent).setVisibility(View.VISIBLE);
            setupUI();
        }
    }

    protected void loadData() {
        // Only the newest load (e.g. of the last filter tapped) fills the list.
        if (this.asLoad != null)
            this.asLoad.cancel(true);
        this.asLoad = new AsyncTask<Void, Void, List<MTour>>() {
            @Override
            protected void onPreExecute() {
                // The list is made invisible rather than gone while the spinner shows.
                getView().findViewById(R.id.scrContent).setVisibility(View.INVISIBLE);
                getView().findViewById(R.id.prgBar).setVisibility(View.VISIBLE);
            }

            @Override
            protected List<MTour> doInBackground(Void... params) {
                List<MTour> res = new ArrayList<>();

                if (!cached) {
                    try {
                        // A failure gives null, so the user sees the error toast rather than an
                        // empty list.
                        List<MTour> lst = GRInterface.getTours(getActivity(), cached, comprensorio == null ? null : comprensorio.url());

                        // Only tours whose category equals the filter exactly are kept; a tour
                        // with a null category never matches.
                        if (tpFilter != null) {
                            for (MTour t : lst) {
                                if (tpFilter.equals(t.category))
                                    res.add(t);
                            }
                        } else
                            res.addAll(lst);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        return null;
                    }
                } else
                    res.addAll(LocalStorage.getInstalledTour(getActivity(), comprensorio));

                // Both the online and the installed branch are sorted the same way.
                mySortItems(res);
                return res;
            }

            @Override
            protected void onPostExecute(List<MTour> res) {
                // The view may have been destroyed while the load ran, and touching it would
                // crash.
                if (getView() == null)
                    return;

                if (res != null) {
                    contents = res;
                    getView().findViewById(R.id.prgBar).setVisibility(View.GONE);
                    getView().findViewById(R.id.scrContent).setVisibility(View.VISIBLE);
                    setupUI();
                } else {
                    Toast.makeText(getActivity(), R.string.generic_load_error, Toast.LENGTH_SHORT).show();
                    // On failure the screen is left at once instead of showing an empty list.
                    getActivity().onBackPressed();
                }
            }
        };
        // The thread pool executor keeps this load from waiting behind other AsyncTasks on the
        // default serial executor.
        this.asLoad.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // Foot tours first, then bike, then horse, then the rest; same category sorted by name
    protected void mySortItems(List<MTour> lst){
        if (lst == null || lst.size() == 0)
            return;

        // Ranks foot, then bike, then horse, then everything else, and compares names only within
        // the same rank. For example, a bike tour "A" against a foot tour "B" returns 1, so "B"
        // comes first, while two uncategorized tours compare by name.
        Collections.sort(lst, (lhs, rhs) -> {
            if (GRConfig.TOUR_FOOT_CAT_FILTER.equals(lhs.category)) {
                if (GRConfig.TOUR_FOOT_CAT_FILTER.equals(rhs.category))
                    return lhs.name.compareTo(rhs.name);
                else
                    return -1;
            } else if (GRConfig.TOUR_BIKE_CAT_FILTER.equals(lhs.category)) {
                if (GRConfig.TOUR_FOOT_CAT_FILTER.equals(rhs.category))
                    return 1;
                else if (GRConfig.TOUR_BIKE_CAT_FILTER.equals(rhs.category))
                    return lhs.name.compareTo(rhs.name);
                else
                    return -1;
            } else if (GRConfig.TOUR_HORSE_CAT_FILTER.equals(lhs.category)) {
                if (GRConfig.TOUR_FOOT_CAT_FILTER.equals(rhs.category) || GRConfig.TOUR_BIKE_CAT_FILTER.equals(rhs.category))
                    return 1;
                else if (GRConfig.TOUR_HORSE_CAT_FILTER.equals(rhs.category))
                    return lhs.name.compareTo(rhs.name);
                else
                    return -1;
            } else if (GRConfig.TOUR_FOOT_CAT_FILTER.equals(rhs.category) || GRConfig.TOUR_BIKE_CAT_FILTER.equals(rhs.category) || GRConfig.TOUR_HORSE_CAT_FILTER.equals(rhs.category)) {
                return 1;
            } else {
                return lhs.name.compareTo(rhs.name);
            }});
    }

    /**
     * Each call builds a new adapter over the current contents list.
     */
    protected void setupUI() {
        ((ListView)getView().findViewById(R.id.lvContent)).setAdapter(getAdapter());
    }
    private ListAdapter getAdapter() {
        // txtLabel is the TextView the base adapter writes into, and setupRow then overwrites it
        // with the tour name.
        this.adp = new ArrayAdapter<MTour>(getActivity(), this.item_list_layout, R.id.txtLabel, this.contents) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The base call inflates item_list_layout or reuses convertView, so setupRow must
                // reset every view it sets to avoid keeping a recycled row's image.
                View vi = super.getView(position, convertView, parent);

                MTour tour = this.getItem(position);

                vi = setupRow(vi, tour);

                return vi;
            }
        };
        return this.adp;
    }

    protected View setupRow(View vi, MTour tour){
        // The first image becomes the background; with no images the accent colour resource is
        // shown instead.
        if (tour.images != null && tour.images.length > 0)
            GRUtils.imageLoad((ImageView) vi.findViewById(R.id.imgBg), tour.images[0], this.cached);
        else
            ((ImageView) vi.findViewById(R.id.imgBg)).setImageResource(AppTheme.COLOR_ACCENT_R);

        ((ImageView) vi.findViewById(R.id.imgLeft)).setImageResource(AppTheme.tourIcon(tour.category));
        ((TextView) vi.findViewById(R.id.txtLabel)).setText(tour.name);
        ViewHelper.setTextFont(vi.findViewById(R.id.txtLabel), AppTheme.fontBold);

        return vi;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A load cancelled by onPause, while the screen showed it, starts again.
        if (this.asLoad != null && this.asLoad.isCancelled() && getView().findViewById(R.id.prgBar).getVisibility() == View.VISIBLE)
            loadData();
    }

    @Override
    public void onPause() {
        super.onPause();
        // A cancelled AsyncTask never calls onPostExecute, so contents keeps its previous value
        // and is not filled by this load; onResume starts it again.
        if (this.asLoad != null)
            this.asLoad.cancel(true);
    }

    /**
     * When login is required and missing, a restriction notice appears instead of the detail
     * screen.
     */
    private AdapterView.OnItemClickListener itemClickListener = (parent, view, position, id) -> {
        if(AppConfig.CONTENT_RESTRICTED_BY_LOGIN && !GRUser.isLoggedIn())
            CHSkelHelper.displayContentRestricted(getActivity());
        else {
            MTour t = (MTour)parent.getItemAtPosition(position);
            // The detail fragment receives the same cached flag and area, so it reads from the
            // same source as this list.
            FragmentHelpers.changeFragmentWithBack(getFragmentManager(), App.navigation.forgeTourDetailFragment(t, cached, comprensorio));
        }
    };

    /**
     * Tapping the active category clears the filter, and tapping another switches to it. With
     * tpFilter set to bike, a bike tap sets null (all tours) and a foot tap sets foot; each change
     * reloads.
     */
    protected View.OnClickListener filterListener = v -> {
        if(v.getId() == R.id.btFiltBike){
            if(GRConfig.TOUR_BIKE_CAT_FILTER.equals(tpFilter))
                tpFilter = null;
            else
                tpFilter = GRConfig.TOUR_BIKE_CAT_FILTER;
            loadData();
        }
        else if(v.getId() == R.id.btFiltFoot){
            if(GRConfig.TOUR_FOOT_CAT_FILTER.equals(tpFilter))
                tpFilter = null;
            else
                tpFilter = GRConfig.TOUR_FOOT_CAT_FILTER;
            loadData();
        }
        else if(v.getId() == R.id.btFiltHorse) {
            if(GRConfig.TOUR_HORSE_CAT_FILTER.equals(tpFilter))
                tpFilter = null;
            else
                tpFilter = GRConfig.TOUR_HORSE_CAT_FILTER;
            loadData();
        }
        // Icons are refreshed on every tap so that only the active category shows its selected
        // drawable.
        refrehsFilterIcons();
    };

    /**
     * Each button shows one drawable when its category is the current filter and the other
     * drawable when it is not.
     */
    protected void refrehsFilterIcons() {
        ((ImageView)getView().findViewById(R.id.btFiltBike)).setImageResource(GRConfig.TOUR_BIKE_CAT_FILTER.equals(tpFilter) ? R.drawable.ic_f_bici : R.drawable.ic_f_bici_b);
        ((ImageView)getView().findViewById(R.id.btFiltFoot)).setImageResource(GRConfig.TOUR_FOOT_CAT_FILTER.equals(tpFilter) ? R.drawable.ic_f_piedi : R.drawable.ic_f_piedi_b);
        ((ImageView)getView().findViewById(R.id.btFiltHorse)).setImageResource(GRConfig.TOUR_HORSE_CAT_FILTER.equals(tpFilter) ? R.drawable.ic_f_horse : R.drawable.ic_f_horse_b);
    }
}
