/*
 * Shows a splash layout, makes sure the location and storage permissions are granted, then runs
 * app setup on a worker thread, waits for the splash delay and opens the main activity. Every
 * onResume calls checkPermissions. The first missing permission brings up an explanatory dialog
 * once, and its OK button checks again, which now requests all permissions. Any denial ends the
 * activity with a toast. A full grant leads to a fresh AsyncTask whose completion calls startMain,
 * and onPause cancels that task.
 */
package it.drabevan.itineraria.chskel;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import it.drabevan.itineraria.chskel.data.App;
import it.drabevan.itineraria.chskel.data.AppConfig;
import it.drabevan.itineraria.grlib.GRUser;

public class SplashActivitySkel  extends AppCompatActivity {

    /**
     * Current setup task; a cancelled AsyncTask skips onPostExecute, so pausing during the delay
     * stops startMain until the next onResume starts a new task.
     */
    protected AsyncTask<Void, Void, Void> as;

    /**
     * Makes the explanatory dialog appear only once per activity instance.
     */
    protected boolean prePermission = false;

    protected int LAYOUT_R = R.layout.splash_activity;
    protected int PERM_REQ_CODE = 123;
    /**
     * Requested all together even when only one is missing.
     */
    protected String[] PERMS = new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((App)getApplication()).initLocale();
        checkPermissions();
    }

    protected void startMain() {
        Intent intent = new Intent(this, App.navigation.getMainActivity());
        startActivity(intent);
        // Finished so that back from the main activity does not return to the splash.
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if( as != null )    as.cancel(true);
    }

    /**
     * Inizializza l'app e il profilo utente in background
     */
    protected void initBackground() {
        // Runs on the worker thread; any exception is swallowed, so startup goes on to the main
        // activity anyway.
        try {
            ((App)getApplication()).initWithPermission();
            GRUser.refreshLocalProfile();
        } catch (Exception e) {}
    }

    protected void setupView() {
        setContentView(LAYOUT_R);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERM_REQ_CODE) {
            // Any denied entry ends the activity with a toast. An empty result, as after an
            // interrupted request, passes the loop and asks again through checkPermissions.
            for (int n : grantResults) {
                if (n != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, R.string.permission_premessage, Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
            }
            checkPermissions();
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Controlla i permessi
     */
    protected void checkPermissions() {
        for (String s : PERMS) {
            // Stops at the first missing permission; the return below leaves the rest to the next
            // call.
            if (ContextCompat.checkSelfPermission(this, s) != PackageManager.PERMISSION_GRANTED) {
                if (!prePermission) {
                    new AlertDialog.Builder(this)
                        .setMessage(R.string.permission_premessage)
                        .setNeutralButton(android.R.string.ok, (dialog, which) -> {
                            checkPermissions();
                        })
                        .create().show();
                    prePermission = true;
                } else {
                    ActivityCompat.requestPermissions(this, PERMS, PERM_REQ_CODE);
                }

                return;
            }
        }

        // The permission result and the onResume after it both get here: only the last task
        // goes on to the main activity.
        if( as != null )    as.cancel(true);
        as = new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                // Runs on the UI thread before the background work.
                SplashActivitySkel.this.onPreSetup();
            }

            @Override
            protected Void doInBackground(Void... params) {
                SplashActivitySkel.this.initBackground();
                try {
                    // cancel(true) interrupts this sleep, and the exception is swallowed.
                    Thread.sleep(AppConfig.SPLASH_DELAY, 0);
                } catch (Exception e) {}
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                SplashActivitySkel.this.startMain();
            }
        };
        // Runs on the shared thread pool rather than the default serial executor.
        as.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Empty hook for subclasses, called on the UI thread before background setup starts.
     */
    protected void onPreSetup() {   }

}
