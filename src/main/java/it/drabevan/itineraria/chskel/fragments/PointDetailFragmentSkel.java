/*
 * Shows the detail screen for one point of interest or accommodation, starting from a summary
 * record passed in the fragment arguments. onCreate reads the arguments, onCreateView styles the
 * layout and wires the listeners, and onActivityCreated loads the full record on a background
 * thread. Once loaded, setupUI fills the title, HTML text, contact buttons, extra accommodation
 * rows and gallery, then starts the neighbours list, which reloads for the seek bar radius each
 * time the user lets go of the slider. The loaded record is kept in content and read by every
 * listener and menu action. onPause cancels a pending load and onResume starts it again.
 */
package it.drabevan.itineraria.chskel.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
import it.drabevan.android.midalib.helpers.IntentHelper;
import it.drabevan.android.midalib.helpers.LocationEngineHelpers;
import it.drabevan.itineraria.chskel.LandscapeActivitySkel;
import it.drabevan.itineraria.chskel.R;
import it.drabevan.itineraria.chskel.data.AnalyticsHelper;
import it.drabevan.itineraria.chskel.data.App;
import it.drabevan.itineraria.chskel.data.AppConfig;
import it.drabevan.itineraria.chskel.data.AppTheme;
import it.drabevan.itineraria.chskel.data.CHSkelHelper;
import it.drabevan.itineraria.chskel.data.LocalStorage;
import it.drabevan.itineraria.chskel.data.ShareHelper;
import it.drabevan.itineraria.grlib.GRInterface;
import it.drabevan.itineraria.grlib.GRUtils;
import it.drabevan.itineraria.grlib.components.GRSlideMiniGallery;
import it.drabevan.itineraria.grlib.model.MAccomodation;
import it.drabevan.itineraria.grlib.model.MBase;
import it.drabevan.itineraria.grlib.model.MComprensorio;
import it.drabevan.itineraria.grlib.model.MNeighboor;
import it.drabevan.itineraria.grlib.model.MPOI;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class PointDetailFragmentSkel extends Fragment {

    /**
     * Full record returned by the background load; it stays null until a load succeeds, and
     * onActivityCreated, onResume and the share item test it to decide whether to load or act.
     */
    protected MPOI content;
    /**
     * Summary passed in as the "base" argument; its name titles the action bar before loading, and
     * its category and pk choose what getResource fetches and which analytics event is recorded.
     */
    protected MBase baseContent;
    /**
     * Forwarded to the resource load, the gallery and the fragments opened from the neighbour
     * list; for tracks it only counts when the track is also stored offline.
     */
    protected boolean cached = false;
    /**
     * Optional; when set, its url() is passed to every remote call and it is handed on to
     * neighbour fragments and the share URL, otherwise null is passed.
     */
    protected MComprensorio comprensorio = null;
    /**
     * When present, the related-track box is shown with the track name and both distances.
     */
    protected MNeighboor relatedTrack = null;

    /**
     * Kept so onPause can cancel the main load and onResume can tell a cancelled load from a
     * finished one.
     */
    private AsyncTask<Void, Void, MPOI> asLoad;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public PointDetailFragmentSkel() {

    }

    /**
     * getArguments() must be non-null here; a missing key leaves the matching field null or false.
     * Analytics records only the POI and ACCOMODATION detail events, and only when the summary
     * carries a category.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // arguments
        baseContent = (MBase) getArguments().getSerializable("base");
        cached = getArguments().getBoolean("cached");
        comprensorio = (MComprensorio)
                getArguments().getSerializable("comprensorio");
        relatedTrack = (MNeighboor)
                getArguments().getSerializable("relatedTrack");

        // options menu
        setHasOptionsMenu(true);

        if(AppConfig.ANALYTICS_REPORT) {
            if (baseContent != null && baseContent.category != null)
                switch (baseContent.category.resourceType) {
                    case POI:
                        AnalyticsHelper.recPOIDetail(baseContent.pk, baseContent.slug);
                        break;
                    case ACCOMODATION:
                        AnalyticsHelper.recSADetail(baseContent.pk, baseContent.slug);
                        break;
                }
        }
    }

    /**
     * Only static styling and wiring happen here, because content is not loaded yet.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.point_detail_fragment, container, false);

        // colorize spinner
        ViewHelper.setProgressIndeterminateColor(rootView.findViewById(R.id.prgBar), AppTheme.COLOR_ACCENT_R);
        ViewHelper.setProgressIndeterminateColor(rootView.findViewById(R.id.mapProgress), AppTheme.COLOR_ACCENT_R);
        ViewHelper.setSeekbarColor(rootView.findViewById(R.id.skbNeighboorRadius), AppTheme.COLOR_ACCENT_R, AppTheme.COLOR_ACCENT_R);
        ViewHelper.setProgressIndeterminateColor(rootView.findViewById(R.id.prgBarNeighboor), AppTheme.COLOR_ACCENT_R);

        // fonts buttons
        int[] btIds = {R.id.btBooking, R.id.btMultimedia};
        // The booking and multimedia buttons share the bold font and the accent background.
        for(int btId : btIds) {
            ViewHelper.setTextFont(rootView.findViewById(btId), AppTheme.fontBold);
            rootView.findViewById(btId).setBackgroundResource(AppTheme.COLOR_ACCENT_R);
        }

        // links
        ((TextView) rootView.findViewById(R.id.txtText)).setLinkTextColor(getResources().getColor(AppTheme.COLOR_ACCENT_R));

        // assign listener
        int[] btButtons = {R.id.btPhone, R.id.btWeb, R.id.btMail, R.id.btNavigate, R.id.btMultimedia, R.id.btBooking};
        // All six buttons share metaListener, which branches on the view id.
        for (int btId : btButtons)
            rootView.findViewById(btId).setOnClickListener(metaListener);

        // related track?
        if(relatedTrack != null)
            rootView.findViewById(R.id.boxRelatedTrack).setVisibility(View.VISIBLE);

        // neighboors
        SeekBar skb = (SeekBar) rootView.findViewById(R.id.skbNeighboorRadius);
        // The progress is set before the listener is attached, so no change callback fires here
        // and no neighbour load starts before content exists; setupUI triggers the first load.
        skb.setProgress(AppConfig.ROUTE_NEIGHBOORS_INITIAL_RADIUS);   // init
        skb.setOnSeekBarChangeListener(skbNeighboorListener);
        // Stays hidden until initNeighboors decides whether the feature is enabled and the device
        // is online.
        rootView.findViewById(R.id.boxNeighboors).setVisibility(View.GONE);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // action bar title
        ABSHelper.setTitleWithFont((AppCompatActivity)getActivity(), AppTheme.fontBold, baseContent.name);

        // When the fragment instance outlives its view, for example on the back stack, content
        // survives and the screen is rebuilt without a new request.
        if(content == null) {
            // async load
            asLoad = new AsyncTask<Void, Void, MPOI>() {
                // The content scroll is made invisible rather than gone while the spinner shows.
                @Override
                protected void onPreExecute() {
                    // inits
                    getView().findViewById(R.id.scrContent).setVisibility(View.INVISIBLE);
                    getView().findViewById(R.id.prgBar).setVisibility(View.VISIBLE);
                }

                @Override
                protected MPOI doInBackground(Void... params) {
                    // Runs off the main thread; the cast expects the category to resolve to a
                    // point-type resource, and a null return is treated as a failed load.
                    return (MPOI) GRInterface.getResource(getActivity(), baseContent.category, baseContent.pk, cached, (comprensorio == null ? null : comprensorio.url()));
                }

                @Override
                protected void onPostExecute(MPOI result) {
                    // The view is gone if the fragment was torn down while loading, and the later
                    // findViewById calls would then fail.
                    if (getView() == null)
                        return;

                    if (result != null) {
                        content = result;
                        // The distance is computed from the last known location at the moment the
                        // record arrives.
                        content.updateDistance(LocationEngineHelpers.getLastLocation(getActivity()));

                        // progress
                        getView().findViewById(R.id.prgBar).setVisibility(View.GONE);
                        getView().findViewById(R.id.scrContent).setVisibility(View.VISIBLE);

                        // init content
                        setupUI();
                    } else {
                        // show error
                        Toast.makeText(getActivity(), R.string.generic_load_error, Toast.LENGTH_SHORT).show();
                        // A failed load leaves the screen by simulating back, since there is
                        // nothing to show.
                        getActivity().onBackPressed();
                    }
                }
            };
            // The thread pool executor lets this run alongside neighbour loads instead of queueing
            // on the default serial executor.
            asLoad.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // progress
            getView().findViewById(R.id.prgBar).setVisibility(View.GONE);
            getView().findViewById(R.id.scrContent).setVisibility(View.VISIBLE);

            // init content
            setupUI();
        }
    }

    /**
     * Resource types other than POI and ACCOMODATION get no title, text or gallery, but still get
     * the related-track and neighbour sections.
     */
    protected void setupUI() {

        // text?
        if(content.category.resourceType == GRInterface.GRResourceType.POI)
            setupPOI_UI();
        else if(content.category.resourceType == GRInterface.GRResourceType.ACCOMODATION)
            setupAcc_UI();

        // related track?
        if(relatedTrack != null) {
            // Three lines: the track name, its distance from the related point and the neighbour
            // distance from the track, each formatted by GRUtils.formatDistance.
            getView().findViewById(R.id.boxRelatedTrack).setVisibility(View.VISIBLE);
            ((TextView) getView().findViewById(R.id.txtRelatedTrack)).setText(String.format("%1$s\n%2$s\n%3$s",
                    relatedTrack.content.name,
                    getString(R.string.track_distance_from, GRUtils.formatDistance(relatedTrack.distanceFromRelated)),
                    getString(R.string.neighbour_distance_from, GRUtils.formatDistance(relatedTrack.distanceFromTrack))));
        }

        // setup neighboors
        SeekBar skb = (SeekBar) getView().findViewById(R.id.skbNeighboorRadius);
        // Calling the listener directly with fromUser false both writes the radius label and
        // starts the first neighbour load for the current slider position.
        skbNeighboorListener.onProgressChanged(null, skb.getProgress(), false);
    }

    /**
     * Images are purged from the description HTML before display, and links use the default
     * handler.
     */
    protected void setupPOI_UI() {
        // title / description
        ((TextView) getView().findViewById(R.id.txtTitle)).setText(content.name);
        ViewHelper.setTextFont(getView().findViewById(R.id.txtTitle), AppTheme.fontBold);
        HTMLTextViewHelpers.setTextViewHTML((TextView) getView().findViewById(R.id.txtText),
                HTMLTextViewHelpers.purgeImgFromHtml(content.description),
                HTMLTextViewHelpers.defaultListener(getActivity(), null));
        ViewHelper.setTextFont(getView().findViewById(R.id.txtText), AppTheme.fontStd);

        // POI meta / additionals
        initMetaPOI();

        // gallery
        initGallery();
    }

    /**
     * Same as setupPOI_UI except that initMetaAcc also adds the accommodation rows.
     */
    protected void setupAcc_UI() {
        // title / description
        ((TextView) getView().findViewById(R.id.txtTitle)).setText(content.name);
        ViewHelper.setTextFont(getView().findViewById(R.id.txtTitle), AppTheme.fontBold);
        HTMLTextViewHelpers.setTextViewHTML((TextView) getView().findViewById(R.id.txtText),
                HTMLTextViewHelpers.purgeImgFromHtml(content.description),
                HTMLTextViewHelpers.defaultListener(getActivity(), null));
        ViewHelper.setTextFont(getView().findViewById(R.id.txtText), AppTheme.fontStd);

        // POI meta / additionals
        initMetaAcc();

        // gallery
        initGallery();
    }

    /**
     * The gallery height comes from CHSkelHelper; with no images the gallery is removed from the
     * layout.
     */
    protected void initGallery() {
        // gallery
        if (content.images.length > 0) {
            ViewHelper.setViewHeight(getView().findViewById(R.id.imgGlr), CHSkelHelper.getImageHeight(getActivity()));
            ((GRSlideMiniGallery) getView().findViewById(R.id.imgGlr)).setCached(cached);
            ((GRSlideMiniGallery) getView().findViewById(R.id.imgGlr)).setGalleryListener(gallListener);
            ((GRSlideMiniGallery) getView().findViewById(R.id.imgGlr)).initGallery(content.images, R.drawable.glr_ind_on, R.drawable.glr_ind_off);
        } else {
            getView().findViewById(R.id.imgGlr).setVisibility(View.GONE);
        }
    }

    protected void initMetaPOI() {
        // meta
        initMeta();
    }

    /**
     * The extra rows are inserted around the description inside its parent instead of into fixed
     * slots of the layout.
     */
    protected void initMetaAcc() {
        // meta
        initMeta();

        if(!AppConfig.ACCOMODATION_ADDITIONAL_INFOS)
            return;

        // txt position
        View vText = getView().findViewById(R.id.txtText);
        // Without a ViewGroup parent there is nowhere to insert the rows.
        if(!(vText.getParent() instanceof ViewGroup))
            return;

        ViewGroup container = (ViewGroup) vText.getParent();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        MAccomodation additionals = (MAccomodation) content;

        // The index is taken once, so later inserts at the same index push earlier ones down.
        // Example: notes goes to textIndex+1, after the text, while services, opening and price
        // each go to textIndex, giving the final order price, opening, services, text, notes.
        Integer textIndex = container.indexOfChild(vText);

        // additionals
        View itemAdd;
        // notes, services_list and opening must be non-null, since isEmpty is called on them
        // directly.
        if(!additionals.notes.isEmpty()) {
            itemAdd = forgeMetaItem(container, inflater, R.string.lbl_notes, additionals.notes);
            container.addView(itemAdd, textIndex+1);
        }
        if(!additionals.services_list.isEmpty()) {
            itemAdd = forgeMetaItem(container, inflater, R.string.lbl_services_list, additionals.services_list);
            container.addView(itemAdd, textIndex);
        }
        if(!additionals.opening.isEmpty()) {
            itemAdd = forgeMetaItem(container, inflater, R.string.lbl_opening, additionals.opening);
            container.addView(itemAdd, textIndex);
        }
        // A zero result means no valid category, so the row is skipped.
        if(priceCategoryFromIndex(additionals.price_category) != 0) {
            itemAdd = forgeMetaItem(container, inflater, R.string.lbl_price_category, getString(priceCategoryFromIndex(additionals.price_category)));
            container.addView(itemAdd, textIndex);
        }
    }

    /**
     * Maps the stored price index to a string resource, with 0 meaning none. Example: "2" gives
     * price_category_2; "0", "7" or "-1" give 0; null or "abc" make parseInt throw
     * NumberFormatException and also give 0.
     */
    public static int priceCategoryFromIndex(String costIndexStr) {
        try {
            int costIndex = Integer.parseInt(costIndexStr);
            switch (costIndex) {
                // default shares the 0 case, so any index outside 1 to 3 means no category.
                default:
                case 0:
                    return 0;
                case 1:
                    return R.string.price_category_1;
                case 2:
                    return R.string.price_category_2;
                case 3:
                    return R.string.price_category_3;
            }
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * A booking website replaces the whole contacts box with the booking button; otherwise each
     * contact button shows only when its field is non-empty.
     */
    protected void initMeta() {
        boolean isBooking = CHSkelHelper.isBookingLink(content.website);
        getView().findViewById(R.id.boxBooking).setVisibility(isBooking ? View.VISIBLE : View.GONE);
        getView().findViewById(R.id.boxContacts).setVisibility(isBooking ? View.GONE : View.VISIBLE);
        if (!isBooking) {
            getView().findViewById(R.id.btPhone).setVisibility(StringUtils.isNotEmpty(content.phone) ? View.VISIBLE : View.GONE);
            getView().findViewById(R.id.btMail).setVisibility(StringUtils.isNotEmpty(content.email)  ? View.VISIBLE : View.GONE);
            if(StringUtils.isNotEmpty(content.website)) {
                // For the configured multimedia category the website opens from the multimedia
                // button instead of the web button, since metaListener sends btMultimedia to
                // content.website when mediaurl is empty.
                if(AppConfig.MULTIMEDIA_ON_POINTS && AppConfig.MULTIMEDIA_CAT_SLUG.equals(content.category.slug)) {
                    getView().findViewById(R.id.btWeb).setVisibility(View.GONE);
                    getView().findViewById(R.id.boxMultimedia).setVisibility(View.VISIBLE);
                } else
                    getView().findViewById(R.id.btWeb).setVisibility(View.VISIBLE);
            } else
                getView().findViewById(R.id.btWeb).setVisibility(View.GONE);

            // A media URL relabels the multimedia button as video and shows it; metaListener then
            // opens mediaurl rather than the website.
            if(StringUtils.isNotEmpty(content.mediaurl)) {
                ((Button) getView().findViewById(R.id.btMultimedia)).setText(R.string.video_bt);
                getView().findViewById(R.id.boxMultimedia).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Builds one label and value row: the label is bolded with HTML, paragraph tags are removed
     * from the value so it stays inline, and images are purged from the joined string. The row is
     * inflated against container only for layout params and is not attached; the caller inserts
     * it.
     */
    protected View forgeMetaItem(ViewGroup container, LayoutInflater inflater, int lblRes, String text) {
        View item = inflater.inflate(R.layout.point_meta_list_item, container, false);
        TextView lbl = (TextView) item.findViewById(R.id.txtText);
        ViewHelper.setTextFont(lbl, AppTheme.fontStd);
        HTMLTextViewHelpers.setTextViewHTML(
                lbl,
                HTMLTextViewHelpers.purgeImgFromHtml(String.format("<b>%1s:</b> %2s",
                        getString(lblRes),
                        HTMLTextViewHelpers.purgeParagraphsFromHtml(text))),
                HTMLTextViewHelpers.defaultListener(getActivity(), null)
        );

        return item;
    }

    /**
     * Reloads the neighbour list for the slider's current radius. synchronized covers only the
     * setup on the main thread; the task it starts finishes later, so several tasks can overlap
     * when the user moves the slider repeatedly.
     */
    protected synchronized void initNeighboors() {  // called by skbNeighboorListener
        // With the feature off or no network the whole box is hidden and nothing is requested.
        if(!AppConfig.ROUTE_NEIGHBOORS || !HardwareHelper.isDeviceOnline(getActivity())) {
            getView().findViewById(R.id.boxNeighboors).setVisibility(View.GONE);
            return;
        }
        getView().findViewById(R.id.boxNeighboors).setVisibility(View.VISIBLE);

        final LinearLayout llPlaces = (LinearLayout) getView().findViewById(R.id.llNeighboors);
        final LayoutInflater inflater = getLayoutInflater();
        // The radius is read once and captured, so onPostExecute can compare it with the slider's
        // radius when the result arrives.
        final double radius = CHSkelHelper.getNeighboorRadius(((SeekBar) getView().findViewById(R.id.skbNeighboorRadius)).getProgress());

        new AsyncTask<Void, Void, List<MBase>>() {
            @Override
            protected void onPreExecute() {
                // progbar
                llPlaces.setVisibility(View.INVISIBLE);
                getView().findViewById(R.id.prgBarNeighboor).setVisibility(View.VISIBLE);
                // Clearing here removes the previous radius's items while the spinner runs.
                llPlaces.removeAllViews();
            }

            @Override
            protected List<MBase> doInBackground(Void... v) {
                // A category filter is sent only when this point belongs to the configured
                // filtered category; for any other point null is passed.
                String filterCategory = (AppConfig.POI_NEIGHBOUR_FILTERED_SLUG == null || !AppConfig.POI_NEIGHBOUR_FILTERED_SLUG.equals(content.category.slug)) ? null : AppConfig.POI_NEIGHBOUR_FILTERED_SLUG;
                return GRInterface.getNeighbours(getActivity(),
                        content.category.resourceType,
                        content.pk,
                        radius,
                        filterCategory,
                        (comprensorio != null ? comprensorio.url() : null));
            }

            @Override
            protected void onPostExecute(List<MBase> neighboors) {
                // A batch for a radius that the slider no longer shows is dropped.
                if (getView() == null || radius != CHSkelHelper.getNeighboorRadius(((SeekBar) getView().findViewById(R.id.skbNeighboorRadius)).getProgress()))
                    return;

                // A failed neighbour request leaves the whole detail screen, not only the list.
                if (neighboors == null) {
                    // show error
                    Toast.makeText(getActivity(), R.string.generic_load_error, Toast.LENGTH_SHORT).show();
                    getActivity().onBackPressed();
                } else {
                    // clear
                    llPlaces.removeAllViews();

                    // sort
                    CHSkelHelper.sortList(neighboors, CHSkelHelper.SortMode.ALPHABETICAL);

                    // build items
                    for (MBase neighboor : neighboors) {
                        View item = inflater.inflate(R.layout.point_list_item, llPlaces, false);
                        // The tag carries the record that neighboorListener reads back on click.
                        item.setTag(neighboor);
                        item.setOnClickListener(neighboorListener);

                        // inits
                        ViewHelper.setTextFont(item.findViewById(R.id.txtLabel), AppTheme.fontBold);
                        ViewHelper.setTextFont(item.findViewById(R.id.txtSubLabel), AppTheme.fontStd);

                        // build
                        GRUtils.imageLoadPlain((ImageView) item.findViewById(R.id.imgLeft), neighboor.category.icon, false);
                        ((TextView) item.findViewById(R.id.txtLabel)).setText(neighboor.name);
                        ((TextView) item.findViewById(R.id.txtSubLabel)).setText(neighboor.category.name);

                        // add
                        llPlaces.addView(item);
                    }

                    // progbar
                    getView().findViewById(R.id.prgBarNeighboor).setVisibility(View.GONE);
                    llPlaces.setVisibility(View.VISIBLE);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /////////////////////////////////////////////////////
    // LISTENERS

    protected SlideMiniGallery.GalleryListener gallListener = new SlideMiniGallery.GalleryListener() {
        @Override
        public void onImageClick(Object image) {
            // Every image gets the point name as caption, one entry per image, so both arrays
            // passed to the gallery activity have the same length.
            String[] captions = new String[content.images.length];
            for (int i=0; i<content.images.length; i++)
                captions[i] = content.name;
            getActivity().startActivity(LandscapeActivitySkel.forgeGalleryBundle(getActivity(), content.images, captions, cached));
        }

        @Override
        public void onImageChanged(Object image) {
        }
    };

    protected View.OnClickListener neighboorListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is set on each list row by initNeighboors.
            MBase neighboor = (MBase) v.getTag();
            Fragment f = null;
            switch (neighboor.category.resourceType) {
                case TRACK:
                case STATICTRACK:
                    // A track opens offline only when this screen is cached and the track itself
                    // is stored offline.
                    f = App.navigation.forgeRouteDetailFragment(neighboor, (cached && LocalStorage.isTrackOffline(neighboor.pk, comprensorio)), null, comprensorio);
                    break;
                case ACCOMODATION:
                case POI:
                    f = App.navigation.forgePointDetailFragment(neighboor, cached, comprensorio, null);
                    break;
                // Any other resource type opens nothing.
                default:
                    break;
            }
            if (f != null)
                FragmentHelpers.changeFragmentWithBack(getFragmentManager(), f);
        }
    };

    /**
     * The label follows the thumb during a drag, but a drag (fromUser true) loads nothing until
     * the finger lifts, which avoids one request per step; programmatic changes load at once.
     */
    protected SeekBar.OnSeekBarChangeListener skbNeighboorListener = new SeekBar.OnSeekBarChangeListener() {
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            ((TextView) getView().findViewById(R.id.txtNeighboorRadius)).setText(GRUtils.formatDistance(CHSkelHelper.getNeighboorRadius(progress)));
            if (!fromUser)
                initNeighboors();
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        // Releasing the thumb starts one reload for the final radius.
        public void onStopTrackingTouch(SeekBar seekBar) {
            initNeighboors();
        }
    };

    protected View.OnClickListener metaListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // btWeb, btBooking and btMultimedia open content.website; btMultimedia opens
            // content.mediaurl instead when it is labelled as a video button.
            if(v.getId() == R.id.btPhone)
                IntentHelper.askAndCallNumber(getActivity(), content.phone);
            else if(v.getId() == R.id.btMail)
                IntentHelper.openEmail(getActivity(), content.email, "");
            else if(v.getId() == R.id.btMultimedia && StringUtils.isNotEmpty(content.mediaurl))
                IntentHelper.openWeb(getActivity(), content.mediaurl);
            else if(v.getId() == R.id.btWeb || v.getId() == R.id.btBooking || v.getId() == R.id.btMultimedia)
                IntentHelper.openWeb(getActivity(), content.website);
            else if(v.getId() == R.id.btNavigate) {
                // Needs content.point to hold the coordinates of the loaded record.
                IntentHelper.openNavigatorTo(getActivity(),
                        content.point.getLatitude(),
                        content.point.getLongitude());
            }
        }
    };

    /////////////////////////////////////////////////////
    // MENU

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // The share item follows AppConfig.SHARE_FUNCTIONS, and its icon is tinted white only when
        // it is shown.
        menuInflater.inflate(R.menu.point_detail_menu, menu);

        // share
        menu.findItem(R.id.mnShare).setVisible(AppConfig.SHARE_FUNCTIONS);
        if(menu.findItem(R.id.mnShare).isVisible())
            DrawableHelper.tintDrawable(getActivity(), menu.findItem(R.id.mnShare).getIcon(), android.R.color.white);

        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Nothing to share until the point is loaded.
        if (item.getItemId() == R.id.mnShare && content != null) {
            ShareHelper.launchShare(
                    getActivity(),
                    content.name,
                    ShareHelper.getShareURL(content, comprensorio));
            // The share event is recorded by resource type, as the detail event is in onCreate,
            // with no event for other types or a missing category.
            if(baseContent.category != null)
                switch (baseContent.category.resourceType) {
                    case POI:
                        AnalyticsHelper.recSharePOI(baseContent.pk, baseContent.slug);
                        break;
                    case ACCOMODATION:
                        AnalyticsHelper.recShareSA(baseContent.pk, baseContent.slug);
                        break;
                }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A load cancelled by onPause starts again, where onActivityCreated starts it.
        if (content == null && asLoad != null && asLoad.isCancelled())
            onActivityCreated(null);
    }

    @Override
    public void onPause() {
        super.onPause();
        // cancel(true) also interrupts the worker thread. A cancelled task does not reach
        // onPostExecute, so content stays null and onResume starts a new load.
        if (asLoad != null)
            asLoad.cancel(true);
    }
}
