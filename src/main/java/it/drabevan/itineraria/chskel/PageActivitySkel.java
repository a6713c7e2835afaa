/*
 * Hosts one detail page chosen from the Intent extras and handles back navigation through the
 * fragment back stack. onCreate picks a route detail when "base" is a track, a tour detail when
 * there is no base but a tour, and a point detail otherwise, including when both are missing. The
 * back-stack listener turns the up arrow on after each change and on every resume. The back button
 * pops one fragment at a time and finishes the activity once the stack is empty.
 */
package it.drabevan.itineraria.chskel;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import it.drabevan.android.midalib.helpers.FragmentHelpers;
import it.drabevan.itineraria.chskel.data.App;
import it.drabevan.itineraria.grlib.model.MBase;
import it.drabevan.itineraria.grlib.model.MComprensorio;
import it.drabevan.itineraria.grlib.model.MNeighboor;
import it.drabevan.itineraria.grlib.model.MTour;
import it.drabevan.itineraria.grlib.model.MTrack;

public class PageActivitySkel extends AppCompatActivity {

    /**
     * Protected so a subclass can give the toolbar's navigation button another action.
     */
    protected View.OnClickListener navigationListener = view -> onBackPressed();
    /**
     * Always enables the up arrow, whatever the stack depth.
     */
    private FragmentManager.OnBackStackChangedListener backStackListener = () -> getSupportActionBar()
            .setDisplayHomeAsUpEnabled(true);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Init layout
        setContentView(R.layout.main_activity);
        initAB();
        getSupportFragmentManager().addOnBackStackChangedListener(backStackListener);

        // Init content if needed
        Intent intent = getIntent();
        MBase base = (MBase)intent.getSerializableExtra("base");
        MComprensorio comprensorio = (MComprensorio)intent.getSerializableExtra("comprensorio");
        MNeighboor track = (MNeighboor)intent.getSerializableExtra("relatedTrack");
        MTour tour = (MTour)intent.getSerializableExtra("tour");
        Boolean isCached = intent.getBooleanExtra("cached", false);
        Fragment f;

        // Init the needed fragment
        f = base != null && base instanceof MTrack
                ? App.navigation.forgeRouteDetailFragment(base, isCached, tour, comprensorio)
                : base == null && tour != null
                ? App.navigation.forgeTourDetailFragment(tour, isCached, comprensorio)
                : App.navigation.forgePointDetailFragment(base, isCached, comprensorio, track);
        FragmentHelpers.changeFragment(getSupportFragmentManager(), f);

    }

    /**
     * Initialize the action bar
     */
    protected void initAB() {
        setSupportActionBar(findViewById(R.id.toolbar));
        ((Toolbar)findViewById(R.id.toolbar)).setNavigationOnClickListener(navigationListener);
        findViewById(R.id.toolbar).setBackgroundResource(R.color.beige);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    @Override
    public void onBackPressed() {
        // Pops one entry at a time; with an empty stack the activity closes.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Called directly so the up arrow shows even when the stack has not changed.
        backStackListener.onBackStackChanged();
    }

}
