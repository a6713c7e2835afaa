/*
 * Opens a dialog with two switches that filter points of interest and accommodations, preset to
 * the given flags. When OK is pressed, it returns the switch states through a callback. If online
 * data is requested while the device is offline, each switch stays enabled only when its category
 * is stored offline for the given area. The two labels come from static resource ids that can be
 * reassigned before the dialog is shown.
 */
package it.drabevan.itineraria.chskel.components;

import android.app.Activity;
import android.app.Dialog;
import android.view.ContextThemeWrapper;
import android.widget.Switch;
import android.widget.TextView;

import it.drabevan.android.midalib.graphics.ViewHelper;
import it.drabevan.android.midalib.helpers.HardwareHelper;
import it.drabevan.itineraria.chskel.R;
import it.drabevan.itineraria.chskel.data.AppTheme;
import it.drabevan.itineraria.chskel.data.LocalStorage;
import it.drabevan.itineraria.grlib.model.MComprensorio;

public class FilterPopupDialog {

    /**
     * Read each time the dialog opens, so a new id set beforehand changes the label.
     */
    public static int POI_LABEL_R = R.string.pois_lbl;
    public static int SA_LABEL_R = R.string.accomodations_lbl;

    public interface FilterPopupCallback {

        /**
         * Receives the dialog after it is shown, so further views can be adjusted.
         */
        void onViewSetup(Dialog alertDialog);

        void onOk(boolean filterPOI, boolean filterSA);
    }

    public static void showFilterDialog(Activity act, boolean withOnlineData, MComprensorio comprensorio, boolean filterPOI, boolean filterSA, FilterPopupCallback callback) {

        Dialog alertDialog = new Dialog(new ContextThemeWrapper(act, R.style.Theme_AppCompat_Light));

        alertDialog.setContentView(R.layout.filter_popup);
        alertDialog.setTitle(R.string.filter);

        TextView txtSwPOI = (TextView) alertDialog.findViewById(R.id.txtSwPOI);
        TextView txtSwAcc = (TextView) alertDialog.findViewById(R.id.txtSwAcc);

        txtSwPOI.setText(POI_LABEL_R);
        txtSwAcc.setText(SA_LABEL_R);

        Switch swPOI = (Switch) alertDialog.findViewById(R.id.swPOI);
        Switch swAcc = (Switch) alertDialog.findViewById(R.id.swAcc);

        swPOI.setChecked(filterPOI);
        swAcc.setChecked(filterSA);

        // True only when the device is offline and the caller asked for online data; in every
        // other case both switches stay enabled.
        boolean noInternet = !HardwareHelper.isDeviceOnline(act) && withOnlineData;

        swPOI.setEnabled(!noInternet || LocalStorage.arePOIsOffline(comprensorio));
        swAcc.setEnabled(!noInternet || LocalStorage.areAccomodationsOffline(comprensorio));

        ViewHelper.setSwitchColor(swPOI, AppTheme.COLOR_ACCENT_R, R.color.quasigrigio);
        ViewHelper.setSwitchColor(swAcc, AppTheme.COLOR_ACCENT_R, R.color.quasigrigio);

        // Shown before onViewSetup, so the callback works with a visible, fully inflated dialog.
        alertDialog.show();

        if (callback != null)
            callback.onViewSetup(alertDialog);

        alertDialog.findViewById(R.id.btOk).setOnClickListener(v -> {

            // Dismissed first; the switch states are still readable afterwards and are passed to
            // onOk.
            alertDialog.dismiss();

            if (callback != null)
                callback.onOk(swPOI.isChecked(), swAcc.isChecked());
        });
    }
}
