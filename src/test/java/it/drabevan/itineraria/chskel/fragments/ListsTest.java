/*
 * Robolectric tests that open the point, accommodation, route, tour and search lists from the home
 * screen and check their rows, sort and filter buttons, item clicks, login gate and offline
 * behaviour. Each list is read through its adapter: rows() renders every row as "name | sub
 * label", names() keeps the part before the separator, and clickRow() and sortedNames() work from
 * those names. Loads run in the background, so waitFor polls until a condition on the rows holds
 * before anything is asserted. Two tests change static configuration, and the @After method puts
 * it back so later tests start from the default.
 */
package it.drabevan.itineraria.chskel.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import it.drabevan.itineraria.chskel.AppTestSupport;
import it.drabevan.itineraria.chskel.MainActivitySkel;
import it.drabevan.itineraria.chskel.R;
import it.drabevan.itineraria.chskel.data.AppConfig;
import it.drabevan.itineraria.chskel.data.CHSkelHelper;
import it.drabevan.itineraria.grlib.GRInterface;
import it.drabevan.itineraria.grlib.model.MBase;
import it.drabevan.itineraria.grlib.model.MCategory;
import it.drabevan.itineraria.grlib.model.MTour;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ListsTest extends AppTestSupport {

    @After
    public void reset() {
        // Static fields keep their values from one test to the next, so loginGate's flag and the
        // failing endpoint set by searchEmptyAndFailed must be undone here, even when those tests
        // fail part way through.
        AppConfig.CONTENT_RESTRICTED_BY_LOGIN = false;
        GRInterface.init(AppConfig.API_ENDPOINT);
    }

    /** Each row's name, and its second line (category, difficulty, length, distance). */
    private static List<String> rows(Fragment f) {
        ListView lv = list(f);
        List<String> out = new ArrayList<>();
        // The adapter is checked on every pass, so a list that has not loaded yet gives an empty
        // result instead of a NullPointerException.
        for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a new row, so rows the ListView has not
            // laid out are counted as well.
            View row = lv.getAdapter().getView(i, null, lv);
            TextView sub = row.findViewById(R.id.txtSubLabel);
            // A row with no sub label gives only its name, with no " | " after it; for example,
            // "Roccalta Castle | Monuments and castles\n" followed by the distance line.
            out.add(((TextView) row.findViewById(R.id.txtLabel)).getText() + (sub == null ? "" : " | " + sub.getText()));
        }
        return out;
    }

    /**
     * Keeps the text before the first " | ", so "Cima Verde Hut | Mountain huts" gives "Cima Verde
     * Hut"; a name that itself held " | " would be cut short.
     */
    private static List<String> names(Fragment f) {
        List<String> out = new ArrayList<>();
        for (String r : rows(f))
            out.add(r.split(" \\| ")[0]);
        return out;
    }

    private static void clickRow(Fragment f, String name) {
        List<String> names = names(f);
        int pos = names.indexOf(name);
        // If the name is missing, the failure message lists every name found, which shows what the
        // list held.
        assertTrue(name + " not in " + names, pos >= 0);
        // Fires the list's item click listener for that position without a row view.
        list(f).performItemClick(null, pos, 0);
    }

    private static String detail(MainActivitySkel main, Class<? extends Fragment> cls) {
        // Reads the item that the detail fragment received in its "base" argument, so the test can
        // see what was opened without waiting for the detail screen to load.
        return ((MBase) waitForFragment(main, cls).getArguments().getSerializable("base")).name;
    }

    private static boolean icon(Fragment f, int id, int drawable) {
        // Compares the drawable's source resource through Robolectric's shadow; this is how the
        // sort and filter buttons show their state.
        return shadowOf(((ImageView) f.getView().findViewById(id)).getDrawable()).getCreatedFromResId() == drawable;
    }

    @Test
    public void poiListFromHome() {
        // The location is set before launch, so the list can add a distance line to each row.
        setDeviceLocation(46.0, 10.99);
        MainActivitySkel main = launchApp();
        PointListFragmentSkel f = openList(main, R.string.pois_home_lbl, PointListFragmentSkel.class);
        assertEquals(main.getString(R.string.pois_home_lbl), main.getSupportActionBar().getTitle().toString());
        assertEquals(View.VISIBLE, f.getView().findViewById(R.id.btDownload).getVisibility());
        // Distances arrive after the names, so the test waits until the first row holds the
        // distance prefix, with the formatted value left empty.
        waitFor("the distances", () -> rows(f).get(0).contains(main.getString(R.string.std_distance_from, "")));
        List<String> rows = rows(f);
        assertTrue(rows.toString(), rows.contains("Roccalta Castle | Monuments and castles\n"
                + main.getString(R.string.std_distance_from, "1.1 km")));
        // With a device location, the list starts in distance order, and "Lakeside Bar" comes
        // first.
        assertEquals("Lakeside Bar", names(f).get(0));

        // The first click switches to alphabetical order, and the result is compared with a
        // case-insensitive sort of the same names; the second click goes back to distance order.
        f.getView().findViewById(R.id.btSort).performClick();
        assertTrue(icon(f, R.id.btSort, R.drawable.ic_sort_az));
        List<String> az = names(f);
        List<String> sorted = new ArrayList<>(az);
        sorted.sort(String::compareToIgnoreCase);
        assertEquals(sorted, az);
        f.getView().findViewById(R.id.btSort).performClick();
        assertTrue(icon(f, R.id.btSort, R.drawable.ic_sort_km));
        assertEquals("Lakeside Bar", names(f).get(0));

        clickRow(f, "Roccalta Castle");
        assertEquals("Roccalta Castle", detail(main, PointDetailFragmentSkel.class));
    }

    @Test
    public void accommodationListFromHome() {
        MainActivitySkel main = launchApp();
        PointListFragmentSkel f = openList(main, R.string.accs_home_lbl, PointListFragmentSkel.class);
        assertEquals(main.getString(R.string.accs_home_lbl), main.getSupportActionBar().getTitle().toString());
        List<String> rows = rows(f);
        // No location is set here, so the rows carry no distance line, and the exact string match
        // on the next assertion works.
        assertEquals(6, rows.size());
        assertTrue(rows.toString(), rows.contains("Cima Verde Hut | Mountain huts"));
        clickRow(f, "Hotel Lago Azzurro");
        assertEquals("Hotel Lago Azzurro", detail(main, PointDetailFragmentSkel.class));
    }

    @Test
    public void routeListFromHome() {
        setDeviceLocation(46.0, 10.99);
        MainActivitySkel main = launchApp();
        RouteListFragmentSkel f = openList(main, R.string.tracks_home_lbl, RouteListFragmentSkel.class);
        assertEquals(main.getString(R.string.tracks_home_lbl), main.getSupportActionBar().getTitle().toString());
        // tracks of a tour are left out
        assertEquals(Arrays.asList("Lake Bridleway", "Larch Trail", "Monte Verde Loop", "Vineyard Bridleway",
                "Vineyard MTB Loop", "Vineyard Trail"), sortedNames(f));
        waitFor("the distances", () -> rows(f).toString().contains(main.getString(R.string.track_distance_from, "135 m")));
        List<String> rows = rows(f);
        // The second row in distance order has a mode line, then lines for difficulty and length.
        assertTrue(rows.toString(), rows.get(1).startsWith("Vineyard Trail | On foot\n"
                + main.getString(R.string.lbl_diff) + " Easy\n" + main.getString(R.string.lbl_length) + " 769 m"));

        f.getView().findViewById(R.id.btMap).performClick();
        waitForFragment(main, GlobalMapFragmentSkel.class);
        main.onBackPressed();
        // Coming back from the map can give a new fragment, whose adapter is set again only after
        // a load, hence the wait.
        RouteListFragmentSkel back = waitForFragment(main, RouteListFragmentSkel.class);
        waitFor("the rows again", () -> list(back).getAdapter() != null);
        clickRow(back, "Vineyard Trail");
        assertEquals("Vineyard Trail", detail(main, RouteDetailFragmentSkel.class));
        // a fix that comes when the list's view is gone
        back.locationListener.onLocation(new Location(LocationManager.GPS_PROVIDER));
    }

    private static List<String> sortedNames(Fragment f) {
        List<String> n = new ArrayList<>(names(f));
        // A null comparator sorts by natural String order, which is case-sensitive, unlike the
        // alphabetical check above.
        n.sort(null);
        return n;
    }

    @Test
    public void tourListFromHome() {
        MainActivitySkel main = launchApp();
        TourListFragmentSkel f = openList(main, R.string.tours_home_lbl, TourListFragmentSkel.class);
        assertEquals(main.getString(R.string.tours_home_lbl), main.getSupportActionBar().getTitle().toString());
        // Tours are not in alphabetical order: mySortItems puts foot before bike before horse, as
        // sortModes shows.
        assertEquals(Arrays.asList("Lake and Castle Walk", "From the Lake to the Plateau by Bike",
                "Horseback Trek on the Plateau"), names(f));
        clickRow(f, "From the Lake to the Plateau by Bike");
        // The tour passed to the detail screen is checked by its pk rather than its name.
        assertEquals("2", ((MTour) waitForFragment(main, TourDetailFragmentSkel.class).getArguments().getSerializable("base")).pk);
    }

    @Test
    public void searchFromHome() {
        MainActivitySkel main = launchApp();
        clickHomeButton(main, R.string.search);
        SearchFragmentSkel f = waitForFragment(main, SearchFragmentSkel.class);
        search(f, "ver");
        waitFor("the results", () -> list(f).getAdapter() != null);
        List<String> r = rows(f);
        // "ver" matches five items of different types; in search results the second label is the
        // section name, not the category.
        assertEquals(r.toString(), 5, r.size());
        assertTrue(r.toString(), r.containsAll(Arrays.asList(
                "Monteverde Cross | " + main.getString(R.string.pois_lbl),
                "Cima Verde Hut | " + main.getString(R.string.accomodations_lbl),
                "Climb to Monteverde | " + main.getString(R.string.tracks_lbl),
                "Monte Verde Loop | " + main.getString(R.string.tracks_lbl))));
        f.getView().findViewById(R.id.btSort).performClick();
        // One click on sort puts the results in name order, so "Cima Verde Hut" comes before
        // "Climb to Monteverde".
        assertEquals("Cima Verde Hut", names(f).get(0));

        clickRow(f, "Monte Verde Loop");
        waitForFragment(main, RouteDetailFragmentSkel.class);
        main.onBackPressed();
        SearchFragmentSkel back = waitForFragment(main, SearchFragmentSkel.class);
        // The search screen shown after back still holds its results, so the fifth match, which
        // the list above does not name, can be clicked.
        clickRow(back, "Maso Verde Farm Stay");
        waitForFragment(main, PointDetailFragmentSkel.class);
    }

    private static void search(SearchFragmentSkel f, String q) {
        EditText ed = f.getView().findViewById(R.id.edSearch);
        ed.setText(q);
        // Fires the search action as the keyboard's search key would, which is what starts the
        // query.
        ed.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    @Test
    public void aLoadCutShortByAPauseRunsOnResume() {
        MainActivitySkel main = launchApp();
        for (int home : new int[]{R.string.pois_home_lbl, R.string.tracks_home_lbl, R.string.tours_home_lbl, R.string.localnet_home_lbl}) {
            // While held, the load that the click starts is still pending when the screen is
            // paused and resumed; after release, the list must still fill.
            PausedExecutorService held = hold();
            clickHomeButton(main, home);
            pauseAndResume();
            release(held);
            Fragment f = currentFragment(main);
            waitFor(main.getString(home), () -> list(f).getAdapter() != null && list(f).getAdapter().getCount() > 0);
            main.onBackPressed();
            // Lets the back navigation finish before the next home button is clicked.
            idle();
        }

        // a search cut short shows the earlier results again
        clickHomeButton(main, R.string.search);
        SearchFragmentSkel f = waitForFragment(main, SearchFragmentSkel.class);
        search(f, "ver");
        waitFor("the results", () -> list(f).getAdapter() != null);
        PausedExecutorService held = hold();
        // The "zzz" query is held through a pause, so it never completes; the screen must then
        // show the five earlier "ver" results with the progress bar hidden.
        search(f, "zzz");
        pauseAndResume();
        release(held);
        assertEquals(View.GONE, f.getView().findViewById(R.id.prgBar).getVisibility());
        assertEquals(View.VISIBLE, list(f).getVisibility());
        assertEquals(5, list(f).getAdapter().getCount());
    }

    @Test
    public void searchEmptyAndFailed() {
        MainActivitySkel main = launchApp();
        clickHomeButton(main, R.string.search);
        SearchFragmentSkel f = waitForFragment(main, SearchFragmentSkel.class);
        search(f, "zzz");
        waitFor("an empty result", () -> list(f).getAdapter() != null);
        // An empty result still sets an adapter, and the list stays visible with zero rows.
        assertEquals(0, list(f).getAdapter().getCount());
        assertEquals(View.VISIBLE, list(f).getVisibility());

        // From here on, every request fails, and a failed search closes the screen with the
        // generic error toast.
        GRInterface.init("http://localhost:1/");
        search(f, "ver");
        waitFor("the screen to close", () -> currentFragment(main) instanceof HomeFragmentSkel);
        assertEquals(main.getString(R.string.generic_load_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sortModes() {
        MCategory c = new MCategory(GRInterface.GRResourceType.POI, null);
        MBase far = new MBase("1", "", "bravo", c, null), none = new MBase("2", "", "Charlie", c, null),
                near = new MBase("3", "", "alfa", c, null);
        far.distance = 900.0;
        near.distance = 10.0;
        List<MBase> l = new ArrayList<>(Arrays.asList(none, far, near));
        // Distance order puts near (10) before far (900); none has no distance and goes last.
        CHSkelHelper.sortList(l, CHSkelHelper.SortMode.DISTANCE);
        assertEquals(Arrays.asList(near, far, none), l);
        // The reverse case-sensitive sort gives bravo, alfa, Charlie. A case-sensitive sort would
        // then give Charlie, alfa, bravo, so getting alfa, bravo, Charlie shows that ALPHABETICAL
        // ignores case.
        l.sort((a, b) -> b.name.compareTo(a.name));
        CHSkelHelper.sortList(l, CHSkelHelper.SortMode.ALPHABETICAL);
        assertEquals(Arrays.asList(near, far, none), l);

        // tours: foot, bike, horse, then the others, by name within a category
        List<MTour> t = new ArrayList<>();
        for (String[] s : new String[][]{{"E", "By foot"}, {"A", "Other"}, {"B", "On horseback"}, {"C", "By bike"}, {"D", "By foot"}})
            t.add(new MTour(s[0], s[0], s[0], "", s[1]));
        // Called on a new fragment that is not attached, so the sort needs no view; E and D (foot)
        // sort by name to D, E, then C (bike), B (horse), A (other), giving "DECBA".
        new TourListFragmentSkel().mySortItems(t);
        StringBuilder order = new StringBuilder();
        t.forEach(x -> order.append(x.name));
        assertEquals("DECBA", order.toString());
    }

    @Test
    public void filters() {
        MainActivitySkel main = launchApp();
        RouteListFragmentSkel r = openList(main, R.string.tracks_home_lbl, RouteListFragmentSkel.class);
        // Route lists have no horse filter button.
        assertEquals(View.GONE, r.getView().findViewById(R.id.btFiltHorse).getVisibility());
        r.getView().findViewById(R.id.btFiltFoot).performClick();
        // The selected filter shows the plain icon and the other one shows the _b variant; the
        // next click swaps them.
        assertTrue(icon(r, R.id.btFiltFoot, R.drawable.ic_f_piedi) && icon(r, R.id.btFiltBike, R.drawable.ic_f_bici_b));
        waitFor("the foot routes", () -> sortedNames(r).equals(Arrays.asList("Larch Trail", "Vineyard Trail")));
        r.getView().findViewById(R.id.btFiltBike).performClick();
        assertTrue(icon(r, R.id.btFiltFoot, R.drawable.ic_f_piedi_b) && icon(r, R.id.btFiltBike, R.drawable.ic_f_bici));
        waitFor("the bike routes", () -> sortedNames(r).equals(Arrays.asList("Monte Verde Loop", "Vineyard MTB Loop")));
        // Clicking the selected bike filter again clears it, and all six routes come back.
        r.getView().findViewById(R.id.btFiltBike).performClick();
        assertTrue(icon(r, R.id.btFiltBike, R.drawable.ic_f_bici_b));
        waitFor("all routes", () -> names(r).size() == 6);

        main.onBackPressed();
        waitForFragment(main, HomeFragmentSkel.class);
        TourListFragmentSkel t = openList(main, R.string.tours_home_lbl, TourListFragmentSkel.class);
        t.getView().findViewById(R.id.btFiltBike).performClick();
        waitFor("the bike tours", () -> names(t).equals(Arrays.asList("From the Lake to the Plateau by Bike")));
        // On tours, foot after bike replaces the filter rather than adding to it: only the walk is
        // left.
        t.getView().findViewById(R.id.btFiltFoot).performClick();
        waitFor("the foot tours", () -> names(t).equals(Arrays.asList("Lake and Castle Walk")));
    }

    @Test
    public void loginGate() {
        AppConfig.CONTENT_RESTRICTED_BY_LOGIN = true;
        MainActivitySkel main = launchApp();
        PointListFragmentSkel f = openList(main, R.string.pois_home_lbl, PointListFragmentSkel.class);
        clickRow(f, "Roccalta Castle");
        // Lets the dialog show; the list must stay on screen instead of opening the detail.
        idle();
        assertNotNull(findByText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), main.getString(R.string.content_restricted)));
        assertTrue(currentFragment(main) instanceof PointListFragmentSkel);
    }

    @Test
    public void offlineHomeButtons() {
        MainActivitySkel main = launchApp();
        // The app is launched online and then taken offline, so each home button meets the offline
        // check.
        setOnline(false);
        int[][] cases = {{R.string.pois_home_lbl, R.string.offline_data_not_available},
                {R.string.accs_home_lbl, R.string.offline_data_not_available},
                {R.string.tracks_home_lbl, R.string.offline_data_not_available},
                {R.string.tours_home_lbl, R.string.offline_data_not_available},
                {R.string.search, R.string.only_online_activity}};
        for (int[] c : cases) {
            // Cleared for each case, so the latest toast is the one this click made; search gives
            // a different message from the data screens.
            ShadowToast.reset();
            clickHomeButton(main, c[0]);
            assertEquals(main.getString(c[0]), main.getString(c[1]), ShadowToast.getTextOfLatestToast());
            assertTrue(currentFragment(main) instanceof HomeFragmentSkel);
        }
    }
}
