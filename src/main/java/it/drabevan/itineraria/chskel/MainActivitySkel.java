/*
 * Hosts the app's fragments in a single activity that starts on the home fragment and shows the
 * toolbar only while a fragment is on the back stack. Back, whether from the back key or the
 * toolbar arrow, is first offered to a web browser fragment, then pops the stack, and finishes the
 * activity at the root.
 */
package it.drabevan.itineraria.chskel;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import it.drabevan.android.midalib.helpers.FragmentHelpers;
import it.drabevan.android.midalib.helpers.IntentHelper;
import it.drabevan.itineraria.chskel.data.App;
import it.drabevan.itineraria.chskel.data.LocalStorage;
import it.drabevan.itineraria.chskel.fragments.extras.WebBrowserFragmentSkel;
import it.drabevan.itineraria.chskel.service.DataDownloaderService;

public class MainActivitySkel extends AppCompatActivity {
	/**
	 * Routes the toolbar arrow to onBackPressed, so it behaves exactly like the back key.
	 */
	protected View.OnClickListener navigationListener = view -> onBackPressed();

	/**
	 * At the root of the stack, the toolbar is hidden along with its up arrow; with any entry on
	 * the stack, both are shown.
	 */
	private FragmentManager.OnBackStackChangedListener backStackListener = () -> {
		if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			getSupportActionBar().hide();
		} else {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().show();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);
		initAB();

		getSupportFragmentManager().addOnBackStackChangedListener(backStackListener);

		checkServices();

		openHomePage();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Clears everything super just saved, including fragment state, so a recreated activity
		// starts again from openHomePage in onCreate.
		outState.clear();
	}

	protected void checkServices() {
		if (!IntentHelper.isMyServiceRunning(this, DataDownloaderService.class)) {
			// When no download service is running, the downloading marker in LocalStorage is reset
			// to null.
			LocalStorage.setSomethingDownloading(null);
		}
	}

	protected void openHomePage() {
		FragmentHelpers.changeFragment(getSupportFragmentManager(), App.navigation.getHomeFragment());
	}

	protected void initAB() {
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		((Toolbar) findViewById(R.id.toolbar)).setNavigationOnClickListener(navigationListener);
		findViewById(R.id.toolbar).setBackgroundResource(R.color.beige);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
	}

	@Override
	public void onBackPressed() {
		if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			Fragment fragment = getSupportFragmentManager().findFragmentById(FragmentHelpers.FRAGMENT_PLACEHOLDER);
			if (fragment instanceof WebBrowserFragmentSkel) {
				// A true result means the fragment handled back itself, so the stack is left as it
				// is.
				if (((WebBrowserFragmentSkel) fragment).onBackPressed()) {
					return;
				}
			}
			getSupportFragmentManager().popBackStack();
		} else {
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The listener fires only when the stack changes, so it is called here by hand to make the
		// toolbar match the current stack on return.
		backStackListener.onBackStackChanged();
	}
}
