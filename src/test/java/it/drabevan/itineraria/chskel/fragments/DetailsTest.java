/*
 * Robolectric tests of the point, route and tour detail screens and of the gallery, browser and
 * credits pages, all reached by clicking rows or buttons from the home screen. Details load
 * asynchronously, so clickRow polls the list until the named row exists and clicks it, and
 * waitForDetail polls until the current fragment has the wanted class and title. Started
 * activities are read with next, which takes them from the shadow's queue one at a time, so
 * assertions must consume intents in the order the code starts them. share runs the toolbar's
 * share action and returns the text inside the chooser intent.
 */
package it.drabevan.itineraria.chskel.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.mapbox.geojson.LineString;

import it.drabevan.android.midalib.mapbox.MapViewHelper;
import it.drabevan.itineraria.chskel.AppTestSupport;
import it.drabevan.itineraria.chskel.LandscapeActivitySkel;
import it.drabevan.itineraria.chskel.MainActivitySkel;
import it.drabevan.itineraria.chskel.NavigatorActivitySkel;
import it.drabevan.itineraria.chskel.R;
import it.drabevan.itineraria.chskel.fragments.extras.GalleryFragmentSkel;
import it.drabevan.itineraria.chskel.fragments.extras.ImageViewerFragmentSkel;
import it.drabevan.itineraria.chskel.fragments.extras.WebBrowserFragmentSkel;
import it.drabevan.itineraria.grlib.model.MTour;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class DetailsTest extends AppTestSupport {

    @Test
    public void pointDetailFromPoiList() {
        MainActivitySkel main = launchApp();
        // openPoint returns only once the neighbours' progress bar has hidden, so the whole detail
        // has loaded.
        View v = openPoint(main, R.string.pois_home_lbl, "Roccalta Castle");
        assertTrue(text(v, R.id.txtText).startsWith("Medieval fortress"));
        // The gallery wraps a ViewPager as its first child; this point has two images.
        assertEquals(2, pager(v.findViewById(R.id.imgGlr)).getAdapter().getCount());
        for (int id : new int[]{R.id.btPhone, R.id.btMail, R.id.btWeb, R.id.btNavigate})
            assertEquals(View.VISIBLE, vis(v, id));

        v.findViewById(R.id.btPhone).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the dialer", () -> shadowOf(main).peekNextStartedActivity() != null);
        // The scheme-specific part drops the tel: scheme, leaving the number as shown.
        assertEquals("+39 0461 000101", next(main).getData().getSchemeSpecificPart());

        assertEquals("http://localhost/en/resource/poi/castello-di-roccalta", share(main));
    }

    @Test
    public void routeDetailFromRouteList() {
        // Setting the device location before launch lets the detail show the distance row checked
        // below.
        setDeviceLocation(46.0, 11.0);
        MainActivitySkel main = launchApp();
        clickRow(main, R.string.tracks_home_lbl, "Larch Trail");
        RouteDetailFragmentSkel d = waitForDetail(main, RouteDetailFragmentSkel.class, "Larch Trail");
        View v = d.getView();
        for (String row : new String[]{main.getString(R.string.lbl_distance), "Length", "1.3 km", "Difficulty", "Hard"})
            assertNotNull(row, findByText(v.findViewById(R.id.llMeta), row));
        // lines counts LineString features on the mini map; the route draws exactly one.
        waitFor("the mini map", () -> lines(d.mapView) == 1);
        // The altitude profile is drawn into a bitmap, so a BitmapDrawable shows it has been set.
        waitFor("the profile", () -> ((ImageView) v.findViewById(R.id.imgAltim)).getDrawable() instanceof BitmapDrawable);
        assertTrue(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.mnDownload).isVisible());
        assertEquals("http://localhost/en/resource/statictrack/sentiero-dei-larici", share(main));

        View near = v.findViewById(R.id.llNeighboors);
        waitFor("the neighbours", () -> findByText(near, "Prà Alpine Hut") != null);
        // The neighbour's label has no click listener itself, so the click goes to the row that
        // holds it.
        clickParentRow(findByText(near, "Prà Alpine Hut"));
        View p = waitForDetail(main, PointDetailFragmentSkel.class, "Prà Alpine Hut").getView();
        // A neighbour opened from a route shows that route's name as the first line of its
        // related-track text.
        assertTrue(text(p, R.id.txtRelatedTrack).startsWith("Larch Trail\n"));

        main.onBackPressed();
        // Back shows the route again; the navigation button both starts NavigatorActivitySkel and
        // switches the main screen to the route map.
        waitForDetail(main, RouteDetailFragmentSkel.class, "Larch Trail").getView().findViewById(R.id.btNavigation).performClick();
        assertEquals(NavigatorActivitySkel.class.getName(), next(main).getComponent().getClassName());
        waitForFragment(main, RouteMapFragmentSkel.class);
    }

    @Test
    public void tourDetailFromTourList() {
        MainActivitySkel main = launchApp();
        clickRow(main, R.string.tours_home_lbl, "Lake and Castle Walk");
        TourDetailFragmentSkel d = waitForDetail(main, TourDetailFragmentSkel.class, "Lake and Castle Walk");
        waitFor("the mini map", () -> lines(d.mapView) > 0);
        ViewGroup tracks = d.getView().findViewById(R.id.llTracks);
        assertEquals(3, tracks.getChildCount());
        assertEquals("http://localhost/en/resource/tour/giro-del-lago-e-del-castello", share(main));

        // The active network is saved so it can be put back after the offline case.
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network reads as offline; the tour's track is then refused with the
        // offline message instead of opening.
        shadowOf(cm).setActiveNetworkInfo(null);
        clickParentRow(findByText(tracks, "Climb to the Castle"));
        assertEquals(app().getString(R.string.offline_track_not_available), ShadowToast.getTextOfLatestToast());
        shadowOf(cm).setActiveNetworkInfo(online);
        clickParentRow(findByText(tracks, "Climb to the Castle"));
        RouteDetailFragmentSkel r = waitForDetail(main, RouteDetailFragmentSkel.class, "Climb to the Castle");
        // A route opened from a tour carries the tour in its "tour" argument.
        assertEquals("giro-del-lago-e-del-castello", ((MTour) r.getArguments().getSerializable("tour")).slug);
        // a track, not a static one: no neighbours
        assertEquals(View.GONE, vis(r.getView(), R.id.boxNeighboors));
    }

    @Test
    public void aDetailCutShortByAPauseLoadsOnResumeAndSharesNothingBefore() {
        MainActivitySkel main = launchApp();
        // Each row holds the home button label, the row to click and the detail class expected.
        Object[][] details = {{R.string.pois_home_lbl, "Roccalta Castle", PointDetailFragmentSkel.class},
                {R.string.tracks_home_lbl, "Larch Trail", RouteDetailFragmentSkel.class},
                {R.string.tours_home_lbl, "Lake and Castle Walk", TourDetailFragmentSkel.class}};
        for (Object[] d : details) {
            clickRow(main, (int) d[0], (String) d[1]);
            // Held before idling, so the detail's load is still pending when share is tried: no
            // intent may start before the data is there.
            PausedExecutorService held = hold();
            idle();
            ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.mnShare, 0);
            assertNull(next(main));
            // Pausing and resuming while the load is held is the case under test; after release
            // the detail must still load and show its title.
            pauseAndResume();
            release(held);
            waitForDetail(main, (Class<? extends Fragment>) d[2], (String) d[1]);
            main.onBackPressed();
            // Two backs go from detail to list to home, so the next row starts from the home
            // screen as clickRow expects.
            main.onBackPressed();
            idle();
        }

        // The same pause during loading, for the credits page.
        PausedExecutorService held = hold();
        clickHomeButton(main, R.string.credits_home_lbl);
        pauseAndResume();
        release(held);
        View v = waitForFragment(main, StaticPageFragmentSkel.class).getView();
        waitFor("the page items", () -> findByText(v, "About this app") != null);
    }

    @Test
    public void galleryAndProfileOpenTheLandscapeViewer() {
        MainActivitySkel main = launchApp();
        clickRow(main, R.string.tours_home_lbl, "Lake and Castle Walk");
        clickParentRow(findByText(waitForDetail(main, TourDetailFragmentSkel.class, "Lake and Castle Walk").getView(), "Lake Path"));
        View v = waitForDetail(main, RouteDetailFragmentSkel.class, "Lake Path").getView();
        ViewPager mini = pager(v.findViewById(R.id.imgGlr));
        waitFor("the mini gallery", () -> mini.getChildCount() > 0);
        mini.getChildAt(0).performClick();
        // The click hands the image off to LandscapeActivitySkel; landscape builds that activity
        // from the intent so its fragment can be inspected.
        FragmentActivity land = landscape(main);
        ViewPager pages = waitForFragment(land, GalleryFragmentSkel.class).getView().findViewById(R.id.vpGallery);
        assertEquals(2, pages.getAdapter().getCount());
        assertEquals("Lake Path", text(land.getWindow().getDecorView(), R.id.txtCaption));
        pages.setCurrentItem(1);
        // The ViewPager creates the second page lazily, so the wait covers both the page existing
        // and its bitmap having arrived.
        waitFor("the second image", () -> pages.getChildCount() == 2 && ((ImageView) pages.getChildAt(1)).getDrawable() instanceof BitmapDrawable);

        v.findViewById(R.id.imgAltim).performClick();
        land = landscape(main);
        ImageView profile = waitForFragment(land, ImageViewerFragmentSkel.class).getView().findViewById(R.id.imgMain);
        waitFor("the profile image", () -> profile.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void infoOpensTheSiteInfoPageInTheBrowser() {
        MainActivitySkel main = launchApp();
        clickHomeButton(main, R.string.credits);
        WebView web = (WebView) waitForFragment(main, WebBrowserFragmentSkel.class).getView();
        // The info button opens the in-app browser on the site's info page in the current
        // language.
        assertEquals("http://localhost/en/info/", shadowOf(web).getLastLoadedUrl());

        WebViewClient client = shadowOf(web).getWebViewClient();
        // mailto and tel links are handed to other apps: the client returns true so the WebView
        // does not load them, and each starts its own intent.
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:info@example.org"));
        assertEquals(Intent.ACTION_SENDTO, next(main).getAction());
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:+390461000101"));
        assertEquals(Intent.ACTION_DIAL, next(main).getAction());

        // With two history entries the first back goes back inside the page; the second leaves the
        // browser for the home screen.
        shadowOf(web).pushEntryToHistory("http://localhost/en/info/");
        shadowOf(web).pushEntryToHistory("http://localhost/en/");
        main.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        main.onBackPressed();
        waitForFragment(main, HomeFragmentSkel.class);
    }

    @Test
    public void creditsShowTheAssetPage() {
        MainActivitySkel main = launchApp();
        clickHomeButton(main, R.string.credits_home_lbl);
        View v = waitForFragment(main, StaticPageFragmentSkel.class).getView();
        waitFor("the page items", () -> findByText(v, "About this app") != null);
        assertTrue(text(v, R.id.txtText).contains("tourism site"));
        waitFor("the image", () -> ((ImageView) v.findViewById(R.id.imgMain)).getDrawable() instanceof BitmapDrawable);
        // The "Visit the site" item opens the site's root in another app.
        findByText(v, "Visit the site").performClick();
        assertEquals("http://localhost/", next(main).getData().toString());
    }

    @Test
    public void contactsAndMultimediaShowOnlyWhenSet() {
        MainActivitySkel main = launchApp();
        View v = openPoint(main, R.string.pois_home_lbl, "Counts' Tower");
        // This point has no phone, mail, web or multimedia, so those controls are hidden while
        // navigation stays visible.
        for (int id : new int[]{R.id.btPhone, R.id.btMail, R.id.btWeb, R.id.boxMultimedia})
            assertEquals(View.GONE, vis(v, id));
        assertEquals(View.VISIBLE, vis(v, R.id.btNavigate));

        main.onBackPressed();
        waitForFragment(main, PointListFragmentSkel.class);
        // Label 0 makes clickRow use the point list already shown after back.
        v = openPoint(main, 0, "Museum of Rural Life");
        assertEquals(View.GONE, vis(v, R.id.btWeb));
        assertEquals(View.VISIBLE, vis(v, R.id.boxMultimedia));
        // The multimedia button's label names the kind of media, here a video, and its click opens
        // the media link.
        assertEquals(app().getString(R.string.video_bt), text(v, R.id.btMultimedia));
        v.findViewById(R.id.btMultimedia).performClick();
        assertEquals("https://video.example.org/museo-contadino", next(main).getData().toString());
    }

    @Test
    public void bookingLinkReplacesContactsAndExtrasShow() {
        MainActivitySkel main = launchApp();
        View v = openPoint(main, R.string.accs_home_lbl, "Hotel Lago Azzurro");
        // A point with a booking link shows the booking box and hides the contacts box.
        assertEquals(View.VISIBLE, vis(v, R.id.boxBooking));
        assertEquals(View.GONE, vis(v, R.id.boxContacts));
        v.findViewById(R.id.btBooking).performClick();
        assertTrue(next(main).getData().getHost().endsWith("booking.com"));

        // The extras are laid out as children of the text's parent; there must be exactly five,
        // each starting with the expected text in this order.
        ViewGroup box = (ViewGroup) v.findViewById(R.id.txtText).getParent();
        String[] order = {"Price range: Expensive", "Opening times: April", "Services: Parking", "Lakefront", "Notes: Pets"};
        assertEquals(order.length, box.getChildCount());
        for (int i = 0; i < order.length; i++)
            assertTrue(((TextView) box.getChildAt(i)).getText().toString().startsWith(order[i]));
    }

    @Test
    public void neighboursFollowTheRadius() {
        MainActivitySkel main = launchApp();
        View v = openPoint(main, R.string.pois_home_lbl, "Museum of Rural Life");
        ViewGroup list = v.findViewById(R.id.llNeighboors);
        // The default radius is 2.0 km, which includes a museum about 850 m away.
        assertEquals("2.0 km", text(v, R.id.txtNeighboorRadius));
        assertNotNull(findByText(list, "Pile-dwelling Museum"));   // about 850 m away
        int wide = list.getChildCount();

        ((SeekBar) v.findViewById(R.id.skbNeighboorRadius)).setProgress(0);
        // The list reloads after the radius changes; the hidden progress bar marks the reload as
        // done.
        waitFor("fewer neighbours", () -> vis(v, R.id.prgBarNeighboor) == View.GONE);
        assertEquals("500 m", text(v, R.id.txtNeighboorRadius));
        assertNull(findByText(list, "Pile-dwelling Museum"));
        assertTrue(list.getChildCount() > 0 && list.getChildCount() < wide);

        // The first row left is a neighbour within 500 m; clicking it opens that point's detail.
        String near = text(list.getChildAt(0), R.id.txtLabel);
        clickParentRow(list.getChildAt(0).findViewById(R.id.txtLabel));
        waitForDetail(main, PointDetailFragmentSkel.class, near);
    }

    private static View openPoint(MainActivitySkel main, int homeLabel, String name) {
        clickRow(main, homeLabel, name);
        View v = waitForDetail(main, PointDetailFragmentSkel.class, name).getView();
        waitFor("the neighbours", () -> vis(v, R.id.prgBarNeighboor) == View.GONE);
        return v;
    }

    /** homeLabel 0: the list shown. */
    private static void clickRow(MainActivitySkel main, int homeLabel, String name) {
        if (homeLabel != 0)
            clickHomeButton(main, homeLabel);
        // The lambda returns true only once the row has been clicked; rows are rebuilt with
        // getView on each poll because the list may still be loading or the fragment may not have
        // switched yet.
        waitFor("the row " + name, () -> {
            View root = currentFragment(main).getView();
            ListView lv = root == null ? null : root.findViewById(R.id.lvContent);
            for (int i = 0; lv != null && lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
                View row = lv.getAdapter().getView(i, null, lv);
                if (findByText(row, name) != null)
                    return lv.performItemClick(row, i, i);
            }
            return false;
        });
    }

    private static void clickParentRow(View inRow) {
        // Climbs from the given view to the nearest ancestor with a click listener and clicks
        // that.
        while (!inRow.hasOnClickListeners())
            inRow = (View) inRow.getParent();
        inRow.performClick();
    }

    private static <T extends Fragment> T waitForDetail(MainActivitySkel main, Class<T> cls, String title) {
        // All three conditions are needed: the fragment switches before its view exists, and the
        // title is set only once the data has loaded.
        waitFor(cls.getSimpleName() + " of " + title, () -> cls.isInstance(currentFragment(main))
                && currentFragment(main).getView() != null && title.equals(text(currentFragment(main).getView(), R.id.txtTitle)));
        return cls.cast(currentFragment(main));
    }

    private static int vis(View root, int id) {
        return root.findViewById(id).getVisibility();
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call gives the next started
     * activity, or null when none is left.
     */
    private static Intent next(MainActivitySkel main) {
        return shadowOf(main).getNextStartedActivity();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static ViewPager pager(View gallery) {
        return (ViewPager) ((ViewGroup) gallery).getChildAt(0);
    }

    private static String share(MainActivitySkel main) {
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.mnShare).isVisible());
        menu.performIdentifierAction(R.id.mnShare, 0);
        Intent chooser = next(main);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The shared text travels inside the intent wrapped by the chooser, not in the chooser
        // itself.
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    private static FragmentActivity landscape(MainActivitySkel main) {
        Intent next = next(main);
        assertEquals(LandscapeActivitySkel.class.getName(), next.getComponent().getClassName());
        // setup() takes the landscape activity through its lifecycle, so its fragment is attached
        // when the caller waits for it.
        return Robolectric.buildActivity(LandscapeActivitySkel.class, next).setup().get();
    }

    private static long lines(MapViewHelper map) {
        // Returns 0 while the map or its style is not ready, so waitFor keeps polling instead of
        // failing on a null.
        if (map.getRealMap() == null || map.getRealMap().getStyle() == null)
            return 0;
        return features(map.getRealMap(), LineString.class).size();
    }
}
