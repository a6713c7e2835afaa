/*
 * Runs a free-text search for points and tracks on a background task and shows the results in a
 * list that can be sorted by distance or by name. A search starts from the keyboard's search
 * action; its result replaces contents, triggers a one-off location request and is sorted before
 * the list adapter is rebuilt. The contents list is shared by the search task, the sort toggle and
 * the location callback, which all sort it or update it in place and then notify the adapter.
 * Tapping a row opens a track or point detail screen, and pausing the screen cancels any running
 * search.
 */
package it.drabevan.itineraria.chskel.fragments;

import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import it.drabevan.android.midalib.graphics.ViewHelper;
import it.drabevan.android.midalib.helpers.FragmentHelpers;
import it.drabevan.android.midalib.helpers.LocationEngineHelpers;
import it.drabevan.itineraria.chskel.R;
import it.drabevan.itineraria.chskel.data.AnalyticsHelper;
import it.drabevan.itineraria.chskel.data.App;
import it.drabevan.itineraria.chskel.data.AppConfig;
import it.drabevan.itineraria.chskel.data.AppTheme;
import it.drabevan.itineraria.chskel.data.CHSkelHelper;
import it.drabevan.itineraria.chskel.data.LocalStorage;
import it.drabevan.itineraria.grlib.GRInterface;
import it.drabevan.itineraria.grlib.GRUtils;
import it.drabevan.itineraria.grlib.model.MBase;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Subclasses can change the row layout through item_list_layout and the row content through
 * setupRow.
 */
public class SearchFragmentSkel extends Fragment {

    /**
     * Recreated by each getAdapter call; sortList and the location callback use it to redraw rows
     * after contents changes in place.
     */
    protected ArrayAdapter<MBase> adp;

    /**
     * Holds the latest search task; onCancelled compares itself with this field to tell a pause
     * from a replacement by a newer search.
     */
    private AsyncTask<Void, Void, List<MBase>> asSearch;

    /**
     * Stays null until a search succeeds, and it survives view recreation, so onActivityCreated
     * can show earlier results again without searching.
     */
    private List<MBase> contents;

    protected CHSkelHelper.SortMode currentSort = CHSkelHelper.SortMode.DISTANCE;

    protected int item_list_layout = R.layout.point_list_item;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rt = inflater.inflate(R.layout.search_fragment, container, false);

        ((ListView) rt.findViewById(R.id.lvContent)).setOnItemClickListener(itemClickListener);

        ViewHelper.setProgressIndeterminateColor(rt.findViewById(R.id.prgBar), AppTheme.COLOR_ACCENT_R);
        ViewHelper.setEditTextColor(rt.findViewById(R.id.edSearch), AppTheme.COLOR_ACCENT_R);

        //setupViews
        ViewHelper.setTextFont(rt.findViewById(R.id.edSearch), AppTheme.fontStd);

