/*
 * Runs the registration screen. tryRegistration checks, in order, that the privacy box is ticked,
 * that username, password and email are filled, and that the password matches its repeat; the
 * first check that fails shows its own toast. Only when all three pass does GRUser.register run on
 * a pool thread behind a progress dialog. A null result counts as success and then either pops
 * back or opens the user profile, depending on the "inline_exit" argument. The privacy link opens
 * PRIVACY_URL in a web browser fragment.
 */
package it.drabevan.itineraria.chskel.fragments.user;

import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import it.drabevan.android.midalib.components.SimpleProgressDialog;
import it.drabevan.android.midalib.graphics.ViewHelper;
import it.drabevan.android.midalib.helpers.FragmentHelpers;
import it.drabevan.itineraria.chskel.R;
import it.drabevan.itineraria.chskel.data.App;
import it.drabevan.itineraria.chskel.data.AppTheme;
import it.drabevan.itineraria.chskel.fragments.extras.WebBrowserFragmentSkel;
import it.drabevan.itineraria.grlib.GRUser;

import org.apache.commons.lang.StringUtils;

/**
 * The success path reads "inline_exit" from getArguments(), so the fragment must be created with
 * an arguments Bundle.
 */
@SuppressWarnings("FieldCanBeLocal")
public class UserRegistrationFragmentSkel extends Fragment {

    /**
     * Indirizzo URL relativo all'informativa sulla privacy
     */
    protected String PRIVACY_URL = "";

    /**
     * Listener dei click
     */
    protected View.OnClickListener buttonListener = new View.OnClickListener() {
        // One listener serves the registration button and the privacy text, told apart by view id.
        public void onClick(View v) {
            // Cliccato il tasto di registrazione
            if (v.getId() == R.id.btRegistration) {
                tryRegistration();
            }

            // Cliccato il link all'informativa sulla privacy
            else if (v.getId() == R.id.txtPrivacy) {
                // changeFragmentWithBack keeps this form on the back stack, so pressing back after
                // reading the privacy text returns to the form.
                FragmentHelpers.changeFragmentWithBack(getFragmentManager(), WebBrowserFragmentSkel.forgeFragment(PRIVACY_URL));
            }
        }
    };

    /*
     * Override fragment
     */

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view.
        View mView = inflater.inflate(R.layout.user_registration_fragment, container, false);
        // font bold
        for (int id : new int[]{
                R.id.btRegistration, R.id.lblUsername, R.id.lblPassword, R.id.lblPasswordC, R.id.lblEmail,
                R.id.lblFirstName, R.id.lblLastName, R.id.chkPrivacy,
        }) {
            // The privacy checkbox gets the bold font along with the labels and the button.
            ViewHelper.setTextFont(mView.findViewById(id), AppTheme.fontBold);
        }
        // font standard
        for (int id : new int[]{
                R.id.edUsername, R.id.edPassword, R.id.edPasswordC, R.id.edEmail,
                R.id.edFirstName, R.id.edLastName,
        }) {
            ViewHelper.setTextFont(mView.findViewById(id), AppTheme.fontStd);
            // Every edit field, including the password repeat, gets the standard font and the
            // accent colour.
            ViewHelper.setEditTextColor(mView.findViewById(id), AppTheme.COLOR_ACCENT_R);
        }
        // font informativa privacy
        ViewHelper.setTextFont(mView.findViewById(R.id.txtPrivacy), AppTheme.fontStd);
        ((TextView) mView.findViewById(R.id.txtPrivacy)).setPaintFlags(((TextView) mView.findViewById(R.id.txtPrivacy)).getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // checkbox privacy
        ViewHelper.setCheckColor(mView.findViewById(R.id.chkPrivacy), R.color.quasinero, AppTheme.COLOR_ACCENT_R);
        // bottone registrazione
        mView.findViewById(R.id.btRegistration).setBackgroundResource(AppTheme.COLOR_ACCENT_R);
        // listeners
        for (int id : new int[]{
                R.id.btRegistration, R.id.txtPrivacy,
        }) {
            // The privacy text is clickable, so it takes the same listener as the button.
            mView.findViewById(id).setOnClickListener(buttonListener);
        }
        // fine
        return mView;
    }

    /*
     * Metodi interni
     */

