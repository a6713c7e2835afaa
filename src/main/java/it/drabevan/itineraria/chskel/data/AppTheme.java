/*
 * Holds the shared look as static fields that can be reassigned: colour and drawable resource ids
 * and typefaces, which start at the app's resources and the system fonts. tourIcon maps a tour
 * category string to its icon by comparing it with GRConfig's filter constants, falling back to a
 * generic icon.
 */
package it.drabevan.itineraria.chskel.data;

import android.graphics.Typeface;

import it.drabevan.itineraria.chskel.R;
import it.drabevan.itineraria.grlib.GRConfig;

/**
 * Colours, fonts and icons the screens share.
 */
public class AppTheme {

    public static int COLOR_ACCENT_R = R.color.accent;
    public static int COLOR_ALERT_BG_R = R.color.alert_bg;
    public static int COLOR_TRACK_R = R.color.track;

    /**
     * These are the system typefaces until they are reassigned, so screens that use them show the
     * platform fonts by default.
     */
    public static Typeface fontBold = Typeface.DEFAULT_BOLD;
    public static Typeface fontStd = Typeface.DEFAULT;

    public static int DRW_DEL_RES = R.drawable.ic_delete_res;
    public static int DRW_DWN_RES = R.drawable.ic_download_res;
    public static int DRW_DEL_TRACK = R.drawable.ic_delete_track;
    public static int DRW_DWN_TRACK = R.drawable.ic_download_track;

    public static int ic_distance = R.drawable.ic_distance;
    public static int ic_start_info = R.drawable.ic_start_info;
    public static int ic_end_info = R.drawable.ic_end_info;
    public static int ic_length = R.drawable.ic_length;
    public static int ic_diff_walk = R.drawable.ic_diff_walk;
    public static int ic_diff_cycle = R.drawable.ic_diff_cycle;
    public static int ic_climb_up = R.drawable.ic_climb_up;
    public static int ic_climb_down = R.drawable.ic_climb_down;
    public static int ic_max_height = R.drawable.ic_max_height;
    public static int ic_cycle_percent = R.drawable.ic_cycle_percent;
    public static int ic_offroad_percent = R.drawable.ic_offroad_percent;
    public static int ic_coated_percent = R.drawable.ic_coated_percent;
    public static int ic_suggested_time = R.drawable.ic_suggested_time;

    /**
     * The icon of a tour category (GRConfig's tour filters).
     */
    public static int tourIcon(String category) {
        // The checks run in order and the first match wins. Because equals is called on the
        // constant, a null category is compared rather than dereferenced. Any category equal to
        // none of the three filters gets the generic ic_tour.
        if (GRConfig.TOUR_FOOT_CAT_FILTER.equals(category))
            return R.drawable.ic_tour_piedi;
        if (GRConfig.TOUR_BIKE_CAT_FILTER.equals(category))
            return R.drawable.ic_tour_bici;
        if (GRConfig.TOUR_HORSE_CAT_FILTER.equals(category))
            return R.drawable.ic_tour_horse;
        return R.drawable.ic_tour;
    }
}
