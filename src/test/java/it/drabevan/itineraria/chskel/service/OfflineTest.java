/*
 * Drives the app through its screens to test offline downloads end to end. Each test presses a
 * list's or route detail's download button and confirms the dialog, then builds
 * DataDownloaderService from the next intent the app started and runs it. Results are read from
 * the download notification, LocalStorage flags, the map SDK's offline region count and cached
 * reads. After setOnline(false), the same screens must fill from the cache. Deletion goes through
 * the same buttons and is checked by toasts and emptied caches. Each click is followed by idle()
 * so posted work has run before the next assertion.
 */
package it.drabevan.itineraria.chskel.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.offline.OfflineManager;
import com.mapbox.mapboxsdk.offline.OfflineRegion;

import it.drabevan.android.midalib.helpers.SQLiteDBHelper;
import it.drabevan.itineraria.chskel.AppTestSupport;
import it.drabevan.itineraria.chskel.MainActivitySkel;
import it.drabevan.itineraria.chskel.R;
import it.drabevan.itineraria.chskel.data.App;
import it.drabevan.itineraria.chskel.data.LocalStorage;
import it.drabevan.itineraria.chskel.fragments.GlobalMapFragmentSkel;
import it.drabevan.itineraria.chskel.fragments.PointDetailFragmentSkel;
import it.drabevan.itineraria.chskel.fragments.PointListFragmentSkel;
import it.drabevan.itineraria.chskel.fragments.RouteDetailFragmentSkel;
import it.drabevan.itineraria.chskel.fragments.RouteListFragmentSkel;
import it.drabevan.itineraria.chskel.fragments.TourDetailFragmentSkel;
import it.drabevan.itineraria.chskel.fragments.TourListFragmentSkel;
import it.drabevan.itineraria.chskel.fragments.localnet.LocalNetDetailFragmentSkel;
import it.drabevan.itineraria.chskel.fragments.localnet.LocalNetListFragmentSkel;
import it.drabevan.itineraria.grlib.GRInterface;
import it.drabevan.itineraria.grlib.GRInterface.GRResourceType;
import it.drabevan.itineraria.grlib.model.MBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Offline jobs from their buttons, then the screens from the cache, network off. */
public class OfflineTest extends AppTestSupport {

    @Test
    public void poisDownloadOfflineAndDelete() {
        pointsJob(R.string.pois_home_lbl, GRResourceType.POI);
    }

    @Test
    public void accomodationsDownloadOfflineAndDelete() {
        pointsJob(R.string.accs_home_lbl, GRResourceType.ACCOMODATION);
    }

    /**
     * Only POI reads the points flag; every other type reads the accommodations flag, so this
     * helper is meaningful only for POI and ACCOMODATION.
     */
    private static boolean installed(GRResourceType type) {
        return type == GRResourceType.POI ? LocalStorage.arePOIsOffline(null) : LocalStorage.areAccomodationsOffline(null);
    }

    /**
     * One full cycle for the points list opened by the home button labelled home. It downloads
     * online, then reopens the list offline with the same count and opens the first item's detail.
     * Back online it deletes the data, then checks that offline the home button refuses.
     */
    private void pointsJob(int home, GRResourceType type) {
        MainActivitySkel main = launchApp();
        // The item count seen online; the list rebuilt offline must have exactly this many rows.
        int count = openPoints(main, home).getCount();
        download(main, R.string.off_confirm_message);
        // A finished job leaves dw_not_done formatted with the type's label in single quotes as
        // the notification text.
        assertEquals(quoted(R.string.dw_not_done, app().getString(GRInterface.resourceToLabelR(type))), notice());
        assertTrue(installed(type));

        setOnline(false);
        // Leaves the list so that reopening it with the network off must build it from the cache.
        back(main, 1);
        ListView list = openPoints(main, home);
        assertEquals(count, list.getCount());
        list.performItemClick(null, 0, 0);
        // The detail title must equal the first row's name, so the detail also loads without
        // network.
        waitForTitle(main, PointDetailFragmentSkel.class, ((MBase) list.getItemAtPosition(0)).name);

        setOnline(true);
        // Two presses: the detail, then the list, so openPoints starts again from the home button.
        back(main, 2);
        openPoints(main, home);
        // With the data installed, the same list button now opens the delete question,
        // ofd_confirm_message.
        answer(main, R.string.ofd_confirm_message);
        assertToast(R.string.ofd_done);
        assertFalse(installed(type));
        // The cached read of the category list (third argument true) must come back null, which
        // shows the cached answers were removed and not only the installed flag.
        waitFor("the emptied cache", () -> GRInterface.getCategoryList(app(), type, true, null) == null);
        setOnline(false);
        back(main, 1);
        // With nothing installed and no network, the home button shows offline_data_not_available
        // instead of opening the list.
        clickHomeButton(main, home);
        assertToast(R.string.offline_data_not_available);
    }

