/*
 * Runs the login screen: the click listener sends the login button to tryLogin and the
 * registration button to a registration fragment built by App.navigation. tryLogin reads both
 * fields and, only when neither is empty, runs GRUser.login on a pool thread behind a progress
 * dialog. A null result counts as success and then either pops back to the caller or replaces this
 * screen with the user profile, depending on the boolean "inline_exit" argument. Any other result
 * becomes a long toast.
 */
package it.drabevan.itineraria.chskel.fragments.user;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import it.drabevan.android.midalib.components.SimpleProgressDialog;
import it.drabevan.android.midalib.graphics.ViewHelper;
import it.drabevan.android.midalib.helpers.FragmentHelpers;
import it.drabevan.itineraria.chskel.R;
import it.drabevan.itineraria.chskel.data.App;
import it.drabevan.itineraria.chskel.data.AppTheme;
import it.drabevan.itineraria.grlib.GRUser;

import org.apache.commons.lang.StringUtils;

/**
 * The fragment expects an arguments Bundle, because both the registration jump and the login
 * success path read "inline_exit" from getArguments().
 */
@SuppressWarnings("FieldCanBeLocal")
public class UserLoginFragmentSkel extends Fragment {

    /**
     * Listener dei click
     */
    protected View.OnClickListener buttonListener = new View.OnClickListener() {
        // One listener serves both buttons and tells them apart by view id; onCreateView attaches
        // it.
        public void onClick(View v) {
            // Cliccato il tasto di login
            if (v.getId() == R.id.btLogin) {
                tryLogin();
            }

            // Cliccato il tasto di registrazione
            else if (v.getId() == R.id.btRegistration) {
                // Passes this fragment's "inline_exit" flag on, so a registration started from
                // here ends the same way a login would: pop back when true, profile when false or
                // absent.
                FragmentHelpers.changeFragment(getFragmentManager(), App.navigation.forgeUserRegistrationFragment(getArguments().getBoolean("inline_exit", false)));
            }
        }
    };

    /*
     * Override fragment
     */

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View mView = inflater.inflate(R.layout.user_login_fragment, container, false);
        // font bold
        for (int id : new int[]{
                R.id.btLogin, R.id.btRegistration, R.id.lblUsername, R.id.lblPassword,
        }) {
            // Buttons and labels get the bold theme font.
            ViewHelper.setTextFont(mView.findViewById(id), AppTheme.fontBold);
        }
        // font standard
        for (int id : new int[]{
                R.id.edUsername, R.id.edPassword,
        }) {
            ViewHelper.setTextFont(mView.findViewById(id), AppTheme.fontStd);
            // Edit fields also get the accent colour from the theme.
            ViewHelper.setEditTextColor(mView.findViewById(id), AppTheme.COLOR_ACCENT_R);
        }
        // background/listeners per i bottoni
        for (int id : new int[]{
                R.id.btLogin, R.id.btRegistration,
        }) {
            mView.findViewById(id).setBackgroundResource(AppTheme.COLOR_ACCENT_R);
            // Each button gets the accent background and the shared listener.
            mView.findViewById(id).setOnClickListener(buttonListener);
        }
        // fine
        return mView;
    }

    /*
     * Metodi interni
     */

    protected void tryLogin() {
        // getView() is non-null here because tryLogin only runs from a click on this fragment's
        // own view.
        final String strUserName = ViewHelper.getEditableText(getView().findViewById(R.id.edUsername));
        // If either field is empty, the click does nothing: no task starts and no message is
        // shown.
        final String strUserPassw = ViewHelper.getEditableText(getView().findViewById(R.id.edPassword));
        // Controllo che i campi non siano vuoti
        if (StringUtils.isNotEmpty(strUserName) && StringUtils.isNotEmpty(strUserPassw)) {
            (new AsyncTask<Void, Void, String>() {
                // The dialog is kept in a field because onPreExecute creates it and onPostExecute
                // closes it; both run on the UI thread.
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
                    // Runs on a THREAD_POOL_EXECUTOR thread; the returned string is null on
                    // success, otherwise an error code or message.
                    return(GRUser.login(strUserName, strUserPassw));
                }
                @Override
                protected void onPostExecute(String result) {
                    // The dialog is closed before the isAdded check, so it does not stay on screen
                    // when the fragment has gone.
                    prgDia.dismiss();
                    prgDia = null;
                    // A fragment detached meanwhile (e.g. rotated away) has no screen to change.
                    if (!isAdded())
                        return;
                    // Non ho avuto nessun errore...
                    if (result == null) {
                        // For example, a fragment built with "inline_exit" true pops back to
                        // whatever screen asked for login; without the key it defaults to false
                        // and opens the profile.
                        boolean blnExitInline = getArguments().getBoolean("inline_exit", false);
                        if (blnExitInline) {
                            // Login richiamato inline, quindi effettuo un pop-back
                            FragmentHelpers.popBackStack(getFragmentManager());
                        } else {
                            // Carico il profilo
                            FragmentHelpers.changeFragment(getFragmentManager(), App.navigation.getUserProfileFragment());
                        }
                    } else {
                        // NOT_FOUND and COMM map to string resources. Any other value is shown
                        // as-is as the toast text.
                        switch (result) {
                            // Known error codes are mapped to localised messages.
                            case "NOT_FOUND":
                                Toast.makeText(getActivity(), R.string.user_not_found, Toast.LENGTH_LONG).show();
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
        }
    }

} // class UserLoginFragmentSkel
