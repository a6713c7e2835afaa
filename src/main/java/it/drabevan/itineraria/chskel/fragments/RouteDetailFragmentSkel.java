/*
 * Shows the detail page of one track: the base record from the arguments is loaded in the
 * background into a full MTrack, and setupUI then fills the title, description, metadata rows,
 * gallery, altitude profile and nearby points. The helper that drives the map is rebuilt on every
 * resume, and its callback draws the path and marker from the loaded track. The fields content,
 * cached and comprensorio are shared by the whole fragment: content stays null until the load
 * succeeds, and the other two are passed on to every remote call and navigation. onCreate must
 * read the arguments before onActivityCreated starts the load; onPause cancels the load and
 * onResume restarts it.
 */
package it.drabevan.itineraria.chskel.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import it.drabevan.android.midalib.components.SlideMiniGallery;
import it.drabevan.android.midalib.graphics.DrawableHelper;
import it.drabevan.android.midalib.graphics.ViewHelper;
import it.drabevan.android.midalib.helpers.ABSHelper;
import it.drabevan.android.midalib.helpers.FragmentHelpers;
import it.drabevan.android.midalib.helpers.HTMLTextViewHelpers;
import it.drabevan.android.midalib.helpers.HardwareHelper;
import it.drabevan.android.midalib.helpers.LocationEngineHelpers;
import it.drabevan.android.midalib.mapbox.MapData;
import it.drabevan.android.midalib.mapbox.MapViewHelper;
import it.drabevan.itineraria.chskel.LandscapeActivitySkel;
import it.drabevan.itineraria.chskel.NavigatorActivitySkel;
import it.drabevan.itineraria.chskel.R;
import it.drabevan.itineraria.chskel.components.MyMapViewHelper;
import it.drabevan.itineraria.chskel.data.AnalyticsHelper;
import it.drabevan.itineraria.chskel.data.App;
import it.drabevan.itineraria.chskel.data.AppConfig;
import it.drabevan.itineraria.chskel.data.AppTheme;
import it.drabevan.itineraria.chskel.data.CHSkelHelper;
import it.drabevan.itineraria.chskel.data.LocalStorage;
import it.drabevan.itineraria.chskel.data.MapDataHelper;
import it.drabevan.itineraria.chskel.data.ShareHelper;
import it.drabevan.itineraria.grlib.GRInterface;
import it.drabevan.itineraria.grlib.GRUtils;
import it.drabevan.itineraria.grlib.components.GRSlideMiniGallery;
import it.drabevan.itineraria.grlib.model.MBase;
import it.drabevan.itineraria.grlib.model.MComprensorio;
import it.drabevan.itineraria.grlib.model.MNeighboor;
import it.drabevan.itineraria.grlib.model.MTour;
import it.drabevan.itineraria.grlib.model.MTrack;

import java.util.List;

/**
 * Buttons, menu items and the seek bar use the listener fields below; these listeners read
 * content, so they act only once a track is loaded.
 */
