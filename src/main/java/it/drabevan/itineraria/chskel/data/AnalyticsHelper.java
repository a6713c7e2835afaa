/*
 * Sends app usage events to Firebase Analytics. The client is created only when reporting is
 * enabled in the config; while it is null, every record method does nothing. List screens are
 * logged as VIEW_ITEM_LIST with a category, detail screens as VIEW_ITEM with category, id and
 * name, shares as SHARE with a content type, and searches as VIEW_SEARCH_RESULTS. Presence on a
 * track is logged at most once per calendar day for each track id, using a timestamp kept in the
 * app's shared preferences.
 */
package it.drabevan.itineraria.chskel.data;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.apache.commons.lang.time.DateUtils;

public class AnalyticsHelper {

    /**
     * Stays null until initAnalytics runs with reporting enabled; every method below tests it
     * first.
     */
    private static FirebaseAnalytics mFirebase;

    /**
     * Called from App.onCreate after shared preferences are set, so the preference reads below
     * find them ready whenever the client exists.
     */
    static void initAnalytics(Context ctx) {

        if (AppConfig.ANALYTICS_REPORT)
            mFirebase = FirebaseAnalytics.getInstance(ctx);
    }

    /**
     * List-screen events all share one event type and differ only in the category string.
     */
    public static void recGlobalMapOpen() {

        if (mFirebase != null) {

            Bundle b = new Bundle();
            b.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "global_map");
            mFirebase.logEvent(FirebaseAnalytics.Event.VIEW_ITEM_LIST, b);
        }
    }

    public static void recAROpen() {

        if (mFirebase != null) {

            Bundle b = new Bundle();
            b.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "augmented_reality");
            mFirebase.logEvent(FirebaseAnalytics.Event.VIEW_ITEM_LIST, b);
        }
    }

    public static void recToursList() {

        if (mFirebase != null) {

            Bundle b = new Bundle();
            b.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "tours");
            mFirebase.logEvent(FirebaseAnalytics.Event.VIEW_ITEM_LIST, b);
        }
    }

    public static void recRoutesList() {

        if (mFirebase != null) {

            Bundle b = new Bundle();
            b.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "tracks");
            mFirebase.logEvent(FirebaseAnalytics.Event.VIEW_ITEM_LIST, b);
        }
    }

    public static void recPOIList() {

        if (mFirebase != null) {

            Bundle b = new Bundle();
            b.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "pois");
            mFirebase.logEvent(FirebaseAnalytics.Event.VIEW_ITEM_LIST, b);
        }
    }

    public static void recSAList() {

        if (mFirebase != null) {

            Bundle b = new Bundle();
            b.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "accomodations");
            mFirebase.logEvent(FirebaseAnalytics.Event.VIEW_ITEM_LIST, b);
        }
    }

    public static void recLocalNetList() {

        if (mFirebase != null) {

            Bundle b = new Bundle();
            b.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "local_nets");
            mFirebase.logEvent(FirebaseAnalytics.Event.VIEW_ITEM_LIST, b);
        }
    }

    /**
     * Detail-screen events add the item's id and name to the category, so reports can group views
     * by item.
     */
    public static void recTourDetail(String id, String name) {

        if (mFirebase != null) {

            Bundle b = new Bundle();
            b.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "tour");
            b.putString(FirebaseAnalytics.Param.ITEM_ID, id);
            b.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
            mFirebase.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, b);
        }
    }

    public static void recRouteDetail(String id, String name) {

        if (mFirebase != null) {

            Bundle b = new Bundle();
            b.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "track");
            b.putString(FirebaseAnalytics.Param.ITEM_ID, id);
            b.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
            mFirebase.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, b);
        }
    }

    public static void recPageDetail(String id, String name) {

        if (mFirebase != null) {

            Bundle b = new Bundle();
            b.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "link");
            b.putString(FirebaseAnalytics.Param.ITEM_ID, id);
            b.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
            mFirebase.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, b);
        }
    }

    public static void recRouteMap(String id, String name) {

        if (mFirebase != null) {

            Bundle b = new Bundle();
            b.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "track_map");
            b.putString(FirebaseAnalytics.Param.ITEM_ID, id);
            b.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
            mFirebase.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, b);
        }
    }

    public static void recRouteNavi(String id, String name) {

        if (mFirebase != null) {

            Bundle b = new Bundle();
            b.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "track_navigator");
            b.putString(FirebaseAnalytics.Param.ITEM_ID, id);
            b.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
            mFirebase.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, b);
        }
    }

    public static void recPOIDetail(String id, String name) {

        if (mFirebase != null) {

            Bundle b = new Bundle();
            b.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "poi");
            b.putString(FirebaseAnalytics.Param.ITEM_ID, id);
            b.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
            mFirebase.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, b);
        }
    }

    public static void recSADetail(String id, String name) {

        if (mFirebase != null) {

            Bundle b = new Bundle();
            b.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "accomodation");
            b.putString(FirebaseAnalytics.Param.ITEM_ID, id);
            b.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
            mFirebase.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, b);
        }
    }

    public static void recLocalNetDetail(String id, String name) {

        if (mFirebase != null) {

            Bundle b = new Bundle();
            b.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "local_net");
            b.putString(FirebaseAnalytics.Param.ITEM_ID, id);
            b.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
            mFirebase.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, b);
        }
    }

    /**
     * The feedback event is logged as a share, with the content type naming the feedback kind.
     */
    public static void recFeedbackRouteSend(String id, String name) {

        if (mFirebase != null) {

            Bundle b = new Bundle();
            b.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "mail_feedback_route");
            b.putString(FirebaseAnalytics.Param.ITEM_ID, id);
            b.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
            mFirebase.logEvent(FirebaseAnalytics.Event.SHARE, b);
        }
    }

    /**
     * Share events carry the kind of shared content as the content type, not as a category.
     */
    public static void recSharePOI(String id, String name) {

        if (mFirebase != null) {

            Bundle b = new Bundle();
            b.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "poi");
            b.putString(FirebaseAnalytics.Param.ITEM_ID, id);
            b.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
            mFirebase.logEvent(FirebaseAnalytics.Event.SHARE, b);
        }
    }

    public static void recShareSA(String id, String name) {

        if (mFirebase != null) {

            Bundle b = new Bundle();
            b.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "accomodation");
            b.putString(FirebaseAnalytics.Param.ITEM_ID, id);
            b.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
            mFirebase.logEvent(FirebaseAnalytics.Event.SHARE, b);
        }
    }

    public static void recShareTour(String id, String name) {

        if (mFirebase != null) {

            Bundle b = new Bundle();
            b.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "tour");
            b.putString(FirebaseAnalytics.Param.ITEM_ID, id);
            b.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
            mFirebase.logEvent(FirebaseAnalytics.Event.SHARE, b);
        }
    }

    public static void recShareTrack(String id, String name) {

        if (mFirebase != null) {

            Bundle b = new Bundle();
            b.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "track");
            b.putString(FirebaseAnalytics.Param.ITEM_ID, id);
            b.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
            mFirebase.logEvent(FirebaseAnalytics.Event.SHARE, b);
        }
    }

    /**
     * Returns false whenever analytics is off, so nothing is read or stored in that case.
     */
    public static boolean needUserOnTrack(String id) {

        if (mFirebase != null) {

            // One key per track id; a stored 0 means no event has been recorded yet for that
            // track.
            long last = App.shPrefs.getLong("stat_user_on_track_" + id, 0);

            if (last == 0)
                return true;
            else {
                Calendar gcal1 = new GregorianCalendar();
                Calendar gcal2 = new GregorianCalendar();

                gcal1.setTimeInMillis(last);

                // Compares calendar days, not 24-hour spans: a record at 23:00 followed by a check
                // at 00:10 the next day returns true.
                return !DateUtils.isSameDay(gcal1, gcal2);
            }
        } else
            return false;
    }

    /**
     * Logs first and then stores the current time, so later calls on the same day are suppressed.
     */
    public static void recUserOnTrack(String id, String name) {

        if (mFirebase != null && needUserOnTrack(id)) {

            doRecShareUserOnTrack(id, name);
            // The write is asynchronous, so the timestamp may reach storage after this method
            // returns.
            App.shPrefs.edit().putLong("stat_user_on_track_" + id, System.currentTimeMillis()).apply();
        }
    }

    private static void doRecShareUserOnTrack(String id, String name) {

        if (mFirebase != null) {

            Bundle b = new Bundle();
            b.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "track");
            b.putString(FirebaseAnalytics.Param.ITEM_ID, id);
            b.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
            // Logged as SELECT_CONTENT, which keeps it apart from the share events that use the
            // same content type.
            mFirebase.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, b);
        }
    }

    /**
     * The raw search text is sent as the search term.
     */
    public static void recSearch(String txt) {

        if (mFirebase != null) {

            Bundle b = new Bundle();
            b.putString(FirebaseAnalytics.Param.SEARCH_TERM, txt);
            mFirebase.logEvent(FirebaseAnalytics.Event.VIEW_SEARCH_RESULTS, b);
        }
    }
}
