/*
 * Robolectric tests of the Mapbox maps and the navigator: the global map's features, disclaimer,
 * bubbles and filter, the route map with nearby points and its issue report, and the navigator's
 * remaining distance and off-track alert. openGlobalMap and openRoute bring a screen to a loaded
 * state. iconsAt reads the symbol features at an exact coordinate. fix advances Robolectric's
 * clock by 2 s and then sends a GPS location, so every fix in the navigator test is timed on that
 * clock. The @Config makes the navigator read its time from the same clock.
 */
package it.drabevan.itineraria.chskel.fragments;

import static it.drabevan.android.midalib.mapbox.MapViewHelperTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import it.drabevan.android.midalib.mapbox.MapViewHelper;
import it.drabevan.android.midalib.mapbox.MyLatLng;
import it.drabevan.itineraria.chskel.AppTestSupport;
import it.drabevan.itineraria.chskel.MainActivitySkel;
import it.drabevan.itineraria.chskel.NavigatorActivitySkel;
import it.drabevan.itineraria.chskel.R;
import it.drabevan.itineraria.chskel.data.AppConfig;
import it.drabevan.itineraria.grlib.GRUtils;
import it.drabevan.itineraria.grlib.model.MTrack;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.util.DataSource;

/** The navigator's System.currentTimeMillis() is Robolectric's clock once its class is instrumented. */
@Config(instrumentedPackages = "it.drabevan.itineraria.chskel.NavigatorActivitySkel")
public class MapsTest extends AppTestSupport {

    @After
    public void resetLogin() {
        // tourBubbleOpensTheTourBehindTheLoginGate turns the static gate on; it is cleared here
        // even if that test fails while the gate is still set.
        AppConfig.CONTENT_RESTRICTED_BY_LOGIN = false;
    }