    @Test
    public void trackDownloadOfflineAndDelete() {
        MainActivitySkel main = launchApp();
        // The tour name is kept so that the offline reopening can be compared against it.
        String tour = openTourTrack(main);
        String name = waitForTitle(main, RouteDetailFragmentSkel.class, null);
        // The pk of the first track, taken from the detail fragment's "base" argument, is searched
        // for in the offlineMaps preference at the end.
        String first = ((MBase) currentFragment(main).getArguments().getSerializable("base")).pk;
        // The route menu button asks for the map download; finish runs the started service until
        // it stops itself.
        menuDownload(main);
        finish(startService());
        assertEquals(quoted(R.string.dw_map_not_done, name), notice());
        // Exactly one offline map region exists for the one downloaded track.
        assertEquals(1, regions());

        setOnline(false);
        // Three presses undo openTourTrack: route detail, tour detail and tour list.
        back(main, 3);
        ListView routes = list(openList(main, R.string.tracks_home_lbl, RouteListFragmentSkel.class));
        // Offline, the tracks list holds only the downloaded track.
        assertEquals(1, routes.getCount());
        routes.performItemClick(null, 0, 0);
        waitForTitle(main, RouteDetailFragmentSkel.class, name);
        back(main, 2);
        // Offline, the tour path still reaches the same tour and the same track.
        assertEquals(tour, openTourTrack(main));
        waitForTitle(main, RouteDetailFragmentSkel.class, name);
        back(main, 3);
        clickHomeButton(main, R.string.map_home_lbl);
        GlobalMapFragmentSkel map = waitForFragment(main, GlobalMapFragmentSkel.class);
        // The offline global map must show exactly one Point feature and at least one LineString
        // feature.
        waitFor("the offline map", () -> mapFeatures(map, true) == 1 && mapFeatures(map, false) > 0);

        setOnline(true);
        back(main, 1);
        openTourTrack(main);
        waitForTitle(main, RouteDetailFragmentSkel.class, name);
        // On an installed track, the same menu item deletes. The result is checked by the region
        // count dropping to zero, not by a service run.
        menuDownload(main);
        waitFor("the region deleted", () -> regions() == 0);
        setOnline(false);
        back(main, 3);
        // With the only track deleted, the offline tracks button refuses.
        clickHomeButton(main, R.string.tracks_home_lbl);
        assertToast(R.string.offline_data_not_available);

        // another track's map leaves the deleted one deleted
        setOnline(true);
        // Index 1 opens the tour's second track row, so a different track gets a map.
        openTourTrack(main, 1);
        waitForTitle(main, RouteDetailFragmentSkel.class, null);
        menuDownload(main);
        finish(startService());
        assertEquals(1, regions());
        // The offlineMaps preference is JSON text that defaults to "{}". It must not name the
        // first pk in quotes, so a new download must not restore the deleted entry.
        assertFalse(App.shPrefs.getString("offlineMaps", "{}").contains("\"" + first + "\""));
    }

    @Test
    public void aPointsRequestDuringATrackDownloadLeavesTheTrackToIt() {
        MainActivitySkel main = launchApp();
        openTourTrack(main);
        String name = waitForTitle(main, RouteDetailFragmentSkel.class, null);
        menuDownload(main);
        // The returned PausedExecutorService queues background tasks until release, so the track
        // job is still unfinished when the points download is asked for.
        PausedExecutorService held = hold();
        ServiceController<DataDownloaderService> sc = startService();
        // Requests and confirms a POI download while the track job is held.
        LocalStorage.startPOIsDownloadUI(main, null);
        yes();
        release(held);
        finish(sc);
        // The notice still reports the track map and exactly one track is installed, so the points
        // request did not replace the running job.
        assertEquals(quoted(R.string.dw_map_not_done, name), notice());
        assertEquals(1, LocalStorage.getInstalledTrack(app(), null).size());
    }

