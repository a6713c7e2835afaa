/*
 * Robolectric tests for local networks and the user account, driven from the home screen of
 * MainActivitySkel against SiteServer. The private helpers type into and click views of whichever
 * fragment is current, idling after each click so posted work runs. Tests share the static login
 * state in GRUser, the stored profile in App.shPrefs and the SiteServer on port 80; the test that
 * stops the server starts it again in a finally block so later tests still reach it. Slow answers
 * are held with hold() and let go with release() to test screens left before the answer arrives.
 */
package it.drabevan.itineraria.chskel.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import it.drabevan.android.midalib.helpers.FragmentHelpers;
import it.drabevan.itineraria.chskel.AppTestSupport;
import it.drabevan.itineraria.chskel.MainActivitySkel;
import it.drabevan.itineraria.chskel.R;
import it.drabevan.itineraria.chskel.data.App;
import it.drabevan.itineraria.chskel.fragments.extras.WebBrowserFragmentSkel;
import it.drabevan.itineraria.chskel.fragments.localnet.LocalNetDetailFragmentSkel;
import it.drabevan.itineraria.chskel.fragments.localnet.LocalNetListFragmentSkel;
import it.drabevan.itineraria.chskel.fragments.user.UserLoginFragmentSkel;
import it.drabevan.itineraria.chskel.fragments.user.UserProfileFragmentSkel;
import it.drabevan.itineraria.chskel.fragments.user.UserRegistrationFragmentSkel;
import it.drabevan.itineraria.grlib.GRInterface;
import it.drabevan.itineraria.grlib.GRUser;
import it.drabevan.itineraria.grlib.model.MyUser;
import it.drabevan.itineraria.grlib.model.MTrack;
import it.drabevan.stubserver.SiteServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Local networks and the user account, from the home's LOCALNETS and ACCOUNT buttons.
 */
public class AccountTest extends AppTestSupport {

    @Test
    public void localNetworkOpensItsScopedRoutes() {
        MainActivitySkel main = launchApp();
        clickHomeButton(main, R.string.localnet_home_lbl);
        LocalNetListFragmentSkel list = waitForFragment(main, LocalNetListFragmentSkel.class);
        ListView lv = list.getView().findViewById(R.id.lvContent);
        // The adapter is set only once the network list has loaded, so waiting for it keeps the
        // count from being read on an empty list.
        waitFor("the comprensori", () -> lv.getAdapter() != null);
        assertEquals(2, lv.getAdapter().getCount());
        View row = lv.getAdapter().getView(0, null, lv);
        assertEquals("Valdelago", ((TextView) row.findViewById(R.id.txtLabel)).getText().toString());

        // The latest dialog is noted before the click so the one read after the detail loads can
        // be told apart: it must be a new progress dialog, already dismissed.
        Dialog before = ShadowDialog.getLatestDialog();
        lv.performItemClick(row, 0, 0);
        LocalNetDetailFragmentSkel detail = waitForFragment(main, LocalNetDetailFragmentSkel.class);
        assertEquals("Valdelago", ((TextView) detail.getView().findViewById(R.id.txtTitle)).getText().toString());
        ViewGroup col = detail.getView().findViewById(R.id.homeColumn);
        waitFor("the comprensorio's buttons", () -> col.getChildCount() > 0);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress != before && !progress.isShowing());
        // The network detail has its own column of buttons, a subset of the home's sections.
        for (int label : new int[]{R.string.map_lbl, R.string.tours_home_lbl, R.string.tracks_home_lbl,
                R.string.accs_home_lbl, R.string.pois_home_lbl, R.string.credits})
            assertNotNull(main.getString(label), findByText(col, main.getString(label)));

