package it.drabevan.android.midalib.helpers;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import it.drabevan.android.midalib.R;

/**
 * Hands contacts, links and shares over to other apps.
 */
public class IntentHelper {

    public static boolean isMyServiceRunning(Context ctx, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName()))
                return true;
        }
        return false;
    }

    /**
     * Returns the share chooser for a plain text; the caller starts it. A null title leaves the
     * chooser's default one.
     */
    public static Intent launchShare(Activity act, String subject, String text, String chooserTitle) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, subject);
        share.putExtra(Intent.EXTRA_TEXT, text);
        return Intent.createChooser(share, chooserTitle);
    }

    /**
     * An address without a scheme ("www.site.it") is opened as http.
     */
    public static void openWeb(Activity act, String url) {
        Uri uri = Uri.parse(url);
        if (uri.getScheme() == null)
            uri = Uri.parse("http://" + url);
        act.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    /**
     * Asks for confirmation first, then opens the dialer with the number (nothing is called
     * directly).
     */
    public static void askAndCallNumber(final Activity act, final String number) {
        new AlertDialog.Builder(act)
                .setMessage(act.getString(R.string.call_number_ask, number))
                .setPositiveButton(android.R.string.ok, (dialog, which) ->
                        act.startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null))))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public static void openEmail(Activity act, String to, String subject) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", to, null));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        act.startActivity(intent);
    }

    /**
     * Opens a map or navigation app on the point. Coordinates are written with a dot whatever the
     * locale.
     */
    public static void openNavigatorTo(Activity act, double lat, double lon) {
        String point = lat + "," + lon;
        act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + point + "?q=" + point)));
    }
}
