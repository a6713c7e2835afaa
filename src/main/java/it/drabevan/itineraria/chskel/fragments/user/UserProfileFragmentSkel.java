package it.drabevan.itineraria.chskel.fragments.user;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import it.drabevan.android.midalib.graphics.ViewHelper;
import it.drabevan.android.midalib.helpers.FragmentHelpers;
import it.drabevan.itineraria.chskel.R;
import it.drabevan.itineraria.chskel.data.AppTheme;
import it.drabevan.itineraria.grlib.GRUser;
import it.drabevan.itineraria.grlib.model.MyUser;

/**
 * Fragment contenente la schermata del profilo dell'utente
 * utilizza per costruirne l'interfaccia le view contenute nei layout
 */
@SuppressWarnings("FieldCanBeLocal")
public class UserProfileFragmentSkel extends Fragment {

    /*
     * Tasks
     */

    private AsyncTask<Void, Void, Void> asLoad;

    /**
     * Listener dei click
     */
    protected View.OnClickListener buttonListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Cliccato il tasto di logout
            if (v.getId() == R.id.btLogout) {
                // The session is cleared before leaving, so the screen popped back to sees the
                // logged-out state.
                GRUser.logout();
                FragmentHelpers.popBackStack(getFragmentManager());
            }
        }
    };

    /*
     * Override fragment
     */

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.user_profile_fragment, container, false);
        // font bold
        for (int id : new int[]{
                R.id.btLogout, R.id.lblUsername, R.id.lblPassword, R.id.lblEmail,
                R.id.lblFirstName, R.id.lblLastName,
        }) {
            ViewHelper.setTextFont(mView.findViewById(id), AppTheme.fontBold);
        }
        // font standard
        for (int id : new int[]{
                R.id.edUsername, R.id.edPassword, R.id.edEmail,
                R.id.edFirstName, R.id.edLastName,
        }) {
            ViewHelper.setTextFont(mView.findViewById(id), AppTheme.fontStd);
        }
        // background/listeners per i bottoni
        for (int id : new int[]{
                R.id.btLogout,
        }) {
            mView.findViewById(id).setBackgroundResource(AppTheme.COLOR_ACCENT_R);
            mView.findViewById(id).setOnClickListener(buttonListener);
        }
        // Fine
        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The task starts here, not in onCreateView, so getView() is already set when onPreExecute
        // toggles the content and the progress bar.
        super.onActivityCreated(savedInstanceState);
        // Carico i dati
        asLoad = (new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                getView().findViewById(R.id.scrContent).setVisibility(View.INVISIBLE);
                getView().findViewById(R.id.prgBar).setVisibility(View.VISIBLE);
            }
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // The background step only waits 500 ms and fetches nothing. The logged-in
                    // state is read afterwards on the UI thread. If cancel(true) interrupts the
                    // wait, the exception is ignored.
                    Thread.sleep(500);
                } catch (Exception ex) {
                    // NIL
                }
                return(null);
            }
            @Override
            protected void onPostExecute(Void result) {
                // Se sono finito nel post-execute di un task vecchio
                if (getView() == null) {
                    return;
                }
                // Controllo se sono effettivamente loggato
                if (GRUser.isLoggedIn()) {
                    getView().findViewById(R.id.prgBar).setVisibility(View.GONE);
                    getView().findViewById(R.id.scrContent).setVisibility(View.VISIBLE);
                    // setupUI reads the profile from GRUser.getUserProfile(), so it runs only
                    // after isLoggedIn() has returned true.
                    setupUI();
                } else {
                    Toast.makeText(getActivity(), R.string.generic_load_error, Toast.LENGTH_SHORT).show();
                    // When not logged in, the screen is left through the activity's normal back
                    // handling.
                    getActivity().onBackPressed();
                }
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    } // onActivityCreated

    /*
     * Metodi interni
     */

    /**
     * Metodo eseguito al termine del caricamento dei dati per creare l'interfaccia utente
     */
    protected void setupUI() {
        MyUser u = GRUser.getUserProfile();
        // escludo la password
        ((TextView) getView().findViewById(R.id.edUsername)).setText(u.getUsername());
        ((TextView) getView().findViewById(R.id.edEmail)).setText(u.getEmail());
        ((TextView) getView().findViewById(R.id.edFirstName)).setText(u.getFirstName());
        ((TextView) getView().findViewById(R.id.edLastName)).setText(u.getLastName());
    } // setupUI

    /*
     * Override fragment
     */

    @Override
    public void onResume() {
        super.onResume();
        // A wait cancelled by onPause, while the screen showed it, starts again.
        if (asLoad != null && asLoad.isCancelled() && getView().findViewById(R.id.prgBar).getVisibility() == View.VISIBLE)
            onActivityCreated(null);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Task di caricamento profilo
        if (asLoad != null) {
            // cancel(true) interrupts the sleep, and AsyncTask then skips onPostExecute. asLoad is
            // still null if onActivityCreated has not run yet.
            asLoad.cancel(true);
        }
    } // onPause

} // class UserProfileFragmentSkel