        // While the network detail is shown, the tracks button is the network's own, so the route
        // list is limited to that area: one known route is present, another absent.
        clickHomeButton(main, R.string.tracks_home_lbl);
        RouteListFragmentSkel routes = waitForFragment(main, RouteListFragmentSkel.class);
        ListView rlv = routes.getView().findViewById(R.id.lvContent);
        waitFor("the routes", () -> rlv.getAdapter() != null);
        StringBuilder names = new StringBuilder();
        // Each name gets a trailing "|" so the indexOf checks below match a whole name ending, not
        // a longer name that merely contains it.
        for (int i = 0; i < rlv.getAdapter().getCount(); i++)
            names.append(((MTrack) rlv.getAdapter().getItem(i)).name).append('|');
        assertTrue(names.toString(), names.indexOf("Vineyard Trail|") >= 0);
        assertFalse(names.toString(), names.indexOf("Larch Trail|") >= 0);
    }

    @Test
    public void anAnswerForAScreenLeftMeanwhileIsDropped() {
        MainActivitySkel main = launchApp();
        ListView nets = list(openList(main, R.string.localnet_home_lbl, LocalNetListFragmentSkel.class));
        // The detail's answer is held while back is pressed; after release it arrives for a screen
        // already left and must not replace the list that is current.
        PausedExecutorService held = hold();
        nets.performItemClick(null, 0, 0);
        idle();
        main.onBackPressed();
        release(held);
        idle();
        assertTrue(currentFragment(main) instanceof LocalNetListFragmentSkel);

        // login and registration answered after the screen was rotated away
        main.onBackPressed();
        idle();
        clickHomeButton(main, R.string.account_home_lbl);
        waitForFragment(main, UserLoginFragmentSkel.class);
        type(main, R.id.edUsername, "mario.rossi");
        type(main, R.id.edPassword, "montagna2024");
        held = hold();
        click(main, R.id.btLogin);
        // recreate() replaces the activity, so main is reassigned to the new instance; the held
        // login must still complete after release.
        main = mainController.recreate().get();
        release(held);
        idle();
        assertTrue(GRUser.isLoggedIn());
        // Logging out makes the registration below start logged out, so its own login can be
        // asserted.
        GRUser.logout();

        main.onBackPressed();
        idle();
        openRegistration(main);
        // System.nanoTime makes the username new on every run, so the server does not refuse a
        // name registered earlier.
        fillRegistration(main, "anna" + System.nanoTime(), "lago2025", "lago2025", "anna@example.org", true);
        held = hold();
        click(main, R.id.btRegistration);
        // The recreated activity is not kept here since nothing else is done on it.
        mainController.recreate();
        release(held);
        idle();
        assertTrue(GRUser.isLoggedIn());
    }

    @Test
    public void loginOpensTheProfile() {
        MainActivitySkel main = launchApp();
        // login only submits the form; assertProfile waits for the answer and the profile screen.
        login(main, "mario.rossi", "montagna2024");
        assertProfile(main, "mario.rossi", "mario.rossi@example.org", "Mario", "Rossi");
    }

    @Test
    public void registrationRegistersOnTheServerAndOpensTheProfile() {
        MainActivitySkel main = launchApp();
        // A username unique per run, as the server keeps accounts from earlier registrations.
        String user = "anna" + System.nanoTime();
        openRegistration(main);
        fillRegistration(main, user, "lago2025", "lago2025", "anna@example.org", true);
        click(main, R.id.btRegistration);
        assertProfile(main, user, "anna@example.org", "Anna", "Bianchi");
        // Asks the server directly, so the test proves the account was stored with these details,
        // not only that the profile screen shows them.
        MyUser stored = GRInterface.rpcCheckUser(user, "lago2025");
        assertTrue(stored.isValid());
        assertEquals("anna@example.org", stored.getEmail());
        assertEquals("Anna", stored.getFirstName());
        assertEquals("Bianchi", stored.getLastName());
    }

    @Test
    public void profileShowsTheLoggedInUserAndLogoutReturnsToLogin() {
        MainActivitySkel main = launchApp();
        // A null result from GRUser.login is taken as success, so the account button opens the
        // profile straight away.
        assertNull(GRUser.login("mario.rossi", "montagna2024"));
        clickHomeButton(main, R.string.account_home_lbl);
        assertProfile(main, "mario.rossi", "mario.rossi@example.org", "Mario", "Rossi");

        click(main, R.id.btLogout);
        waitForFragment(main, HomeFragmentSkel.class);
        assertFalse(GRUser.isLoggedIn());
        // Exactly one view in the placeholder: logout must replace the profile with the home, not
        // stack one over the other.
        assertEquals(1, shownInPlaceholder(main));
        clickHomeButton(main, R.string.account_home_lbl);
        waitForFragment(main, UserLoginFragmentSkel.class);
    }

    @Test
    public void backAndLogoutLeaveOneScreen() {
        MainActivitySkel main = launchApp();
        openRegistration(main);
        main.onBackPressed();
        waitForFragment(main, HomeFragmentSkel.class);
        // Back from registration must also leave a single screen in the placeholder.
        assertEquals(1, shownInPlaceholder(main));

        login(main, "mario.rossi", "montagna2024");
        waitForFragment(main, UserProfileFragmentSkel.class);
        click(main, R.id.btLogout);
        waitForFragment(main, HomeFragmentSkel.class);
        assertEquals(1, shownInPlaceholder(main));
    }

    @Test
    public void registrationChecksInOrder() {
        MainActivitySkel main = launchApp();
        openRegistration(main);
        // Each fill fixes one more thing, so the next check in order fails: an unchecked privacy
        // box is reported before empty fields, empty fields before mismatched passwords, and only
        // then does the server see the data.
        fillRegistration(main, "", "a", "b", "", false);
        assertToastAfterRegistration(main, R.string.privacy_must_check);
        fillRegistration(main, "", "a", "b", "", true);
        assertToastAfterRegistration(main, R.string.registration_data_incomplete);
        fillRegistration(main, "luca", "a", "b", "luca@example.org", true);
        assertToastAfterRegistration(main, R.string.password_repeat_error);
        // This existing username passes every local check, so the refusal comes from the server's
        // answer, which is why the test waits for the toast here.
        fillRegistration(main, "mario.rossi", "a", "a", "luca@example.org", true);
        click(main, R.id.btRegistration);
        waitFor("the refusal", () -> main.getString(R.string.user_not_registered).equals(ShadowToast.getTextOfLatestToast()));
        // A refused registration keeps the user on the registration screen.
        assertTrue(currentFragment(main) instanceof UserRegistrationFragmentSkel);

        click(main, R.id.txtPrivacy);
        WebBrowserFragmentSkel privacy = waitForFragment(main, WebBrowserFragmentSkel.class);
        // The privacy link opens the in-app browser, with the address passed in the "url"
        // argument.
        assertEquals("http://localhost/en/privacy/", privacy.getArguments().getString("url"));
    }

    @Test
    public void wrongPasswordAndNetworkFailure() {
        MainActivitySkel main = launchApp();
        // A wrong password reaches the server and is answered with the not-found message, leaving
        // the user on the login screen.
        login(main, "mario.rossi", "pianura");
        waitFor("user not found", () -> main.getString(R.string.user_not_found).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(GRUser.isLoggedIn());
        assertTrue(currentFragment(main) instanceof UserLoginFragmentSkel);

        // Stopping the server turns the same login into a network failure with the generic error;
        // the finally block restarts it on port 80 so later tests keep working.
        SiteServer.stop();
        try {
            type(main, R.id.edPassword, "montagna2024");
            click(main, R.id.btLogin);
            waitFor("the generic error", () -> main.getString(R.string.generic_load_error).equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(GRUser.isLoggedIn());
        } finally {
            assertTrue(SiteServer.start(80));
        }
    }

    @Test
    public void storedLoginIsRecheckedHourly() throws Exception {
        // A successful login stores the profile in App.shPrefs for initProfile to read back.
        assertNull(GRUser.login("mario.rossi", "montagna2024"));
        List<Runnable> checks = new ArrayList<>();
        // Every AsyncTask is added to checks instead of run, so the test can count the server
        // checks and run each one itself.
        ShadowPausedAsyncTask.overrideExecutor(checks::add);
        // a restart with the stored login last checked over an hour ago: the server keeps it
        hourPassed();
        GRUser.initProfile(App.shPrefs);
        assertEquals("mario.rossi", GRUser.getUserProfile().getUsername());
        runCheck(checks);
        assertTrue(GRUser.isLoggedIn());

        // the server now refuses the stored login: not asked again within the hour
        App.shPrefs.edit().putString("georouter_user",
                new MyUser("1", "mario.rossi", "changed", "Mario", "Rossi", "m@example.org").toJsonPref()).commit();
        // initProfile reloads the profile from the changed prefs; the refresh then queues nothing,
        // as the previous check is less than an hour old.
        GRUser.initProfile(App.shPrefs);
        GRUser.refreshLocalProfile();
        assertTrue(checks.isEmpty());
        hourPassed();
        GRUser.refreshLocalProfile();
        runCheck(checks);
        // Once the server refuses the stored login, the user is logged out and the stored profile
        // is removed from the prefs.
        assertFalse(GRUser.isLoggedIn());
        assertFalse(App.shPrefs.contains("georouter_user"));
    }

    /**
     * Exactly one queued check is expected; removing it leaves the list empty for the next isEmpty
     * assertion, and idle delivers its result to the main thread.
     */
    private static void runCheck(List<Runnable> checks) {
        assertEquals(1, checks.size());
        checks.remove(0).run();
        idle();
    }

    /**
     * Sets the private static userCheckTs to 3600001 ms ago, one millisecond past an hour, so the
     * hourly check is due.
     */
    private static void hourPassed() throws Exception {
        Field f = GRUser.class.getDeclaredField("userCheckTs");
        f.setAccessible(true);
        f.setLong(null, System.currentTimeMillis() - 3600001);
    }

    /**
     * The profile content becomes visible only after the user data has loaded, so the fields are
     * read after that wait.
     */
    private static void assertProfile(MainActivitySkel main, String user, String mail, String first, String last) {
        UserProfileFragmentSkel profile = waitForFragment(main, UserProfileFragmentSkel.class);
        waitFor("the profile", () -> profile.getView().findViewById(R.id.scrContent).getVisibility() == View.VISIBLE);
        assertEquals(user, text(main, R.id.edUsername));
        assertEquals(mail, text(main, R.id.edEmail));
        assertEquals(first, text(main, R.id.edFirstName));
        assertEquals(last, text(main, R.id.edLastName));
        assertEquals(1, shownInPlaceholder(main));
    }

    private static void openRegistration(MainActivitySkel main) {
        clickHomeButton(main, R.string.account_home_lbl);
        waitForFragment(main, UserLoginFragmentSkel.class);
        click(main, R.id.btRegistration);
        waitForFragment(main, UserRegistrationFragmentSkel.class);
    }

    /**
     * First and last names are filled only when a mail is given, so the incomplete-data case
     * leaves every field but the passwords empty.
     */
    private static void fillRegistration(MainActivitySkel main, String user, String pw, String pwAgain, String mail, boolean privacy) {
        type(main, R.id.edUsername, user);
        type(main, R.id.edPassword, pw);
        type(main, R.id.edPasswordC, pwAgain);
        type(main, R.id.edEmail, mail);
        type(main, R.id.edFirstName, mail.isEmpty() ? "" : "Anna");
        type(main, R.id.edLastName, mail.isEmpty() ? "" : "Bianchi");
        ((CheckBox) currentFragment(main).getView().findViewById(R.id.chkPrivacy)).setChecked(privacy);
    }

    /**
     * Checked without waiting: these refusals come from local checks and show their toast during
     * the click.
     */
    private static void assertToastAfterRegistration(MainActivitySkel main, int message) {
        click(main, R.id.btRegistration);
        assertEquals(main.getString(message), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Idling after each click lets work posted by the click handler run before the next step.
     */
    private static void click(MainActivitySkel main, int id) {
        currentFragment(main).getView().findViewById(id).performClick();
        idle();
    }

    private static String text(MainActivitySkel main, int id) {
        return ((TextView) currentFragment(main).getView().findViewById(id)).getText().toString();
    }

    /**
     * No idle is needed, since setting text starts no work the tests wait on.
     */
    private static void type(MainActivitySkel main, int id, String text) {
        ((TextView) currentFragment(main).getView().findViewById(id)).setText(text);
    }

    private static void login(MainActivitySkel main, String user, String password) {
        clickHomeButton(main, R.string.account_home_lbl);
        waitForFragment(main, UserLoginFragmentSkel.class);
        type(main, R.id.edUsername, user);
        type(main, R.id.edPassword, password);
        click(main, R.id.btLogin);
    }

    /**
     * Counts the views inside the fragment placeholder; one means a single screen is shown.
     */
    private static int shownInPlaceholder(MainActivitySkel main) {
        return ((ViewGroup) main.findViewById(FragmentHelpers.FRAGMENT_PLACEHOLDER)).getChildCount();
    }
}