        // Only the sort button is wired here; subclasses that add ids to their layout handle them
        // in buttonListener.
        int[] resourceButtons = new int[] {R.id.btSort};
        for (int i = 0; i < resourceButtons.length; i++)
            rt.findViewById(resourceButtons[i]).setOnClickListener(buttonListener);
        ((EditText) rt.findViewById(R.id.edSearch)).setOnEditorActionListener((v, actionId, event) -> {
            // Returning true consumes the search action, while any other IME action returns false
            // and keeps its default handling.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                //ok, do search
                launchSearch();
                // Dropping focus and closing the keyboard uncovers the list while the results
                // load.
                v.clearFocus();
                ViewHelper.forceCloseKeyboard(v);
                return true;
            }
            return false;
        });

        return rt;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getView().findViewById(R.id.prgBar).setVisibility(View.GONE);

        // When the fragment comes back from the back stack, the earlier results are sorted by the
        // current mode and shown again without a new search.
        if (contents != null) {
            getView().findViewById(R.id.prgBar).setVisibility(View.GONE);
            getView().findViewById(R.id.lvContent).setVisibility(View.VISIBLE);
            sortList();
            ((ListView) getView().findViewById(R.id.lvContent)).setAdapter(getAdapter());
        }
    }

    protected void launchSearch() {
        //cleanup and reset async tasks;
        if (asSearch != null) {
            asSearch.cancel(true);
            asSearch = null;
        }

        asSearch = new AsyncTask<Void, Void, List<MBase>>() {

            private String search_key;

            @Override
            protected void onPreExecute() {
                // The search text is read on the UI thread before the background work starts,
                // because doInBackground may not touch views.
                search_key = ViewHelper.getEditableText(getView().findViewById(R.id.edSearch));
                getView().findViewById(R.id.lvContent).setVisibility(View.INVISIBLE);
                getView().findViewById(R.id.prgBar).setVisibility(View.VISIBLE);
                if (AppConfig.ANALYTICS_REPORT)
                    AnalyticsHelper.recSearch(search_key);
            }

            @Override
            protected List<MBase> doInBackground(Void... voids) {
                return GRInterface.getResourceSearch(getActivity(), search_key, GRInterface.getMainDomain());
            }

            @Override
            protected void onPostExecute(List<MBase> result) {
                // A null result is treated as a load failure, and the screen is closed by a back
                // press after the error toast.
                if (result != null) {
                    contents = result;
                    getView().findViewById(R.id.prgBar).setVisibility(View.GONE);
                    getView().findViewById(R.id.lvContent).setVisibility(View.VISIBLE);
                    // The location request goes out before sorting, so the first sort uses
                    // whatever distances the items already have, and the callback re-sorts once a
                    // fix arrives.
                    LocationEngineHelpers.getLastLocationAsync(getActivity(), locationListener);
                    sortList();
                    ((ListView) getView().findViewById(R.id.lvContent)).setAdapter(getAdapter());
                }
                else {
                    Toast.makeText(getActivity(), R.string.generic_load_error, Toast.LENGTH_SHORT).show();
                    getActivity().onBackPressed();
                }
            }

            @Override
            protected void onCancelled() {
                // Cancelled by onPause (not replaced by a newer search): the earlier results show
                // again.
                if (getView() != null && asSearch == this) {
                    getView().findViewById(R.id.prgBar).setVisibility(View.GONE);
                    getView().findViewById(R.id.lvContent).setVisibility(View.VISIBLE);
                }
            }
        };
        asSearch.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private ListAdapter getAdapter() {
        // This ArrayAdapter constructor keeps a reference to contents, so sorting that list in
        // place and calling notifyDataSetChanged is enough to reorder the rows.
        adp = new ArrayAdapter<MBase>(getActivity(), item_list_layout, R.id.txtLabel, contents) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return setupRow(super.getView(position, convertView, parent), getItem(position));
            }
        };
        return adp;
    }

    //adapt to subclass
    protected View setupRow(View layout, MBase data) {
        // Each row needs data.category to be non-null, because it reads the category's icon and
        // resource type.
        GRUtils.imageLoadPlain((ImageView) layout.findViewById(R.id.imgLeft), data.category.icon, false);
        ((TextView) layout.findViewById(R.id.txtLabel)).setText(data.name);
        ViewHelper.setTextFont(layout.findViewById(R.id.txtLabel), AppTheme.fontBold);
        ((TextView) layout.findViewById(R.id.txtSubLabel)).setText(GRInterface.resourceToLabelR(data.category.resourceType));
        ViewHelper.setTextFont(layout.findViewById(R.id.txtSubLabel), AppTheme.fontStd);

        // The distance line is added under the category label only when the formatted distance is
        // non-empty, and it is appended so both lines share one TextView.
        if (StringUtils.isNotEmpty(data.getDistanceFormatted()))
            ((TextView) layout.findViewById(R.id.txtSubLabel)).append("\n" + getString(R.string.std_distance_from, data.getDistanceFormatted()));

        return layout;
    }

    protected void sortList() {
        if (contents != null) {
            ((ImageView) getView().findViewById(R.id.btSort)).setImageResource(currentSort == CHSkelHelper.SortMode.DISTANCE ? R.drawable.ic_sort_km : R.drawable.ic_sort_az);
            CHSkelHelper.sortList(contents, currentSort);
            if (adp != null)
                adp.notifyDataSetChanged();
        }
    }

    /**
     * TRACK and STATICTRACK items open a route detail, which is told whether the track is stored
     * offline. Every other resource type opens a point detail.
     */
    private AdapterView.OnItemClickListener itemClickListener = (parent, view, position, id) -> {
        //open the appropriate detail (track or point)
        MBase p = (MBase) parent.getItemAtPosition(position);
        if (p.category.resourceType == GRInterface.GRResourceType.TRACK || p.category.resourceType == GRInterface.GRResourceType.STATICTRACK)
            FragmentHelpers.changeFragmentWithBack(getFragmentManager(), App.navigation.forgeRouteDetailFragment(p, LocalStorage.isTrackOffline(p.pk, null), null, null));
        else
            FragmentHelpers.changeFragmentWithBack(getFragmentManager(), App.navigation.forgePointDetailFragment(p, false, null));
    };

    protected View.OnClickListener buttonListener = (view) -> {
        if (view.getId() == R.id.btSort) {
            // The sort mode toggles between its two values: from DISTANCE a tap gives ALPHABETICAL
            // with the a-z icon, and a second tap goes back to DISTANCE.
            currentSort = currentSort == CHSkelHelper.SortMode.DISTANCE ? CHSkelHelper.SortMode.ALPHABETICAL : CHSkelHelper.SortMode.DISTANCE;
            sortList();
        }
    };

    protected LocationEngineHelpers.LocationHelperCallback locationListener = new LocationEngineHelpers.LocationHelperCallback() {
        @Override
        public void onLocation(Location l) {
            // A null fix or an empty result set leaves the list unchanged.
            if (contents != null && l != null) {
                MBase.updateDistance(contents, l);
                // Only distance mode depends on the new distances, so only that mode re-sorts; the
                // other redraws the rows' distances.
                if (currentSort == CHSkelHelper.SortMode.DISTANCE)
                    sortList();
                else if (adp != null)
                    adp.notifyDataSetChanged();
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Each time the screen becomes active the search field gets focus and the keyboard opens,
        // ready for a new query.
        ViewHelper.focusAndDisplayKeyboard(getView().findViewById(R.id.edSearch));
    }

    @Override
    public void onPause() {
        super.onPause();
        ViewHelper.forceCloseKeyboard(getView());
        // The task is cancelled but stays in asSearch, so its onCancelled restores the list and
        // hides the progress bar.
        if (asSearch != null)
            asSearch.cancel(true);
    }
}
