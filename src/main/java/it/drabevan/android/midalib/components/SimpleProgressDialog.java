package it.drabevan.android.midalib.components;

import android.app.Activity;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import it.drabevan.android.midalib.R;
import it.drabevan.android.midalib.graphics.ViewHelper;

/**
 * A spinner in a light dialog that the user can't dismiss; the caller dismisses it.
 */
public class SimpleProgressDialog {

    /**
     * Builds and shows the dialog; colorRes is a colour resource for the spinner.
     */
    public static AlertDialog simpleLightProgressDialog(Activity act, int colorRes) {
        ProgressBar progress = new ProgressBar(act);
        progress.setIndeterminate(true);
        int padding = act.getResources().getDimensionPixelSize(R.dimen.progress_dialog_padding);
        progress.setPadding(padding, padding, padding, padding);
        ViewHelper.setProgressIndeterminateColor(progress, colorRes);

        AlertDialog dialog = new AlertDialog.Builder(act, androidx.appcompat.R.style.Theme_AppCompat_Light_Dialog_Alert)
                .setView(progress)
                .setCancelable(false)
                .create();
        dialog.show();
        return dialog;
    }
}
