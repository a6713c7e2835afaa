package it.drabevan.itineraria.chskel.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * The download notification's cancel action (started as an activity, with no UI): stops the
 * service started with the carried intent. Stopping it cancels the running task (see
 * DataDownloaderService.onDestroy).
 */
public class AbortReceiver extends Activity {

    private static final String EXTRA_SERVICE_INTENT = "service_intent";

    public static Intent getServiceAbort(Context ctx, Intent serviceIntent) {
        Intent intent = new Intent(ctx, AbortReceiver.class);
        intent.putExtra(EXTRA_SERVICE_INTENT, serviceIntent);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        stopService((Intent) getIntent().getParcelableExtra(EXTRA_SERVICE_INTENT));
        finish();
    }
}