    @Test
    public void localNetsOffline() {
        MainActivitySkel main = launchApp();
        // Selects the first local network, so the downloads below belong to it.
        openLocalNet(main);
        int count = openPoints(main, R.string.pois_home_lbl).getCount();
        download(main, R.string.off_confirm_message);
        // The installed local network list now starts with the one whose pk is "1".
        assertEquals("1", LocalStorage.getInstalledComprensori().get(0).pk);
        back(main, 1);
        waitForButtons(main);
        openTourTrack(main);
        waitForTitle(main, RouteDetailFragmentSkel.class, null);
        menuDownload(main);
        finish(startService());

        setOnline(false);
        // Three presses return from the route detail to the network's button column; two more
        // leave the network so openLocalNet starts from the home button.
        back(main, 3);
        waitForButtons(main);
        back(main, 2);
        ListView nets = openLocalNet(main);
        assertEquals(1, nets.getCount());
        // The row built offline must show a logo bitmap, so the image is available without
        // network.
        ImageView logo = nets.getAdapter().getView(0, null, nets).findViewById(R.id.imgBg);
        assertNotNull(((BitmapDrawable) logo.getDrawable()).getBitmap());
        assertEquals(count, openPoints(main, R.string.pois_home_lbl).getCount());
        back(main, 1);
        waitForButtons(main);
        clickHomeButton(main, R.string.map_lbl);
        GlobalMapFragmentSkel map = waitForFragment(main, GlobalMapFragmentSkel.class);
        // This map is only required to show line features.
        waitFor("the offline local network map", () -> mapFeatures(map, false) > 0);
    }

    @Test
    public void oneDownloadAtATime() throws Exception {
        // getServiceInfo throws NameNotFoundException when the service is not declared, so a
        // missing manifest entry fails the test here first.
        app().getPackageManager().getServiceInfo(new ComponentName(app(), DataDownloaderService.class), 0);
        MainActivitySkel main = launchApp();
        openPoints(main, R.string.pois_home_lbl);
        answer(main, R.string.off_confirm_message);
        ServiceController<DataDownloaderService> sc = startService();
        // The first job has set the downloading flag while its service runs.
        assertTrue(LocalStorage.isSomethingDownloading());
        back(main, 1);
        openPoints(main, R.string.accs_home_lbl);
        answer(main, R.string.off_confirm_message);
        // The accommodations request's intent is delivered to the same running service as start id
        // 2.
        sc.withIntent(shadowOf(app()).getNextStartedService()).startCommand(0, 2);
        finish(sc);
        // Only the first job's data is installed; the second request installed nothing.
        assertTrue(installed(GRResourceType.POI));
        assertFalse(installed(GRResourceType.ACCOMODATION));

        LocalStorage.setSomethingDownloading("1"); // as a track's map download does
        answer(main, R.string.off_confirm_message);
        // With the flag already set, a newly started service stops itself at once.
        ServiceController<DataDownloaderService> refused = startService();
        assertTrue(shadowOf(refused.get()).isStoppedBySelf());
        refused.destroy();
        // The refused start keeps the flag and leaves the POI job's finished notice unchanged.
        assertTrue(LocalStorage.isSomethingDownloading());
        assertEquals(quoted(R.string.dw_not_done, app().getString(R.string.pois_lbl)), notice());
    }

    @Test
    public void abortStopsTheDownload() throws Exception {
        // getActivityInfo fails unless AbortReceiver is declared as an activity.
        app().getPackageManager().getActivityInfo(new ComponentName(app(), AbortReceiver.class), 0);
        MainActivitySkel main = launchApp();
        openPoints(main, R.string.pois_home_lbl);
        answer(main, R.string.off_confirm_message);
        // holds the download at its first cache write
        SQLiteDatabase db = SQLiteDBHelper.openDB(app(), "gr_cache.sqlite");
        // An open transaction on this connection blocks the service's first write to the cache.
        db.beginTransaction();
        ServiceController<DataDownloaderService> sc = startService();
        // While blocked, the notification shows the in-progress text dw_not_doing.
        assertEquals(quoted(R.string.dw_not_doing, app().getString(R.string.pois_lbl)), notice());
        // Starts AbortReceiver with the intent saved in the notification's first action, as
        // tapping that action would.
        Robolectric.buildActivity(AbortReceiver.class, shadowOf(notification().actions[0].actionIntent).getSavedIntent()).create();
        // The receiver must have asked to stop DataDownloaderService.
        assertEquals(DataDownloaderService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        sc.destroy();
        // Ending the transaction and closing the connection unblock the job, so it runs on to its
        // failure.
        db.endTransaction();
        SQLiteDBHelper.closeDB("gr_cache.sqlite");
        waitFor("the failure", () -> quoted(R.string.dw_not_failed, app().getString(R.string.pois_lbl)).equals(notice()));
        assertFalse(installed(GRResourceType.POI));
        // After the abort, nothing is installed and the downloading flag is cleared.
        assertFalse(LocalStorage.isSomethingDownloading());
        waitFor("the partial data wiped", () -> GRInterface.getCategoryList(app(), GRResourceType.POI, true, null) == null);
    }

    private static ListView openPoints(MainActivitySkel main, int home) {
        return list(openList(main, home, PointListFragmentSkel.class));
    }

    /**
     * Clicks the first network and waits for its button column, so the network detail is left on
     * screen.
     */
    private static ListView openLocalNet(MainActivitySkel main) {
        ListView nets = list(openList(main, R.string.localnet_home_lbl, LocalNetListFragmentSkel.class));
        nets.performItemClick(null, 0, 0);
        waitForButtons(main);
        return nets;
    }

    /** Counts loaded (a progress dialog blocks back till then). */
    private static void waitForButtons(MainActivitySkel main) {
        ViewGroup col = waitForFragment(main, LocalNetDetailFragmentSkel.class).getView().findViewById(R.id.homeColumn);
        waitFor("its buttons", () -> col.getChildCount() > 0);
    }

    /** Opens the first tour and its first track; returns the tour's name. */
    private static String openTourTrack(MainActivitySkel main) {
        return openTourTrack(main, 0);
    }

    /** Opens the first tour and its track at this index; returns the tour's name. */
    private static String openTourTrack(MainActivitySkel main, int track) {
        // Opens the first tour from the tour list; the wait below needs more than track children,
        // e.g. index 1 needs two rows before getChildAt returns the second.
        list(openList(main, R.string.tours_home_lbl, TourListFragmentSkel.class)).performItemClick(null, 0, 0);
        String tour = waitForTitle(main, TourDetailFragmentSkel.class, null);
        ViewGroup tracks = currentFragment(main).getView().findViewById(R.id.llTracks);
        waitFor("the tour's tracks", () -> tracks.getChildCount() > track);
        tracks.getChildAt(track).performClick();
        return tour;
    }

    /** Waits for this title (or any); returns it. */
    private static String waitForTitle(MainActivitySkel main, Class<? extends Fragment> cls, String title) {
        TextView tv = waitForFragment(main, cls).getView().findViewById(R.id.txtTitle);
        // A null title accepts any non-empty text; otherwise the text must match exactly.
        waitFor(cls.getSimpleName() + " " + title, () -> title == null ? tv.getText().length() > 0 : title.contentEquals(tv.getText()));
        return tv.getText().toString();
    }

    /** The route detail's download/delete menu item, then "yes". */
    private static void menuDownload(MainActivitySkel main) {
        // Runs pending work first so the toolbar menu holds the download item.
        idle();
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.mnDownload).getActionView().findViewById(R.id.btImg).performClick();
        yes();
    }

