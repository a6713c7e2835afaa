/*
 * Shows one tour in detail. It reads a base tour, a cached flag and an optional area from the
 * arguments, loads the full tour on a background task, then fills the title, the HTML description,
 * a map of the tour's track, an image gallery and a list of the tour's tracks. The loaded tour in
 * content is shared by the map callback, the gallery listener, the track click listener and the
 * share menu, and setupUI only runs once content is set. The lifecycle methods are passed on to
 * the map helper, and a load still running on pause is cancelled and started again on resume.
 * Tapping a track opens its detail fragment unless the device is offline and the track is not
 * stored offline.
 */
package it.drabevan.itineraria.chskel.fragments;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.plugins.annotation.Symbol;

import it.drabevan.android.midalib.components.SlideMiniGallery;
import it.drabevan.android.midalib.graphics.DrawableHelper;
import it.drabevan.android.midalib.graphics.ViewHelper;
import it.drabevan.android.midalib.helpers.ABSHelper;
import it.drabevan.android.midalib.helpers.FragmentHelpers;
import it.drabevan.android.midalib.helpers.HTMLTextViewHelpers;
import it.drabevan.android.midalib.helpers.HardwareHelper;
import it.drabevan.android.midalib.mapbox.MapData;
import it.drabevan.android.midalib.mapbox.MapViewHelper;
import it.drabevan.itineraria.chskel.LandscapeActivitySkel;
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
import it.drabevan.itineraria.grlib.GRConfig;
import it.drabevan.itineraria.grlib.GRInterface;
import it.drabevan.itineraria.grlib.GRUtils;
import it.drabevan.itineraria.grlib.components.GRSlideMiniGallery;
import it.drabevan.itineraria.grlib.model.MComprensorio;
import it.drabevan.itineraria.grlib.model.MTour;
import it.drabevan.itineraria.grlib.model.MTrack;

import org.apache.commons.lang.StringUtils;

public class TourDetailFragmentSkel extends Fragment {
    //INSTANCE
    //VARS
    protected MTour content;
    /**
     * Tour from the arguments under "base"; only its pk, category and slug are read, to fetch the
     * full tour into content and to report analytics.
     */
    protected MTour baseContent;
    /**
     * When true, the tour and images are loaded with the cached option, and tracks not stored
     * offline are shown greyed out.
     */
    protected boolean cached = false;
    /**
     * May be null; the tour load then gets null instead of the area's URL.
     */
    protected MComprensorio comprensorio;

    //UI
    protected MapViewHelper mapView;

    //async
    private AsyncTask<Void,Void,MTour> asLoad;

    //cfg
    protected int item_list_layout = R.layout.route_list_item;

    //INSTANCE METHODS
    //***LIFECYCLE***
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The arguments must exist and hold "base", or this line or the base tour reads below
        // throw a NullPointerException.
        this.baseContent = (MTour)getArguments().getSerializable("base");

        this.cached = getArguments().getBoolean("cached");
        this.comprensorio = (MComprensorio)getArguments().getSerializable("comprensorio");

        setHasOptionsMenu(true);


        if (AppConfig.ANALYTICS_REPORT) {
            // Uses the base tour because the full tour has not been loaded yet at this point.
            AnalyticsHelper.recTourDetail(this.baseContent.pk,this.baseContent.slug);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Not attached to the container here, because the fragment attaches the returned view
        // itself.
        final View root = inflater.inflate(R.layout.tour_detail_fragment, container, false);

        ViewHelper.setProgressIndeterminateColor(root.findViewById(R.id.prgBar),AppTheme.COLOR_ACCENT_R);
        ViewHelper.setProgressIndeterminateColor(root.findViewById(R.id.mapProgress),AppTheme.COLOR_ACCENT_R);
        ((TextView)root.findViewById(R.id.txtText)).setLinkTextColor(getResources().getColor(AppTheme.COLOR_ACCENT_R));


        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The map helper is created with each new view; its callback reads content only when
        // initMap runs, which happens from setupUI after the tour is loaded.
        mapView = new MyMapViewHelper(getActivity(),savedInstanceState, view.findViewById(R.id.mapPlaceholder),
                AppConfig.MAPBOX_STYLE,
                mapCallback,
                () -> {
                    //do nothing
                },
                false
                );

    }



    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ABSHelper.setTitleWithFont((AppCompatActivity) getActivity(), AppTheme.fontBold, R.string.tours_home_lbl);

