package it.drabevan.itineraria.chskel.data;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import it.drabevan.android.midalib.helpers.FragmentHelpers;
import it.drabevan.android.midalib.helpers.HardwareHelper;
import it.drabevan.android.midalib.helpers.LocationEngineHelpers;
import it.drabevan.itineraria.chskel.NavigatorActivitySkel;
import it.drabevan.itineraria.chskel.R;
import it.drabevan.itineraria.grlib.model.MBase;
import it.drabevan.itineraria.grlib.model.MTrack;

import java.util.Collections;
import java.util.List;

/**
 * Rules the screens share.
 */
public class CHSkelHelper {

    public enum SortMode {DISTANCE, ALPHABETICAL}

    /**
     * In place. By distance, items without one go last; alphabetically, case is ignored.
     */
    public static void sortList(List<? extends MBase> items, SortMode mode) {
        if (mode == SortMode.DISTANCE)
            Collections.sort(items, (a, b) -> a.distance == null
                    ? (b.distance == null ? 0 : 1)
                    : (b.distance == null ? -1 : Double.compare(a.distance, b.distance)));
        else
            Collections.sort(items, (a, b) -> a.name.compareToIgnoreCase(b.name));
    }

    /**
     * Tells that the content needs a login, and offers one that comes back here.
     */
    public static void displayContentRestricted(Activity act) {
        new AlertDialog.Builder(act)
                .setMessage(R.string.content_restricted)
                .setPositiveButton(R.string.account_home_lbl, (dialog, which) ->
                        FragmentHelpers.changeFragmentWithBack(((FragmentActivity) act).getSupportFragmentManager(),
                                App.navigation.forgeUserLoginFragment(true)))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Galleries are 16:9 on the screen's width.
     */
    public static int getImageHeight(Activity act) {
        return HardwareHelper.getDisplayWidth(act) * 9 / 16;
    }

    /**
     * Metres: 500 m for each step of the seek bar, from 500 m at 0.
     */
    public static double getNeighboorRadius(int progress) {
        return (progress + 1) * 500;
    }

    public static boolean isBookingLink(String url) {
        return url != null && url.toLowerCase().contains("booking");
    }

    public static boolean isFirstOpening(String key) {
        return !App.shPrefs.getBoolean("first_opening_" + key, false);
    }

    public static void setFirstOpeningDone(String key) {
        App.shPrefs.edit().putBoolean("first_opening_" + key, true).apply();
    }

    /**
     * An e-mail about the track, with the user's position when known. False when no mail app can
     * take it.
     */
    public static boolean openIssueIntent(Activity act, MTrack track, Location location) {
        String body = track.name + " (" + track.pk + ")";
        if (location != null)
            body += "\n" + location.getLatitude() + ", " + location.getLongitude();
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + AppConfig.ISSUE_REPORT_EMAIL))
                .putExtra(Intent.EXTRA_SUBJECT, AppConfig.APP_NAME + ": " + track.name)
                .putExtra(Intent.EXTRA_TEXT, body);
        try {
            act.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * Records "user on track" when the location lies within the navigator's threshold of the track.
     */
    public static LocationEngineHelpers.LocationHelperCallback forgeUserOnTrackCallback(MTrack track) {
        return location -> {
            if (location != null && track.lines != null && NavigatorActivitySkel.findOnTrack(track.lines, location) != null)
                AnalyticsHelper.recUserOnTrack(track.pk, track.slug);
        };
    }
}
