/*
 * Robolectric tests for how the app starts: the launcher path to the home screen with its banner
 * and section buttons, the splash screen's permission explanation and request for denied and
 * granted answers, and how the device locale picks the site language. The tests share the JVM
 * default Locale and the static language held by GRInterface. One test changes the default Locale,
 * so the @After method puts back the value captured when the test instance was built.
 */
package it.drabevan.itineraria.chskel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import it.drabevan.itineraria.chskel.data.App;
import it.drabevan.itineraria.chskel.data.AppConfig;
import it.drabevan.itineraria.grlib.GRInterface;
import it.drabevan.itineraria.grlib.model.MCategory;

import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends AppTestSupport {

    /**
     * Captured when JUnit builds the instance for each test, before the test body can change the
     * default, so restoreLocale always has the locale the run started with; without it a German
     * default would leak into later tests and change the language they expect.
     */
    private final Locale deviceLocale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(deviceLocale);
    }

    @Test
    public void launcherOpensTheHomeWithTheSiteBannerAndEverySection() {
        MainActivitySkel main = launchApp();

        waitForBanner(main);
        // The banner link is built in the site language, so the language is checked before the
        // click; the "en" segment of the expected link comes from it.
        assertEquals("en", GRInterface.getLanguage());
        main.findViewById(R.id.imgBanner).performClick();
        // The banner click starts another activity; its data is read from the shadow's queue of
        // started intents rather than from any screen.
        assertEquals("http://localhost/en/resource/tour/giro-del-lago-e-del-castello",
                shadowOf(main).getNextStartedActivity().getData().toString());
        View home = currentFragment(main).getView();
        // Each section is found by its localised label text in the home fragment's view; passing
        // the label as the assert message names the button that is missing.
        for (int label : new int[]{R.string.map_home_lbl, R.string.tracks_home_lbl, R.string.tours_home_lbl,
                R.string.localnet_home_lbl, R.string.pois_home_lbl, R.string.accs_home_lbl, R.string.search,
                R.string.account_home_lbl, R.string.credits, R.string.credits_home_lbl})
            assertNotNull(main.getString(label), findByText(home, main.getString(label)));
    }

    @Test
    public void aDeniedPermissionClosesTheSplashAfterTheExplanation() {
        // setup() runs create, start and resume, so the explanation dialog is already showing when
        // the latest dialog is read.
        Activity splash = Robolectric.buildActivity(SplashActivitySkel.class).setup().get();

        AlertDialog explanation = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(explanation.isShowing());
        explanation.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // The neutral button leads to the permission request; idling lets it run before the
        // requested permissions are read back.
        idle();
        String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        // Three permissions are asked, so each results array passed below needs three entries in
        // the same order.
        assertEquals(3, asked.length);

        // Denying only the second of the three is enough for the splash to show the permission
        // message and finish.
        splash.onRequestPermissionsResult(shadowOf(splash).getLastRequestedPermission().requestCode, asked,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertEquals(splash.getString(R.string.permission_premessage), ShadowToast.getTextOfLatestToast());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void grantedPermissionsOpenTheMainActivityOnce() throws Exception {
        ActivityController<SplashActivitySkel> c = Robolectric.buildActivity(SplashActivitySkel.class).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        String[] asked = shadowOf(c.get()).getLastRequestedPermission().requestedPermissions;
        // the system dialog pauses the splash; its answer comes before onResume
        c.pause();
        // The grant is set on the application as well as in the results array, so a permission
        // check made on resume agrees with the answer delivered to the callback.
        shadowOf(app()).grantPermissions(asked);
        c.get().onRequestPermissionsResult(shadowOf(c.get()).getLastRequestedPermission().requestCode, asked,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Resuming after the answer is the case under test: both the result callback and onResume
        // could open the main activity, and only one start may happen.
        c.resume();
        // A real sleep of three splash delays lets any start posted with that delay become due;
        // idle then runs it.
        Thread.sleep(3 * AppConfig.SPLASH_DELAY);
        idle();
        int mains = 0;
        // Drains every started intent, counting only those whose component is MainActivitySkel;
        // intents without a component are skipped.
        for (Intent i; (i = shadowOf(c.get()).getNextStartedActivity()) != null; )
            if (i.getComponent() != null && i.getComponent().getClassName().equals(MainActivitySkel.class.getName()))
                mains++;
        assertEquals(1, mains);
    }

    @Test
    public void theDeviceLanguagePicksTheSiteLanguageWhenSupported() {
        App app = (App) app();
        Locale.setDefault(Locale.ENGLISH);
        // initLocale reads the default Locale and sets GRInterface's language from it.
        app.initLocale();
        assertEquals("en", GRInterface.getLanguage());
        List<MCategory> en = GRInterface.getCategoryList(app, GRInterface.GRResourceType.POI, false, null);

        Locale.setDefault(Locale.GERMAN);
        app.initLocale();
        // German is not offered by the site, so the expected fallback is Italian.
        assertEquals("it", GRInterface.getLanguage());
        List<MCategory> it = GRInterface.getCategoryList(app, GRInterface.GRResourceType.POI, false, null);

        // Index 1 is the same POI category in both lists, so its name shows which language the
        // server answered in.
        assertEquals("Museums", en.get(1).name);
        assertEquals("Musei", it.get(1).name);
    }
}