    protected void tryRegistration() {
        // Controllo che la checkbox sulla privacy sia stata effettivamente spuntata
        if (((CheckBox) getView().findViewById(R.id.chkPrivacy)).isChecked()) {
            // Controllo che non ci siano campi vuoti
            final String strUsername = ViewHelper.getEditableText(getView().findViewById(R.id.edUsername));
            // All fields are read before any check, but only username, password and email must be
            // non-empty; first and last name may be left blank.
            final String strPassword = ViewHelper.getEditableText(getView().findViewById(R.id.edPassword));
            final String strEmail = ViewHelper.getEditableText(getView().findViewById(R.id.edEmail));
            final String strFirstName = ViewHelper.getEditableText(getView().findViewById(R.id.edFirstName));
            // For example, filled username and email with an empty password fail here and show
            // registration_data_incomplete, even if the repeat field is filled.
            final String strLastName = ViewHelper.getEditableText(getView().findViewById(R.id.edLastName));
            if (StringUtils.isNotEmpty(strUsername) && StringUtils.isNotEmpty(strPassword)
                    && StringUtils.isNotEmpty(strEmail)) {
                // Controllo che la password ripetuta sia identica
                if (strPassword.equals(ViewHelper.getEditableText(getView().findViewById(R.id.edPasswordC)))) {
                    // Registro l'utente
                    (new AsyncTask<Void, Void, String>() {
                        // The dialog is kept in a field because onPreExecute creates it and
                        // onPostExecute closes it, both on the UI thread.
                        private AlertDialog prgDia;
                        @Override
                        protected void onPreExecute() {
                            // Force-close della keyboard
                            ViewHelper.forceCloseKeyboard(getView());
                            // Visualizzo un progress dialog
                            prgDia = SimpleProgressDialog.simpleLightProgressDialog(getActivity(), AppTheme.COLOR_ACCENT_R);
                        }
                        @Override
                        protected String doInBackground(Void... params) {
                            // The arguments go in the order username, password, first name, last
                            // name, email, which differs from the order the fields are read; the
                            // result is null on success, otherwise an error code or message.
                            return(GRUser.register(strUsername, strPassword, strFirstName, strLastName, strEmail));
                        }
                        @Override
                        protected void onPostExecute(String result) {
                            // The dialog is closed before the isAdded check, so it does not stay
                            // on screen when the fragment has gone.
                            prgDia.dismiss();
                            prgDia = null;
                            // A fragment detached meanwhile (e.g. rotated away) has no screen to
                            // change.
                            if (!isAdded())
                                return;
                            // Non ho avuto nessun errore...
                            if (result == null) {
                                // With "inline_exit" true, the user returns to the screen that
                                // asked for registration; when it is false or absent, the profile
                                // replaces this form.
                                boolean blnExitInline = getArguments().getBoolean("inline_exit", false);
                                if (blnExitInline) {
                                    // Registrato inline, quindi effettuo un pop-back
                                    FragmentHelpers.popBackStack(getFragmentManager());
                                } else {
                                    // Carico il profilo
                                    FragmentHelpers.changeFragment(getFragmentManager(), App.navigation.getUserProfileFragment());
                                }
                            } else {
                                // NOT_REGISTERED and COMM map to string resources. Any other value
                                // is shown as-is as the toast text.
                                switch (result) {
                                    // Known error codes are mapped to localised messages.
                                    case "NOT_REGISTERED":
                                        Toast.makeText(getActivity(), R.string.user_not_registered, Toast.LENGTH_LONG).show();
                                        break;
                                    case "COMM":
                                        Toast.makeText(getActivity(), R.string.generic_load_error, Toast.LENGTH_LONG).show();
                                        break;
                                    default:
                                        // Any unmapped result string is shown as the toast text.
                                        Toast.makeText(getActivity(), result, Toast.LENGTH_LONG).show();
                                        break;
                                }
                            }
                        }
                    }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    // Reached when the password differs from its repeat; the equals check is
                    // exact, so case and spaces count.
                    Toast.makeText(getActivity(), R.string.password_repeat_error, Toast.LENGTH_LONG).show();
                }
            } else {
                // Reached when username, password or email is empty.
                Toast.makeText(getActivity(), R.string.registration_data_incomplete, Toast.LENGTH_LONG).show();
            }
        } else {
            // The privacy check comes first, so an unticked box is reported even when other fields
            // are also wrong.
            Toast.makeText(getActivity(), R.string.privacy_must_check, Toast.LENGTH_LONG).show();
        }
    } // tryRegistration

} // class UserRegistrationFragmentSkel