        // content is an instance field, so a tour already loaded is reused when only the view is
        // rebuilt, and no second load starts.
        if (content == null) {
            asLoad = new AsyncTask<Void, Void, MTour>() {
                @Override
                protected void onPreExecute() {
                    // Hides the content and shows the progress bar while the load runs.
                    getView().findViewById(R.id.scrContent).setVisibility(View.INVISIBLE);
                    getView().findViewById(R.id.prgBar).setVisibility(View.VISIBLE);
                }

                @Override
                protected MTour doInBackground(Void... params) {
                    // Runs off the main thread; a null area passes null as the URL.
                    return GRInterface.getTour(
                            getActivity(), baseContent.pk, baseContent.category,
                            cached, comprensorio == null ? null : comprensorio.url());
                }

                @Override
                protected void onPostExecute(MTour result) {

                    // The view may have been destroyed before the task ended; the result is then
                    // dropped without touching the UI.
                    if (getView() == null) return;

                    if (result != null) {
                        content = result;

                        getView().findViewById(R.id.prgBar).setVisibility(View.GONE);
                        getView().findViewById(R.id.scrContent).setVisibility(View.VISIBLE);

                        setupUI();

                    } else {

                        // A null result means the load failed, so the user is told and the screen
                        // is closed through a back press.
                        Toast.makeText(getActivity(), R.string.generic_load_error, Toast.LENGTH_SHORT).show();
                        getActivity().onBackPressed();

                    }

                }
            };
            // Uses the thread pool so this load runs alongside other AsyncTasks instead of waiting
            // in the default serial queue.
            asLoad.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } else {
            // Tour already loaded: skip the progress state and rebuild the UI at once.
            getView().findViewById(R.id.prgBar).setVisibility(View.GONE);
            getView().findViewById(R.id.scrContent).setVisibility(View.VISIBLE);

            setupUI();
        }

    }


    //***LOGIC***
    protected void setupUI() {

        ((TextView) getView().findViewById(R.id.txtTitle)).setText(content.name);
        // The title's font is set after its text; the description gets the standard font the same
        // way.
        ViewHelper.setTextFont(getView().findViewById(R.id.txtTitle), AppTheme.fontBold);

        //html text
        HTMLTextViewHelpers.setTextViewHTML(
                (TextView) getView().findViewById(R.id.txtText),
                HTMLTextViewHelpers.purgeImgFromHtml(content.description),
                HTMLTextViewHelpers.defaultListener(getActivity(), null)
        );
        ViewHelper.setTextFont(getView().findViewById(R.id.txtText), AppTheme.fontStd);


        // Map, gallery and track list are filled in this order, and all three read content.
        initMap();

        initGallery();

        initTracks();
    }

    protected void initMap() {
        // Without an abTrack the map box is hidden and the map is never started, so loadMapData
        // never reads a null path.
        if (content.abTrack != null) {
            mapView.initMap(true);
        } else {
            getView().findViewById(R.id.boxMap).setVisibility(View.GONE);
        }
    }

    protected void initGallery() {

        // content.images is read without a null check, so it must be non-null, possibly empty.
        if (content.images.length > 0) {

            //resize
            ViewHelper.setViewHeight(getView().findViewById(R.id.imgGlr), CHSkelHelper.getImageHeight(getActivity()));
            //setup
            ((GRSlideMiniGallery) getView().findViewById(R.id.imgGlr)).setCached(this.cached);
            ((GRSlideMiniGallery) getView().findViewById(R.id.imgGlr)).setGalleryListener(gallListener);
            ((GRSlideMiniGallery) getView().findViewById(R.id.imgGlr)).initGallery(content.images
                    , R.drawable.glr_ind_on
                    , R.drawable.glr_ind_off
            );


        } else {
            // No images: the gallery view is hidden instead of showing an empty slider.
            getView().findViewById(R.id.imgGlr).setVisibility(View.GONE);
        }

    }

    protected void initTracks() {

        // One row per track is appended in the order of content.tracks.
        ViewGroup track_container = (ViewGroup)getView().findViewById(R.id.llTracks);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (final MTrack track : content.tracks) {

            final View view = forgeTrackItem(track_container,inflater,track);

            //add
            track_container.addView(view);

            //grey out tracks not available offline
            if ((!cached) || (LocalStorage.isTrackOffline(track.pk, comprensorio))) {
                ((ImageView) view.findViewById(R.id.imgBg)).setColorFilter(null);
                ((ImageView) view.findViewById(R.id.imgLeft)).setColorFilter(null);
            } else {
                // Saturation 0 turns both images grey. For example, with cached true and a track
                // not stored offline the row is greyed; with cached false every row keeps full
                // colour.
                ColorMatrix matrix = new ColorMatrix();
                matrix.setSaturation(0);
                ((ImageView) view.findViewById(R.id.imgBg)).setColorFilter(new ColorMatrixColorFilter(matrix));
                ((ImageView) view.findViewById(R.id.imgLeft)).setColorFilter(new ColorMatrixColorFilter(matrix));
            }
        }



    }

    /**
     * Builds one track row from item_list_layout, so a subclass can swap the row layout; the row
     * carries its track as a tag for trackItemListener.
     */
    protected View forgeTrackItem(ViewGroup container, LayoutInflater inflater, MTrack track) {
        //resolve layout
        View view =
                inflater.inflate(item_list_layout,
                        container, false);
        ViewHelper.setTextFont(view.findViewById(R.id.txtLabel), AppTheme.fontBold);
        ViewHelper.setTextFont(view.findViewById(R.id.txtSubLabel), AppTheme.fontStd);


        //images
        if ((track.images != null) && (track.images.length>0)) {
            // The first track image is used as background; with no images the accent colour
            // resource fills it instead.
            GRUtils.imageLoadPlain((ImageView) view.findViewById(R.id.imgBg),
                    track.images[0], cached);
        } else {
            ((ImageView) view.findViewById(R.id.imgBg)).setImageResource(AppTheme.COLOR_ACCENT_R);
        }
        // The category icon is optional and left empty when the track has no category.
        if (track.category != null) {
            GRUtils.imageLoadPlain((ImageView) view.findViewById(R.id.imgLeft),
                    track.category.icon, cached);
        }


        ((TextView) view.findViewById(R.id.txtSubLabel)).setText("");
        // The difficulty shown depends on the tour category: walk difficulty for foot tours, cycle
        // difficulty for bike tours, none for horse or any other category. A bike tour with
        // diff_cycle set and length "1234" gets a difficulty line, then a second line with the
        // formatted length.
        if (GRConfig.TOUR_FOOT_CAT_FILTER.equals(this.content.category)) {
            if (StringUtils.isNotEmpty(track.diff_walk))
                ((TextView) view.findViewById(R.id.txtSubLabel)).
                        append(getString(R.string.lbl_diff) + ": " + getString(track.diffWalkLabel()));
        } else if (GRConfig.TOUR_BIKE_CAT_FILTER.equals(this.content.category)) {
            if (StringUtils.isNotEmpty(track.diff_cycle))
                ((TextView) view.findViewById(R.id.txtSubLabel)).
                        append(getString(R.string.lbl_diff) + ": " + getString(track.diffCycleLabel()));
        } else if (GRConfig.TOUR_HORSE_CAT_FILTER.equals(this.content.category)) {
            //nothing
        }
        // If there is no difficulty but a length, the text starts with a newline. A non-numeric
        // length makes parseDouble throw a NumberFormatException.
        if (StringUtils.isNotEmpty(track.length))
            ((TextView) view.findViewById(R.id.txtSubLabel)).
                    append("\n" + getString(R.string.lbl_length) + ": " + GRUtils.formatDistance(Double.parseDouble(track.length)));

        ((TextView) view.findViewById(R.id.txtLabel)).setText(track.name);

        //associate data
        view.setTag(track);

        //bind click
        view.setOnClickListener(trackItemListener);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The share item is shown only when sharing is enabled, and its icon is tinted white only
        // when it is visible.
        inflater.inflate(R.menu.tour_detail_menu,menu);

        //show share if allowed
        menu.findItem(R.id.mnShare).setVisible(AppConfig.SHARE_FUNCTIONS);

        //icon tint white
        if (menu.findItem(R.id.mnShare).isVisible())
            DrawableHelper.tintDrawable(getActivity(),menu.findItem(R.id.mnShare).getIcon(), android.R.color.white);

        // Calls the base method after inflating and tinting the menu.
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Nothing to share until the tour is loaded.
        if (item.getItemId() == R.id.mnShare && content != null) {

            // Shares the tour name with a URL built from the tour and the area; the content check
            // above blocks this before the tour is loaded.
            ShareHelper.launchShare(getActivity(),
                    content.name,
                    ShareHelper.getShareURL(content,comprensorio));

            // Analytics is recorded here without checking AppConfig.ANALYTICS_REPORT, unlike in
            // onCreate.
            AnalyticsHelper.recShareTour(content.pk,content.slug);

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        // mapView is null until onViewCreated runs, so each lifecycle call to it is guarded.
        if (mapView!=null) mapView.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The restart works because onActivityCreated starts a new task whenever content is still
        // null.
        if (mapView!=null) mapView.onResume();
        // A load cancelled by onPause starts again, where onActivityCreated starts it.
        if (content == null && asLoad != null && asLoad.isCancelled())
            onActivityCreated(null);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapView!=null) {
            // Pending map loads are aborted before the map pauses.
            mapView.abortLoadings();
            mapView.onPause();
        }
        // An unfinished tour load is cancelled, so onPostExecute is not delivered for it;
        // onResume starts it again.
        if (asLoad != null)
            asLoad.cancel(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mapView!=null) mapView.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The map is destroyed with its view; onViewCreated creates a new helper for the next
        // view.
        if (mapView!=null) mapView.onDestroy();
    }

    //LISTENERS
    protected MapViewHelper.OnMapCallback mapCallback = new MapViewHelper.OnMapCallback() {

        @Override
        public MapData loadMapData(final MapViewHelper map) {
            // The map data holds only the tour's abTrack path.
            MapData md = new MapData();
            MapDataHelper.addPath(map.getMapView().getContext(), md, content.abTrack);
            return md;
        }

        @Override
        public LatLngBounds getContentArea() {
            // No fixed area is given; postLoad centres the map on the drawn path instead.
            return null;
        }

        @Override
        public boolean postLoad(final MapViewHelper mapHelper) {
            //center to lines
            mapHelper.centerContent();
            // Returning true reports that postLoad has handled positioning the map.
            return true;
        }

        @Override
        public void toggleProgress(boolean loading) {
            // Map callbacks may arrive after the view is gone, so the progress view is touched
            // only while it exists.
            if (getView()==null) return;
            getView().findViewById(R.id.mapProgress).setVisibility(loading ? View.VISIBLE : View.GONE);
        }

        // Returning false leaves symbol taps unhandled here.
        @Override
        public boolean onSymbolClick(Symbol symbol, Object tag) {
            //if whant personalize something on markers, do it!
            return false;
        }

    };

    protected SlideMiniGallery.GalleryListener gallListener = new SlideMiniGallery.GalleryListener() {

        @Override
        public void onImageChanged(Object tag) {

        }

        @Override
        public void onImageClick(Object tag) {

            //one title per image
            String[] imgs = content.images;
            // The fullscreen gallery needs one title per image, so the tour name is repeated, for
            // example three times for three images.
            String[] titles = new String[imgs.length];
            for (int i=0;i<titles.length;i++)
                titles[i] = content.name;

            //open fullscreen gallery
            getActivity().startActivity(
                    LandscapeActivitySkel.forgeGalleryBundle(getActivity(),
                    imgs,
                    titles, cached));

        }

    };


    protected View.OnClickListener trackItemListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            //resolve base element
            if (v.getTag() instanceof MTrack) {
                // Only rows tagged with an MTrack, as forgeTrackItem makes them, are handled.
                MTrack track = (MTrack) v.getTag(); //cast the tag

                //offline check
                if ((!HardwareHelper.isDeviceOnline(getActivity()))
                        && (!LocalStorage.isTrackOffline(track.pk, comprensorio))) {
                    //block
                    Toast.makeText(getActivity(), R.string.offline_track_not_available, Toast.LENGTH_LONG).show();
                    return;
                }

                // Opens the track detail with its offline flag, the parent tour and the area, and
                // keeps this screen on the back stack.
                FragmentHelpers.changeFragmentWithBack(
                        getFragmentManager(),
                        App.navigation.forgeRouteDetailFragment(track, LocalStorage.isTrackOffline(track.pk, comprensorio),
                                content, comprensorio)
                );

            }
        }
    };



}