    @Test
    public void globalMapShowsRoutesAndToursWithTheDisclaimerOnce() {
        MainActivitySkel main = launchApp();
        GlobalMapFragmentSkel map = openGlobalMap(main);
        MapboxMap m = map.mapView.getRealMap();
        Dialog disclaimer = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.global_map_disclaimer_message), message(disclaimer));
        ((AlertDialog) disclaimer).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // 9 tracks and 6 static tracks by category icon, the 3 tours' 9 track lines, the scale bar
        assertEquals(15, features(m, Point.class).size());
        assertEquals(9, features(m, LineString.class).size());
        // The scale bar is the map view's first child; its text looks like "500 m" or "2 km".
        assertTrue(((TextView) map.mapView.getMapView().getChildAt(0)).getText().toString().matches("\\d+ k?m"));

        double zoom = m.getCameraPosition().zoom;
        tap(map.mapView, new LatLng(46.015, 11.005));
        // The tap at this spot zooms the camera in by exactly one level.
        assertEquals(zoom + 1, m.getCameraPosition().zoom, 1e-6);

        LatLng horseTrail = new LatLng(46.031, 11.0185);
        // The camera is centred on the trail at zoom 16 before the tap, so the tap lands on it;
        // the bubble then shows the route name and its category.
        map.mapView.centerTo(horseTrail, 16);
        tap(map.mapView, horseTrail);
        View title = findByText(map.mapView.getMapView(), "Horse Trail");
        assertTrue(findByText(map.mapView.getMapView(), "Bridleways") != null);
        ((View) title.getParent()).performClick();
        RouteDetailFragmentSkel detail = waitForFragment(main, RouteDetailFragmentSkel.class);
        waitFor("the route", () -> detail.content != null);
        assertEquals("Horse Trail", detail.content.name);

        main.getSupportFragmentManager().popBackStack();
        waitForFragment(main, GlobalMapFragmentSkel.class);
        // After returning, the latest dialog is still the same object, so the disclaimer was not
        // shown a second time.
        assertEquals(disclaimer, ShadowDialog.getLatestDialog());
    }

    @Test
    public void tourBubbleOpensTheTourBehindTheLoginGate() {
        MainActivitySkel main = launchApp();
        GlobalMapFragmentSkel map = openGlobalMap(main);
        LatLng onLakePath = new LatLng(45.9985, 10.993);
        map.mapView.centerTo(onLakePath, 16);
        tap(map.mapView, onLakePath);
        View title = findByText(map.mapView.getMapView(), "Lake and Castle Walk");
        // A tour's bubble shows the tours label in place of a category.
        assertTrue(findByText(map.mapView.getMapView(), main.getString(R.string.tours_home_lbl)) != null);

        AppConfig.CONTENT_RESTRICTED_BY_LOGIN = true;
        ((View) title.getParent()).performClick();
        idle();
        // With the gate on, clicking the bubble shows the restriction dialog and leaves the map on
        // screen; with it off, the same bubble opens the tour.
        assertEquals(main.getString(R.string.content_restricted), message(ShadowDialog.getLatestDialog()));
        assertTrue(currentFragment(main) instanceof GlobalMapFragmentSkel);

        AppConfig.CONTENT_RESTRICTED_BY_LOGIN = false;
        ((View) title.getParent()).performClick();
        TourDetailFragmentSkel tour = waitForFragment(main, TourDetailFragmentSkel.class);
        waitFor("the tour", () -> tour.content != null);
        assertEquals("Lake and Castle Walk", tour.content.name);
    }

    @Test
    public void filterAddsPoisAndButtonsMoveTheCamera() {
        setDeviceLocation(46.005, 10.995);
        MainActivitySkel main = launchApp();
        GlobalMapFragmentSkel map = openGlobalMap(main);
        MapboxMap m = map.mapView.getRealMap();
        shadowOf(main).clickMenuItem(R.id.mnFilter);
        Dialog filter = ShadowDialog.getLatestDialog();
        // The POI switch starts off, so the earlier count of 15 points has no POIs in it.
        assertFalse(((Switch) filter.findViewById(R.id.swPOI)).isChecked());
        ((Switch) filter.findViewById(R.id.swPOI)).setChecked(true);
        filter.findViewById(R.id.btOk).performClick();
        waitFor("the POIs", () -> features(m, Point.class).size() > 15);
        assertEquals(List.of("monumenti"), iconsAt(m, 46.0085, 10.998));
        // This is the hotel's position; turning on POIs adds no icon there.
        assertTrue(iconsAt(m, 46.003, 10.992).isEmpty());

        map.getView().findViewById(R.id.btCenterUser).performClick();
        // btCenterUser moves the camera to the device location at MAP_USER_ZOOM, and zoom out then
        // lowers it by one.
        assertEquals(new LatLng(46.005, 10.995), m.getCameraPosition().target);
        assertEquals(MapViewHelper.MAP_USER_ZOOM, m.getCameraPosition().zoom, 1e-6);
        map.getView().findViewById(R.id.btZoomOut).performClick();
        assertEquals(MapViewHelper.MAP_USER_ZOOM - 1, m.getCameraPosition().zoom, 1e-6);
    }

    @Test
    public void routeMapShowsTheTrackWithItsNeighbours() {
        setDeviceLocation(46.005, 10.995);
        MainActivitySkel main = launchApp();
        openRoute(main, "Vineyard Trail").getView().findViewById(R.id.btMap).performClick();
        RouteMapFragmentSkel map = waitForFragment(main, RouteMapFragmentSkel.class);
        waitFor("the route map", () -> map.mapView.getRealMap() != null
                && map.getView().findViewById(R.id.flPrgBar).getVisibility() == View.GONE);
        MapboxMap m = map.mapView.getRealMap();
        assertEquals(1, features(m, LineString.class).size());
        // The route's start is marked with the foot icon, and a nearby farm stay is drawn, while a
        // far point has no icon.
        assertTrue(iconsAt(m, 46.005, 10.9935).contains("piedi"));
        assertEquals(List.of("agritur"), iconsAt(m, 46.006, 10.985));
        assertTrue(iconsAt(m, 46.042, 11.033).isEmpty());

        map.getView().findViewById(R.id.btIssues).performClick();
        Intent issue = shadowOf(main).getNextStartedActivity();
        // The issue report's text ends with the device location, as "lat, lng".
        assertTrue(issue.getStringExtra(Intent.EXTRA_TEXT).endsWith("\n46.005, 10.995"));

        LatLng hotel = new LatLng(46.003, 10.992);
        map.mapView.centerTo(hotel, 16);
        tap(map.mapView, hotel);
        ((View) findByText(map.mapView.getMapView(), "Hotel Lago Azzurro").getParent()).performClick();
        PointDetailFragmentSkel point = waitForFragment(main, PointDetailFragmentSkel.class);
        waitFor("the hotel", () -> point.content != null);
        assertEquals("Hotel Lago Azzurro", point.content.name);
    }

    @Test
    public void navigatorShowsRemainingDistanceAndAlertsOffTrack() {
        List<MediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer created is recorded, so the alert tone can be checked later.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Robolectric's media player needs media info for a data source before it can play it;
        // here the alert sound is given 1000 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), Uri.parse("android.resource://"
                + app().getPackageName() + "/" + R.raw.distance_alert_notification)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        MainActivitySkel main = launchApp();
        RouteDetailFragmentSkel detail = openRoute(main, "Vineyard Trail");
        detail.getView().findViewById(R.id.btNavigation).performClick();
        waitForFragment(main, RouteMapFragmentSkel.class);
        // Builds the navigator from the intent that the navigation button started.
        ActivityController<NavigatorActivitySkel> controller = Robolectric.buildActivity(NavigatorActivitySkel.class,
                shadowOf(main).getNextStartedActivity()).setup();
        NavigatorActivitySkel nav = controller.get();
        TextView eda = nav.findViewById(R.id.txtEDA);
        View alert = nav.findViewById(R.id.boxAlert);
        List<MyLatLng> line = detail.content.lines.get(0);
        // The route's length is the sum of the distances between consecutive points of its first
        // line.
        double length = 0;
        for (int i = 1; i < line.size(); i++)
            length += line.get(i - 1).distanceTo(line.get(i));

        fix(line.get(0));
        // At the first point the navigator shows the whole length and centres its map there; at
        // the last point it shows the formatted zero.
        assertEquals(GRUtils.formatDistance(length), eda.getText().toString());
        assertEquals(line.get(0).getLatLng(), mapIn(nav.getWindow().getDecorView()).getCameraPosition().target);
        fix(line.get(line.size() - 1));
        assertEquals(GRUtils.formatDistance(0), eda.getText().toString());

        // off the track with the alert on: nothing for 14 s, the box and the tone at 16 s
        ((Switch) nav.findViewById(R.id.swAlert)).setChecked(true);
        MyLatLng off = new MyLatLng(46.0, 10.98);
        fix(off);
        // Off the track, "---" replaces the distance.
        assertEquals("---", eda.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        fix(new MyLatLng(46.0, 10.9801));
        // 12 s of idling plus the 2 s in fix puts this second off-track fix 14 s after the first:
        // the alert is still hidden. The next fix, at 16 s, shows the box and plays the tone.
        assertEquals(View.INVISIBLE, alert.getVisibility());
        fix(off);
        assertEquals(View.VISIBLE, alert.getVisibility());
        assertTrue(players.get(players.size() - 1).isPlaying());
        // Back on the track, the box is hidden and the player stops.
        fix(line.get(0));
        assertEquals(View.INVISIBLE, alert.getVisibility());
        assertFalse(players.get(players.size() - 1).isPlaying());

        // closed without back: no engine feeds it any more
        controller.pause().stop().destroy();
        fix(off);
        // The navigator last showed the full length; an off-track fix would have turned it to
        // "---", so the unchanged text shows that nothing received this fix.
        assertEquals(GRUtils.formatDistance(length), eda.getText().toString());
    }

    private static GlobalMapFragmentSkel openGlobalMap(MainActivitySkel main) {
        clickHomeButton(main, R.string.map_home_lbl);
        GlobalMapFragmentSkel map = waitForFragment(main, GlobalMapFragmentSkel.class);
        // The map object exists before its data is drawn; the hidden progress bar marks that
        // loading has finished.
        waitFor("the map's routes", () -> map.mapView.getRealMap() != null
                && map.getView().findViewById(R.id.flPrgBar).getVisibility() == View.GONE);
        return map;
    }

    private static RouteDetailFragmentSkel openRoute(MainActivitySkel main, String name) {
        ListView rows = list(openList(main, R.string.tracks_home_lbl, RouteListFragmentSkel.class));
        // The list's items are MTrack objects, and the row whose name matches is clicked.
        for (int i = 0; i < rows.getAdapter().getCount(); i++)
            if (name.equals(((MTrack) rows.getAdapter().getItem(i)).name))
                rows.performItemClick(null, i, i);
        RouteDetailFragmentSkel detail = waitForFragment(main, RouteDetailFragmentSkel.class);
        // The detail screen fills its content after a load, so the test waits for it before
        // returning.
        waitFor(name, () -> detail.content != null);
        return detail;
    }

    private static String message(Dialog dialog) {
        // An AlertDialog shows its message in android.R.id.message.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static List<String> iconsAt(MapboxMap m, double lat, double lng) {
        List<String> icons = new ArrayList<>();
        for (Feature f : features(m, Point.class))
            if (((Point) f.geometry()).equals(Point.fromLngLat(lng, lat)))
                icons.add(f.getStringProperty("icon-image"));
        return icons;
    }

    /**
     * A fix 2 s later on Robolectric's clock: the location manager drops fixes sooner than the
     * request's interval by elapsed time (setDeviceLocation leaves it 0), the engine older ones.
     */
    private static void fix(MyLatLng at) {
        // Advances the main looper and Robolectric's clock by 2 s, so each fix is later than the
        // one before.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(at.getLatitude());
        l.setLongitude(at.getLongitude());
        l.setAccuracy(5);
        // The fix time comes from Robolectric's clock, the same clock the instrumented navigator
        // reads.
        l.setTime(ShadowSystem.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // Delivers the location to registered listeners; idle runs the work they post.
        shadowOf(app().getSystemService(LocationManager.class)).simulateLocation(l);
        idle();
    }
}
