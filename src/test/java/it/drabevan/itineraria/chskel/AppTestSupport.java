/*
 * Shared setup and helpers for app-level Robolectric tests: a site server starts once per test
 * class, launchApp grants permissions and walks from the launcher's splash activity to the main
 * activity, and the rest drive and inspect screens. Helpers that wait do so by idling the main
 * looper, and waitFor polls a condition between idles so asynchronous loads can finish without
 * fixed delays. launchApp keeps the main activity's controller in a static field, which
 * pauseAndResume needs, so that call works only after launchApp. Location, connectivity and
 * AsyncTask execution are set through Robolectric shadows.
 */
package it.drabevan.itineraria.chskel;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.mapbox.geojson.Feature;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.Source;

import it.drabevan.android.midalib.helpers.FragmentHelpers;
import it.drabevan.itineraria.chskel.fragments.HomeFragmentSkel;
import it.drabevan.stubserver.SiteServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Runs the app as its launcher does, against the stand-in server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {

    /**
     * Granted before the splash starts, so permission checks made at startup see them granted.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA
    };

    @BeforeClass
    public static void startServer() {
        SiteServer.start(80);
    }

    /** The main activity's host, once launchApp has run. */
    public static ActivityController<MainActivitySkel> mainController;

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The launcher's activity with its permissions granted, on until the main activity shows
     * the home screen.
     */
    public static MainActivitySkel launchApp() {
        shadowOf(app()).grantPermissions(PERMISSIONS);
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Activity splash = Robolectric.buildActivity(SplashActivitySkel.class, launch).setup().get();
        Intent[] next = new Intent[1];
        waitFor("the splash to open the main activity", () -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        // Kept for pauseAndResume; setup takes the activity through create, start and resume.
        mainController = Robolectric.buildActivity(MainActivitySkel.class, next[0]).setup();
        MainActivitySkel main = mainController.get();
        waitFor("the home screen", () -> currentFragment(main) != null);
        return main;
    }

    /**
     * Idles the main looper until the condition holds, while background tasks run; fails after
     * 20 s.
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        // Polls in real time: idling runs main-looper work, the 20 ms sleep gives background
        // threads time to progress, and the condition is checked after each idle, so one already
        // true returns after a single idle.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Holds the background work of every AsyncTask started from now on, till release. */
    public static PausedExecutorService hold() {
        PausedExecutorService held = new PausedExecutorService();
        // Robolectric's paused AsyncTask shadow then queues background work on this executor
        // instead of running it.
        ShadowPausedAsyncTask.overrideExecutor(held);
        return held;
    }

    public static void release(PausedExecutorService held) {
        // The default executor is restored before the queued work runs, so tasks started by those
        // jobs run normally instead of joining the held queue.
        ShadowPausedAsyncTask.overrideExecutor(null);
        held.runAll();
    }

    /** The user leaves the app for a moment and comes back. */
    public static void pauseAndResume() {
        // Needs launchApp first; otherwise mainController is null.
        mainController.pause().resume();
        idle();
    }

    public static Fragment currentFragment(FragmentActivity act) {
        // The fragment in the placeholder FragmentHelpers uses for screens; null before one is
        // added.
        return act.getSupportFragmentManager().findFragmentById(FragmentHelpers.FRAGMENT_PLACEHOLDER);
    }

    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T waitForFragment(FragmentActivity act, Class<T> cls) {
        // Waits for a fragment of this class that also has its view, so callers can use getView at
        // once.
        waitFor(cls.getSimpleName(), () -> cls.isInstance(currentFragment(act)) && currentFragment(act).getView() != null);
        return (T) currentFragment(act);
    }

    /**
     * The first visible view under root showing this text.
     */
    public static View findByText(View root, String text) {
        // An invisible or gone view hides its whole subtree, so the search stops there.
        if (root.getVisibility() != View.VISIBLE)
            return null;
        // contentEquals compares the characters, so styled text matches too.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText()))
            return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findByText(((ViewGroup) root).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /**
     * Clicks the home button with this label (the view that holds the label and its tag).
     */
    public static void clickHomeButton(FragmentActivity act, int labelRes) {
        View button = findByText(currentFragment(act).getView(), act.getString(labelRes));
        assertNotNull("no home button " + act.getString(labelRes), button);
        // Climbs from the label to the ancestor tagged as a home button; if none carries the tag,
        // the climb ends in an exception.
        while (!(button.getTag() instanceof HomeFragmentSkel.HomeButtonStruct))
            button = (View) button.getParent();
        button.performClick();
        idle();
    }

    public static ListView list(Fragment f) {
        return f.getView().findViewById(R.id.lvContent);
    }

    /** Clicks the home button and waits for the list screen's rows. */
    public static <T extends Fragment> T openList(FragmentActivity act, int home, Class<T> cls) {
        clickHomeButton(act, home);
        T f = waitForFragment(act, cls);
        // An adapter with at least one row, so an empty list does not count as loaded.
        waitFor("the rows", () -> list(f).getAdapter() != null && list(f).getAdapter().getCount() > 0);
        return f;
    }

    public static void waitForBanner(FragmentActivity act) {
        waitFor("the banner", () -> {
            ImageView banner = act.findViewById(R.id.imgBanner);
            // A visible banner with no drawable does not count.
            return banner.getVisibility() == View.VISIBLE && banner.getDrawable() != null;
        });
    }

    /** The map of the MapView in the screen's map placeholder. */
    public static MapboxMap mapIn(View root) {
        MapboxMap[] m = new MapboxMap[1];
        ((MapView) ((ViewGroup) root.findViewById(R.id.mapPlaceholder)).getChildAt(0)).getMapAsync(ready -> m[0] = ready);
        idle();
        return m[0];
    }

    /** The map's features of this geometry, unclustered. */
    public static List<Feature> features(MapboxMap m, Class<?> geometry) {
        List<Feature> out = new ArrayList<>();
        // Every style source is cast to GeoJsonSource, so a style holding another kind of source
        // fails here.
        for (Source s : m.getStyle().getSources())
            for (Feature f : ((GeoJsonSource) s).getRenderedFeatures(m.getProjection(), 99, 1))
                if (geometry.isInstance(f.geometry()))
                    out.add(f);
        return out;
    }

    public static void setOnline(boolean on) {
        // A Wi-Fi network reported connected or disconnected according to on.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                on ? DetailedState.CONNECTED : DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, on));
    }

    /**
     * The device's location, for the location engine (Android's location manager).
     */
    public static void setDeviceLocation(double lat, double lng) {
        LocationManager lm = (LocationManager) app().getSystemService(Application.LOCATION_SERVICE);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        // Stamped with the current time and a 5 m accuracy, as a real GPS fix would be.
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        // The shadow delivers the fix to registered listeners and makes it the provider's last
        // known location.
        shadowOf(lm).simulateLocation(l);
    }
}
