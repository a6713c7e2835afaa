package it.drabevan.itineraria.chskel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import it.drabevan.android.midalib.helpers.FragmentHelpers;
import it.drabevan.itineraria.chskel.data.App;

/**
 * Full-screen viewer: the gallery (images with captions) or a single image such as the altitude
 * profile. The intent's extras become the fragment's arguments.
 */
public class LandscapeActivitySkel extends AppCompatActivity {

    public static Intent forgeGalleryBundle(Activity act, String[] images, String[] captions, boolean cached) {
        Intent intent = new Intent(act, App.navigation.getLandscapeActivity());
        intent.putExtra("images", images);
        intent.putExtra("captions", captions);
        intent.putExtra("cached", cached);
        return intent;
    }

    public static Intent forgeProfileBundle(Activity act, String url, boolean cached) {
        Intent intent = new Intent(act, App.navigation.getLandscapeActivity());
        intent.putExtra("url", url);
        intent.putExtra("cached", cached);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.landscape_activity);

        // A recreated activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            Fragment f = getIntent().hasExtra("images")
                    ? App.navigation.getGalleryFragment()
                    : App.navigation.getImageViewerFragment();
            f.setArguments(getIntent().getExtras());
            FragmentHelpers.changeFragment(getSupportFragmentManager(), f);
        }
    }
}
