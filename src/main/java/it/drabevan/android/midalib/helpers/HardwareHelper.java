/*
 * Reads connectivity state and display size in pixels from a Context.
 */
package it.drabevan.android.midalib.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class HardwareHelper {

    public static boolean isDeviceOnline(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and no active network both end in false.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static int getDisplayWidth(Context ctx) {
        // Raw pixels, not dp, from the resources' current display metrics.
        return ctx.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getDisplayHeight(Context ctx) {
        return ctx.getResources().getDisplayMetrics().heightPixels;
    }
}