public class RouteDetailFragmentSkel extends Fragment
{
    /**
     * The lightweight record from the arguments; its pk, slug and category identify the track
     * before the full content exists.
     */
    protected MBase baseContent;
    /**
     * Null until the background load delivers a track; click and menu handlers check it before
     * using it.
     */
    protected MTrack content;
    /**
     * Comes from the "cached" argument; Bundle.getBoolean yields false when the key is absent.
     */
    protected boolean cached = false;
    protected MapViewHelper mapView;
    /**
     * When null, every remote call gets a null URL in place of comprensorio.url().
     */
    protected MComprensorio comprensorio = null;
    /**
     * Kept in a field so that onPause can cancel it and onResume can see whether it was cancelled.
     */
    private AsyncTask<Void, Void, MTrack> asLoad;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them; all data
     * comes from getArguments().
     */
    public RouteDetailFragmentSkel()
    {

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Requires an arguments bundle holding "base"; baseContent.pk is read a few lines later,
        // so a missing base fails here.
        this.baseContent = (MBase) getArguments().getSerializable("base");
        this.cached = getArguments().getBoolean("cached");
        this.comprensorio = (MComprensorio) getArguments().getSerializable("comprensorio");

        // Without this call onCreateOptionsMenu would never run, and the download and share items
        // would not appear.
        setHasOptionsMenu(true);

        if (AppConfig.ANALYTICS_REPORT)
            AnalyticsHelper.recRouteDetail(baseContent.pk, baseContent.slug);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View v = inflater.inflate(R.layout.route_detail_fragment, container, false);

        ViewHelper.setProgressIndeterminateColor(v.findViewById(R.id.prgBar), AppTheme.COLOR_ACCENT_R);
        ViewHelper.setProgressIndeterminateColor(v.findViewById(R.id.mapProgress), AppTheme.COLOR_ACCENT_R);
        ViewHelper.setProgressIndeterminateColor(v.findViewById(R.id.prgBarNeighboor), AppTheme.COLOR_ACCENT_R);
        ViewHelper.setSeekbarColor(v.findViewById(R.id.skbNeighboorRadius), AppTheme.COLOR_ACCENT_R, AppTheme.COLOR_ACCENT_R);

        // All four views share buttonListener, which tells them apart by view id.
        int[] ids = new int[]{ R.id.btMap, R.id.btNavigation, R.id.imgAltim, R.id.btOpenProfile};
        for (int i = 0; i < ids.length; i++)
            v.findViewById(ids[i]).setOnClickListener(buttonListener);

        ids = new int[]{ R.id.btMap, R.id.btNavigation};
        for (int i = 0; i < ids.length; i++)
            v.findViewById(ids[i]).setBackgroundResource(AppTheme.COLOR_ACCENT_R);

        ((TextView)v.findViewById(R.id.txtText)).setLinkTextColor(getResources().getColor(AppTheme.COLOR_ACCENT_R));

        SeekBar sk = (SeekBar) v.findViewById(R.id.skbNeighboorRadius);
        // setupUI later reads this progress to pick the first neighbour radius.
        sk.setProgress(AppConfig.ROUTE_NEIGHBOORS_INITIAL_RADIUS);
        sk.setOnSeekBarChangeListener(skbNeighboorListener);

        // Hidden until initNeighboors decides whether the feature applies.
        v.findViewById(R.id.boxNeighboors).setVisibility(View.GONE);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        ABSHelper.setTitleWithFont((AppCompatActivity) getActivity(), AppTheme.fontBold, R.string.track_lbl);

        // Static hook that redraws the menu when offline status changes; each new view replaces
        // it, and onDestroyView clears it.
        LocalStorage.offlineNotification = () -> getActivity().invalidateOptionsMenu();

        // A fragment instance kept on the back stack keeps content when its view is rebuilt, so
        // the load runs only when no track is held yet.
        if (content == null) {
            asLoad = new AsyncTask<Void, Void, MTrack>() {
                @Override
                protected void onPreExecute() {
                    getView().findViewById(R.id.scrContent).setVisibility(View.INVISIBLE);
                    getView().findViewById(R.id.prgBar).setVisibility(View.VISIBLE);
                }

                @Override
                protected MTrack doInBackground(Void... params) {
                    // The cast assumes the resource for this category is a track; the cached flag
                    // and the optional comprensorio URL are passed through.
                    MTrack c = (MTrack) GRInterface.getResource(getActivity(), baseContent.category, baseContent.pk, cached, comprensorio == null ? null : comprensorio.url());
                    if (c != null && AppConfig.ANALYTICS_REPORT) {
                        // When analytics is on and needUserOnTrack(pk) holds, the last location is
                        // requested asynchronously for the user-on-track callback; the track is
                        // returned right away either way.
                        if (AnalyticsHelper.needUserOnTrack(c.pk))
                            LocationEngineHelpers.getLastLocationAsync(getActivity(), CHSkelHelper.forgeUserOnTrackCallback(c));
                    }
                    return c;
                }

                @Override
                protected void onPostExecute(MTrack result) {
                    // The view may be destroyed by the time the task finishes, so the result is
                    // then dropped.
                    if (getView() == null)
                        return;

                    if (result != null) {
                        content = result;
                        // The distance from the last known location is set before setupUI so that
                        // initMeta can show it.
                        content.updateDistance(LocationEngineHelpers.getLastLocation(getActivity()));

                        getView().findViewById(R.id.prgBar).setVisibility(View.GONE);
                        getView().findViewById(R.id.scrContent).setVisibility(View.VISIBLE);

                        setupUI();
                    } else {
                        // On a failed load the user sees a short error and the fragment is left by
                        // a back press.
                        Toast.makeText(getActivity(), R.string.generic_load_error, Toast.LENGTH_SHORT).show();
                        getActivity().onBackPressed();
                    }
                }
            };
            // Runs on the thread pool rather than AsyncTask's default serial executor, so other
            // tasks cannot hold it up.
            asLoad.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else {
            getView().findViewById(R.id.prgBar).setVisibility(View.GONE);
            getView().findViewById(R.id.scrContent).setVisibility(View.VISIBLE);

            setupUI();
        }
    }

    /**
     * Handed to the map helper made in onResume; loadMapData reads content, so initMap is called
     * only once content is set.
     */
    protected MapViewHelper.OnMapCallback mapCallback = new MapViewHelper.OnMapCallback() {
        @Override
        public MapData loadMapData(MapViewHelper helper) {
            MapData data = new MapData();

            Context ctx = helper.getMapView().getContext();
            // The track lines become the path, then a single marker for the track itself is added.
            MapDataHelper.addPath(ctx, data, content.lines);
            MapDataHelper.addMarker(ctx, data, content, false, cached, true);

            return data;
        }

        @Override
        public boolean postLoad(MapViewHelper helper) {
            // Returning true after centring on the loaded content.
            helper.centerContent();
            return true;
        }

        @Override
        public void toggleProgress(boolean visible) {
            // The map can report progress after the view is gone, so the call is ignored then.
            if (getView() == null) return;

            getView().findViewById(R.id.mapProgress).setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    };

    /**
     * Needs a loaded content and a live view; it is called from the load's onPostExecute or
     * directly when content already exists.
     */
    protected void setupUI()
    {
        ((TextView) getView().findViewById(R.id.txtTitle)).setText(content.name);
        ViewHelper.setTextFont(getView().findViewById(R.id.txtTitle), AppTheme.fontBold);

        // Images are stripped from the HTML description; the slide gallery shows them.
        HTMLTextViewHelpers.setTextViewHTML((TextView) getView().findViewById(R.id.txtText),
                HTMLTextViewHelpers.purgeImgFromHtml(content.description),
                HTMLTextViewHelpers.defaultListener(getActivity(), null));
        ViewHelper.setTextFont(getView().findViewById(R.id.txtText), AppTheme.fontStd);

        // The map is initialised again here because its data is built from content, which exists
        // only from this point. A rebuilt view gets its map in onResume.
        if (mapView != null)
            mapView.initMap(true);

        initMeta();
        initGallery();
        initProfile();
        // refresh the radius label and load the neighbours for the current radius
        SeekBar sk = (SeekBar) getView().findViewById(R.id.skbNeighboorRadius);
        // Calling the listener with fromUser false both refreshes the label and triggers
        // initNeighboors; the null seek bar is fine because the listener does not use that
        // argument.
        skbNeighboorListener.onProgressChanged(null, sk.getProgress(), false);
    }

    protected void initGallery()
    {
        // With no images the gallery view is hidden instead of being set up.
        if (content.images.length > 0) {
            ViewHelper.setViewHeight(getView().findViewById(R.id.imgGlr), CHSkelHelper.getImageHeight(getActivity()));
            ((GRSlideMiniGallery) getView().findViewById(R.id.imgGlr)).setCached(cached);
            ((GRSlideMiniGallery) getView().findViewById(R.id.imgGlr)).setGalleryListener(gallListener);
            ((GRSlideMiniGallery) getView().findViewById(R.id.imgGlr)).initGallery(content.images, R.drawable.glr_ind_on, R.drawable.glr_ind_off);
        }
        else
            getView().findViewById(R.id.imgGlr).setVisibility(View.GONE);
    }

    protected SlideMiniGallery.GalleryListener gallListener = new SlideMiniGallery.GalleryListener() {
        @Override
        public void onImageChanged(Object img) {

        }

        @Override
        public void onImageClick(Object img) {
            // Each image gets the track name as caption; three images give three captions, each
            // the name.
            String[] images = content.images;
            String[] texts = new String[images.length];
            for (int i = 0; i < images.length; i++)
                texts[i] = content.name;
            getActivity().startActivity(LandscapeActivitySkel.forgeGalleryBundle(getActivity(), images, texts, cached));
        }
    };

    /**
     * Appends one row to llMeta for each non-empty field, in the order of the checks below.
     */
    protected void initMeta()
    {
        ViewGroup pn = (ViewGroup) getView().findViewById(R.id.llMeta);
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        if (!content.getDistanceFormatted().isEmpty()) {
            View v = forgeMetaItem(pn, inflater, AppTheme.ic_distance, R.string.lbl_distance, content.getDistanceFormatted());
            pn.addView(v);
        }
        if (!content.start_info.isEmpty()) {
            View v = forgeMetaItem(pn, inflater, AppTheme.ic_start_info, R.string.lbl_start_info, content.start_info);
            pn.addView(v);
        }
        if (!content.end_info.isEmpty()) {
            View v = forgeMetaItem(pn, inflater, AppTheme.ic_end_info, R.string.lbl_end_info, content.end_info);
            pn.addView(v);
        }
        if (!content.length.isEmpty()) {
            // length is parsed as a float before formatting as a distance, so it must hold a
            // number such as "12.5".
            View v = forgeMetaItem(pn, inflater, AppTheme.ic_length, R.string.lbl_length, GRUtils.formatDistance(Float.parseFloat(content.length)));
            pn.addView(v);
        }
        if (!content.diff_walk.isEmpty()) {
            // diffFromIndex turns the stored difficulty value into a string resource id.
            View v = forgeMetaItem(pn, inflater, AppTheme.ic_diff_walk, R.string.lbl_diff, getString(MTrack.diffFromIndex(content.diff_walk)));
            pn.addView(v);
        }
        if (!content.diff_cycle.isEmpty()) {
            View v = forgeMetaItem(pn, inflater, AppTheme.ic_diff_cycle, R.string.lbl_diff, getString(MTrack.diffFromIndex(content.diff_cycle)));
            pn.addView(v);
        }
        if (!content.signals.isEmpty()) {
            // Signals have no icon, so 0 is passed.
            View v = forgeMetaItem(pn, inflater, 0, R.string.lbl_signals, content.signals);
            pn.addView(v);
        }
        if (!content.climb_up.isEmpty()) {
            // "%.0f" rounds to a whole number, so "123.6" is shown as "124".
            View v = forgeMetaItem(pn, inflater, AppTheme.ic_climb_up, R.string.lbl_climb_up, String.format("%.0f", Float.parseFloat(content.climb_up)));
            pn.addView(v);
        }
        if (!content.climb_down.isEmpty()) {
            View v = forgeMetaItem(pn, inflater, AppTheme.ic_climb_down, R.string.lbl_climb_down, String.format("%.0f", Float.parseFloat(content.climb_down)));
            pn.addView(v);
        }
        if (!content.max_height.isEmpty()) {
            View v = forgeMetaItem(pn, inflater, AppTheme.ic_max_height, R.string.lbl_max_height, String.format("%.0f", Float.parseFloat(content.max_height)));
            pn.addView(v);
        }
        if (!content.cycle_percent.isEmpty()) {
            // Percentages are shown exactly as stored, with no formatting.
            View v = forgeMetaItem(pn, inflater, AppTheme.ic_cycle_percent, R.string.lbl_perc_cycle, content.cycle_percent);
            pn.addView(v);
        }
        if (!content.offroad_percent.isEmpty()) {
            View v = forgeMetaItem(pn, inflater, AppTheme.ic_offroad_percent, R.string.lbl_perc_offroad, content.offroad_percent);
            pn.addView(v);
        }
        if (!content.coated_percent.isEmpty()) {
            View v = forgeMetaItem(pn, inflater, AppTheme.ic_coated_percent, R.string.lbl_perc_coated, content.coated_percent);
            pn.addView(v);
        }
        if (!content.suggested_time.isEmpty()) {
            View v = forgeMetaItem(pn, inflater, AppTheme.ic_suggested_time, R.string.lbl_suggested_time, content.suggested_time);
            pn.addView(v);
        }
    }

    /**
     * The parent is passed so layout params apply, but attachToRoot is false; the caller adds the
     * row. The label is bold and the value uses the standard font.
     */
    protected View forgeMetaItem(ViewGroup pn, LayoutInflater inflater, int _icId, int _lblId, String txt)
    {
        View v = inflater.inflate(R.layout.meta_list_item, pn, false);

        ((TextView)v.findViewById(R.id.txtLabelLeft)).setText(getString(_lblId));
        ViewHelper.setTextFont(v.findViewById(R.id.txtLabelLeft), AppTheme.fontBold);
        ((TextView)v.findViewById(R.id.txtLabelRight)).setText(txt);
        ViewHelper.setTextFont(v.findViewById(R.id.txtLabelRight), AppTheme.fontStd);

        return v;
    }

    protected void initProfile()
    {
        ViewHelper.setTextFont(getView().findViewById(R.id.txtAltim), AppTheme.fontBold);
        ImageView iv = (ImageView) getView().findViewById(R.id.imgAltim);
        // The profile URL is built from resource type, pk, slug and the optional comprensorio URL;
        // buttonListener builds the same URL to open it full screen.
        GRUtils.imageLoadPlain(iv, GRInterface.getAltProfileURL(content.category.resourceType, content.pk, content.slug, comprensorio == null ? null : comprensorio.url()), cached);
    }

    /**
     * Shows and loads neighbours only when the feature is on, the device is online and the track
     * is a STATICTRACK; otherwise the box is hidden. Callers are setupUI and the seek bar
     * listener.
     */
    protected synchronized void initNeighboors()
    {
        if (AppConfig.ROUTE_NEIGHBOORS && HardwareHelper.isDeviceOnline(getActivity()) && content.category.resourceType == GRInterface.GRResourceType.STATICTRACK) {
            getView().findViewById(R.id.boxNeighboors).setVisibility(View.VISIBLE);

            LinearLayout ll = (LinearLayout) getView().findViewById(R.id.llNeighboors);
            LayoutInflater li = getLayoutInflater();
            // The radius is read from the seek bar once, before the task starts, so later drags do
            // not change this request.
            double rad = CHSkelHelper.getNeighboorRadius(((SeekBar) getView().findViewById(R.id.skbNeighboorRadius)).getProgress());

            new AsyncTask<Void, Void, List<MNeighboor>>() {
                @Override
                protected void onPreExecute() {
                    ll.setVisibility(View.INVISIBLE);
                    getView().findViewById(R.id.prgBarNeighboor).setVisibility(View.VISIBLE);
                    // The list is cleared and hidden while loading, with the neighbour progress
                    // bar shown.
                    ll.removeAllViews();
                }

                @Override
                protected List<MNeighboor> doInBackground(Void... params) {
                    // Runs off the main thread; the filter slug comes from config and comprensorio
                    // may be null.
                    return GRInterface.getRouteNeighbours(getActivity(), content.pk, rad, AppConfig.ROUTE_NEIGHBOUR_FILTER_SLUG, comprensorio == null ? null : comprensorio.url());
                }

                @Override
                protected void onPostExecute(List<MNeighboor> neighboors) {
                    if (getView() == null)
                        return;

                    // Cleared again before filling, so when two requests overlap, the one that
                    // finishes last sets the list.
                    ll.removeAllViews();

                    for (MNeighboor mb : neighboors) {
                        View vi = li.inflate(R.layout.point_list_item, ll, false);
                        // The neighbour is stored on the row so neighboorListener can read it
                        // back.
                        vi.setTag(mb);
                        vi.setOnClickListener(neighboorListener);

                        ViewHelper.setTextFont(vi.findViewById(R.id.txtLabel), AppTheme.fontBold);
                        ViewHelper.setTextFont(vi.findViewById(R.id.txtSubLabel), AppTheme.fontStd);

                        GRUtils.imageLoadPlain((ImageView) vi.findViewById(R.id.imgLeft), mb.content.category.icon, false);
                        ((TextView) vi.findViewById(R.id.txtLabel)).setText(mb.content.name);
                        ((TextView) vi.findViewById(R.id.txtSubLabel)).setText(mb.content.category.name);
                        ((TextView) vi.findViewById(R.id.txtSubLabel)).append("\n" + getString(R.string.track_distance_from, GRUtils.formatDistance(mb.distanceFromRelated)));
                        ((TextView) vi.findViewById(R.id.txtSubLabel)).append("\n" + getString(R.string.neighbour_distance_from, GRUtils.formatDistance(mb.distanceFromTrack)));

                        ll.addView(vi);
                    }

                    getView().findViewById(R.id.prgBarNeighboor).setVisibility(View.GONE);
                    ll.setVisibility(View.VISIBLE);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else
            getView().findViewById(R.id.boxNeighboors).setVisibility(View.GONE);
    }

    protected View.OnClickListener neighboorListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MNeighboor mn = (MNeighboor) v.getTag();
            // Opens the point's detail and passes this track as its neighbour, with the same two
            // distances, so the relation points back here.
            FragmentHelpers.changeFragmentWithBack(getFragmentManager(), App.navigation.forgePointDetailFragment(mn.content, cached, comprensorio, new MNeighboor(content, mn.distanceFromRelated, mn.distanceFromTrack)));
        }
    };

    protected SeekBar.OnSeekBarChangeListener skbNeighboorListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            ((TextView) getView().findViewById(R.id.txtNeighboorRadius)).setText(GRUtils.formatDistance(CHSkelHelper.getNeighboorRadius(progress)));
            // During a drag fromUser is true and nothing reloads; onStopTrackingTouch reloads once
            // the drag ends. Calls from code reload at once.
            if (!fromUser)
                initNeighboors();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            initNeighboors();
        }
    };

    protected View.OnClickListener buttonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clicks before the track is loaded are ignored.
            if (content == null)
                return;

            if (v.getId() == R.id.btMap)
                FragmentHelpers.changeFragmentWithBack(getFragmentManager(), App.navigation.forgeRouteMapFragment(content, cached, comprensorio));
            else if (v.getId() == R.id.btNavigation) {
                // The route map is pushed first, then the navigator activity starts on top of it.
                FragmentHelpers.changeFragmentWithBack(getFragmentManager(), App.navigation.forgeRouteMapFragment(content, cached, comprensorio));
                getActivity().startActivity(NavigatorActivitySkel.forgeNavigatorActivity(getActivity(), content, cached));
            } else if (v.getId() == R.id.imgAltim || v.getId() == R.id.btOpenProfile)
                getActivity().startActivity(LandscapeActivitySkel.forgeProfileBundle(getActivity(), GRInterface.getAltProfileURL(content.category.resourceType, content.pk, content.slug, comprensorio == null ? null : comprensorio.url()), cached));
            else if (v.getId() == R.id.btImg) {
                // btImg sits in the menu's action view: a track already offline is deleted,
                // otherwise a download starts, with the optional "tour" argument.
                if (LocalStorage.isTrackOffline(content.pk, comprensorio))
                    LocalStorage.startTrackDeleteUI(getActivity(), content.pk, comprensorio, () -> getActivity().invalidateOptionsMenu());
                else
                    LocalStorage.startTrackDownloadUI(getActivity(), content, (MTour) getArguments().getSerializable("tour"), comprensorio);
            }
        }
    };

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.route_detail_menu, menu);

        // Download is offered only when the device is online and either local nets may go offline
        // or there is no comprensorio.
        if (HardwareHelper.isDeviceOnline(getActivity()) && (AppConfig.OFFLINE_LOCAL_NETS || comprensorio == null)) {
            menu.findItem(R.id.mnDownload).setVisible(true);
            ((ImageView)menu.findItem(R.id.mnDownload).getActionView().findViewById(R.id.btImg)).
                    setImageResource(LocalStorage.isTrackOffline(baseContent.pk, comprensorio) ? AppTheme.DRW_DEL_TRACK : AppTheme.DRW_DWN_TRACK);

            // Disabled while any download is running.
            menu.findItem(R.id.mnDownload).getActionView().findViewById(R.id.btImg).setEnabled(!LocalStorage.isSomethingDownloading());

            menu.findItem(R.id.mnDownload).getActionView().findViewById(R.id.btImg).setOnClickListener(buttonListener);
        } else
            menu.findItem(R.id.mnDownload).setVisible(false);

        menu.findItem(R.id.mnShare).setVisible(AppConfig.SHARE_FUNCTIONS);
        // The share icon is tinted white only when shown.
        if (menu.findItem(R.id.mnShare).isVisible())
            DrawableHelper.tintDrawable(getActivity(), menu.findItem(R.id.mnShare).getIcon(), android.R.color.white);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Nothing to share until the track is loaded.
        if (item.getItemId() == R.id.mnShare && content != null)
        {
            // Shares the track name with a URL built from the track and the optional comprensorio.
            ShareHelper.launchShare(getActivity(), content.name, ShareHelper.getShareURL(content, comprensorio));
            AnalyticsHelper.recShareTrack(content.pk, content.slug);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Any earlier helper is destroyed, so each resume has one map on the current view's
        // placeholder.
        if (mapView != null) {
            mapView.onDestroy();
            mapView = null;
        }

        mapView = new MyMapViewHelper(getActivity(), null, getView().findViewById(R.id.mapPlaceholder), AppConfig.MAPBOX_STYLE, mapCallback, () -> {} , false);
        // Start and resume are called in lifecycle order before the map is initialised; while the
        // track is loading, setupUI initialises it.
        mapView.onStart();
        mapView.onResume();
        // Without content the map stays uninitialised here, because loadMapData would read a null
        // track.
        if (content != null)
            mapView.initMap(true);
        // A load cancelled by onPause starts again, where onActivityCreated starts it.
        if (content == null && asLoad != null && asLoad.isCancelled())
            onActivityCreated(null);
    }

    @Override
    public void onPause() {
        super.onPause();

        // A cancelled task never reaches onPostExecute, so content is not set by a load cancelled
        // here; onResume starts it again.
        if (asLoad != null) asLoad.cancel(true);
        if (mapView != null) {
            // Map loadings in progress are aborted before the map is stopped.
            mapView.abortLoadings();
            mapView.onStop();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // When the fragment stops, map loadings are aborted and the map is stopped as well.
        if (mapView != null) {
            mapView.abortLoadings();
            mapView.onStop();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The map is released together with the view, and so is the static hook to this
        // fragment (onActivityCreated sets it again).
        if (mapView != null) {
            // The helper holds the placeholder view, so it is destroyed with it and cleared for
            // onResume.
            mapView.onDestroy();
            mapView = null;
        }
        LocalStorage.offlineNotification = null;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        if (mapView != null) {
            // Passes the system's low-memory signal on to the map.
            mapView.onLowMemory();
        }
    }
}