    /** The list's download/delete button, then "yes" in its dialog. */
    private static void answer(MainActivitySkel main, int message) {
        // The latest dialog must show the expected message before it is confirmed, so a download
        // prompt cannot pass for a delete prompt.
        currentFragment(main).getView().findViewById(R.id.btDownload).performClick();
        assertNotNull(findByText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), app().getString(message)));
        yes();
    }

    private static void yes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Download through the list's button, run to its end. */
    private static void download(MainActivitySkel main, int message) {
        answer(main, message);
        finish(startService());
    }

    private static ServiceController<DataDownloaderService> startService() {
        // Robolectric's getNextStartedService takes the oldest recorded start off its queue, so
        // each call uses a different intent; the command is sent as start id 1.
        return Robolectric.buildService(DataDownloaderService.class, shadowOf(app()).getNextStartedService()).create().startCommand(0, 1);
    }

    /** The task ends, the service stops itself and the host destroys it. */
    private static void finish(ServiceController<DataDownloaderService> sc) {
        // Waits until the service has called stopSelf, then destroys it as the system would.
        waitFor("the download", () -> shadowOf(sc.get()).isStoppedBySelf());
        sc.destroy();
        idle();
    }

    private static Notification notification() {
        // The notification posted under DataDownloaderService.notiID, or null when none is shown.
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(DataDownloaderService.notiID);
    }

    private static String notice() {
        // Returns null with no notification; String.valueOf turns a missing text into "null".
        return notification() == null ? null : String.valueOf(notification().extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private static int regions() {
        // A one-element array lets the callback write the count. It stays -1 if onError runs or
        // the callback has not run.
        int[] n = {-1};
        OfflineManager.getInstance(app()).listOfflineRegions(new OfflineManager.ListOfflineRegionsCallback() {
            public void onList(OfflineRegion[] r) {
                n[0] = r.length;
            }

            public void onError(String error) {
            }
        });
        // idle() lets the queued callback run before the count is read.
        idle();
        return n[0];
    }

    private static int mapFeatures(GlobalMapFragmentSkel map, boolean points) {
        return features(mapIn(map.getView()), points ? Point.class : LineString.class).size();
    }

    private static String quoted(int res, String arg) {
        // Puts the argument in single quotes before formatting, e.g. arg X is passed as 'X'.
        return app().getString(res, "'" + arg + "'");
    }

    private static void assertToast(int res) {
        assertEquals(app().getString(res), ShadowToast.getTextOfLatestToast());
    }

    private static void back(MainActivitySkel main, int times) {
        for (int i = 0; i < times; i++) {
            // idle() after each press lets the fragment change finish before the next press.
            main.onBackPressed();
            idle();
        }
    }
}
