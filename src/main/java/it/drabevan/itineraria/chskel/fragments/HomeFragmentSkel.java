/*
 * Builds the app's home screen from a title header, two columns of buttons assembled from a
 * configuration array, and a rotating banner image. onCreateView inflates the layout, then
 * populateButtons walks homeLayoutConfig, inflating each entry through forgeButton into the left
 * or right column and tagging it with its HomeButtonStruct. On each resume loadBanner fetches the
 * banner list once, in the background when online or as an empty list when offline, then
 * setupBanner shows the image and starts swapBanner, which reposts itself on the Handler until
 * onPause cancels it. Button taps reach onClick, which reads the tag and opens the matching
 * fragment, often only when online or when offline data exists.
 */
package it.drabevan.itineraria.chskel.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.nostra13.universalimageloader.core.ImageLoader;

import it.drabevan.android.midalib.graphics.ViewHelper;
import it.drabevan.android.midalib.helpers.ABSHelper;
import it.drabevan.android.midalib.helpers.FragmentHelpers;
import it.drabevan.android.midalib.helpers.HardwareHelper;
import it.drabevan.android.midalib.helpers.IntentHelper;
import it.drabevan.itineraria.chskel.R;
import it.drabevan.itineraria.chskel.data.AnalyticsHelper;
import it.drabevan.itineraria.chskel.data.App;
import it.drabevan.itineraria.chskel.data.AppConfig;
import it.drabevan.itineraria.chskel.data.AppTheme;
import it.drabevan.itineraria.chskel.data.LocalStorage;
import it.drabevan.itineraria.chskel.fragments.extras.WebBrowserFragmentSkel;
import it.drabevan.itineraria.grlib.GRInterface;
import it.drabevan.itineraria.grlib.GRUser;
import it.drabevan.itineraria.grlib.GRUtils;
import it.drabevan.itineraria.grlib.model.MBanner;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class HomeFragmentSkel extends Fragment implements View.OnClickListener {
	
	// UI support
	protected String INFO_URL = "";
	/**
	 * Subclasses may swap this layout, but it must still contain txtTitle, homeLeftColumn,
	 * homeRightColumn and imgBanner, because onCreateView and setHeader look them up without null
	 * checks.
	 */
	protected int LAYOUT_R = R.layout.home_fragment;

	// aux data
	private Handler hnd;
	/**
	 * Null means not loaded yet and makes loadBanner fetch; an empty list means loaded with
	 * nothing to show. The list survives pause and resume, so each fragment instance fetches at
	 * most once.
	 */
	private List<MBanner> banners = null;
    /**
     * Index of the banner currently shown; -1 before the first swap so the first increment lands
     * on 0.
     */
    private int bannerIdx = -1;
	
	// lifecycle
	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);
		
		// Built from the current language and the main domain; used only by the INFO button.
		INFO_URL = GRUtils.getDefaultInfoURL(GRInterface.getLanguage(), GRUtils.extractBaseURL(GRInterface.getMainDomain()), GRInterface.getMainDomain());
		
		// The Handler binds to the thread running onCreate, the main thread, so swapBanner's view
		// updates run on the UI thread.
		hnd = new Handler();
	}
	@Override
	public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedInstanceState) {
		View tmp = pInflater.inflate(LAYOUT_R, pContainer, false);
		setHeader(tmp);
		populateButtons((ViewGroup)tmp.findViewById(R.id.homeLeftColumn), (ViewGroup)tmp.findViewById(R.id.homeRightColumn));
		// The listener reads bannerIdx at tap time, so it opens the target of whichever banner is
		// on screen.
		tmp.findViewById(R.id.imgBanner).setOnClickListener(bannerListener);
		return tmp;
	}

    @Override
	public void onActivityCreated(Bundle pSavedInstanceState) {
		super.onActivityCreated(pSavedInstanceState);

        // The cast requires the host activity to be an AppCompatActivity.
        ABSHelper.setTitleWithFont((AppCompatActivity)getActivity(), AppTheme.fontBold, AppConfig.APP_NAME);
	}
    protected void setHeader(View pParent) {
        ViewHelper.setTextFont(pParent.findViewById(R.id.txtTitle), AppTheme.fontBold);
        ((TextView) pParent.findViewById(R.id.txtTitle)).setText(AppConfig.APP_NAME);
    }
	
	// banner handling
	protected void loadBanner() {
		// Only a null list triggers loading; otherwise the cached list is reused and rotation
		// simply restarts.
		if (banners == null) {
			if (HardwareHelper.isDeviceOnline(getActivity())) {
				// The network fetch runs off the main thread, and onPostExecute runs back on the
				// UI thread where the view can be touched.
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						// Reset so the new list's rotation starts at its first banner.
						bannerIdx = -1;
						banners = GRInterface.getBanners(getActivity(), GRInterface.getMainDomain());
						return null;
					}
					
					@Override
					protected void onPostExecute(Void result) {
						setupBanner();
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				// Offline, an empty list marks banners as loaded, so later resumes skip the fetch
				// even after the device comes back online.
				bannerIdx = -1;
				banners = new ArrayList<MBanner>();
				setupBanner();
			}
		} else {
			// Reached on every resume after the first load, restarting the rotation that onPause
			// stopped.
			setupBanner();
		}
	}

	protected void setupBanner() {
		// The view can already be gone when the background task finishes.
		if (getView() == null)
			return;
		
		// Hidden by default; shown only when at least one banner exists.
		getView().findViewById(R.id.imgBanner).setVisibility(View.GONE);
		if (banners != null && banners.size() > 0) {
			getView().findViewById(R.id.imgBanner).setVisibility(View.VISIBLE);
			// Height is derived from the width through BANNER_RATIO.
			ViewHelper.setViewHeightByRatio(getView().findViewById(R.id.imgBanner), AppConfig.BANNER_RATIO);
			// Run directly rather than posted so the first image appears at once; the runnable
			// then schedules its own next step.
			swapBanner.run();
		}
	}

    protected Runnable swapBanner = new Runnable() {
		@Override
		public void run() {
			if (getView() == null)
				return;
			
			// With 3 banners the index goes 0, 1, 2, then 3 wraps to 0; after a pause it continues
			// from the last shown banner.
			bannerIdx++;
			if (bannerIdx >= banners.size())
				bannerIdx = 0;
			ImageLoader.getInstance().displayImage(banners.get(bannerIdx).image, (ImageView)getView().findViewById(R.id.imgBanner), App.bannerDisplayOptions(), GRUtils.fallbacksImageLoaderListener);
			// Each run queues the next, so only onPause's removeCallbacks or a missing view ends
			// the chain; since onPause removes the pending run, each resume leaves a single chain.
			hnd.postDelayed(swapBanner, AppConfig.BANNER_DELAY);
		}
	};

    private View.OnClickListener bannerListener = v -> {
		// valid view?
		if (getView() == null || getActivity() == null || banners == null || bannerIdx >= banners.size() || StringUtils.isEmpty(banners.get(bannerIdx).targetUrl))
			return;

		IntentHelper.openWeb(getActivity(), banners.get(bannerIdx).targetUrl);
	};

	// on/off=line state
	@Override
	public void onResume() {
		super.onResume();
		
		// enable handling of banners
		loadBanner();
	}	
	@Override
	public void onPause() {
		super.onPause();
		
		// disable handling of banners
		if (hnd != null) {
			// Without this, swapBanner would keep loading images and reposting while the screen is
			// hidden.
			hnd.removeCallbacks(swapBanner);
		}
	}
	
	// interaction handling
	protected HomeButtonStruct[] homeLayoutConfig() {
		// Default six buttons in large, medium and small pairs; the left column gets MAP, POI and
		// INFO in array order, the right ROUTE, SA and SEARCH. Subclasses override this to change
		// the home layout.
		HomeButtonStruct[] res = new HomeButtonStruct[]{
				new HomeButtonStruct(HomeButtonTarget.MAP, HomeButtonSide.LEFT, HomeButtonSize.LARGE),
				new HomeButtonStruct(HomeButtonTarget.ROUTE, HomeButtonSide.RIGHT, HomeButtonSize.LARGE),
				new HomeButtonStruct(HomeButtonTarget.POI, HomeButtonSide.LEFT, HomeButtonSize.MED),
				new HomeButtonStruct(HomeButtonTarget.SA, HomeButtonSide.RIGHT, HomeButtonSize.MED),
				new HomeButtonStruct(HomeButtonTarget.INFO, HomeButtonSide.LEFT, HomeButtonSize.SMALL),
				new HomeButtonStruct(HomeButtonTarget.SEARCH, HomeButtonSide.RIGHT, HomeButtonSize.SMALL),
		};
		return res;
	}
	protected void populateButtons(ViewGroup pLeftCol, ViewGroup pRightCol) {
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		
		View tmp;
		ViewGroup target;
		for (HomeButtonStruct elem : homeLayoutConfig()) {
			target = elem.side == HomeButtonSide.LEFT ? pLeftCol : pRightCol;
			// The column is passed only for layout parameters, with attachToRoot false, so the
			// explicit addView below attaches the button.
			tmp = forgeButton(target, inflater, elem);
			target.addView(tmp);
		}
	}
	protected View forgeButton(ViewGroup pParent, LayoutInflater pInflater, HomeButtonStruct pStruct) {
		View res = null;
		// inflate proper layout
		switch (pStruct.size) {
		case SMALL:
			res = pInflater.inflate(R.layout.home_btsmall, pParent, false);
			break;
		case MED:
			res = pInflater.inflate(R.layout.home_btmed, pParent, false);
			break;
		case LARGE:
			res = pInflater.inflate(R.layout.home_btbig, pParent, false);
			break;
		}
		// update label font
		ViewHelper.setTextFont(res.findViewById(R.id.txtLabel), AppTheme.fontBold);
		// update properties
		switch (pStruct.target) {
		case TOUR:
			((TextView) res.findViewById(R.id.txtLabel)).setText(R.string.tours_home_lbl);
			((ImageView) res.findViewById(R.id.imgIcon)).setImageResource(R.drawable.ic_tours);
			break;
		case ROUTE:
			((TextView) res.findViewById(R.id.txtLabel)).setText(R.string.tracks_home_lbl);
			((ImageView) res.findViewById(R.id.imgIcon)).setImageResource(R.drawable.ic_tracks);
			break;
		case LOCALNETS:
			((TextView) res.findViewById(R.id.txtLabel)).setText(R.string.localnet_home_lbl);
			((ImageView) res.findViewById(R.id.imgIcon)).setImageResource(R.drawable.ic_tours);
			break;
		case POI:
			((TextView) res.findViewById(R.id.txtLabel)).setText(R.string.pois_home_lbl);
			((ImageView) res.findViewById(R.id.imgIcon)).setImageResource(R.drawable.ic_pois);
			break;
		case SA:
			((TextView) res.findViewById(R.id.txtLabel)).setText(R.string.accs_home_lbl);
			((ImageView) res.findViewById(R.id.imgIcon)).setImageResource(R.drawable.ic_accs);
			break;
		case SEARCH:
			((TextView) res.findViewById(R.id.txtLabel)).setText(R.string.search);
			((ImageView) res.findViewById(R.id.imgIcon)).setImageResource(R.drawable.ic_search);
			break;
		case INFO:
			((TextView) res.findViewById(R.id.txtLabel)).setText(R.string.credits);
			((ImageView) res.findViewById(R.id.imgIcon)).setImageResource(R.drawable.ic_info);
			break;
		case MAP:
			((TextView) res.findViewById(R.id.txtLabel)).setText(R.string.map_home_lbl);
			((ImageView) res.findViewById(R.id.imgIcon)).setImageResource(R.drawable.ic_map);
			break;
		case EXTRA:
			// EXTRA buttons get their label and icon from drawExtra; with the base no-op they keep
			// whatever the inflated layout shows.
			drawExtra(pStruct.extra, res);
			break;
        case ACCOUNT:
            ((TextView) res.findViewById(R.id.txtLabel)).setText(R.string.account_home_lbl);
            ((ImageView) res.findViewById(R.id.imgIcon)).setImageResource(R.drawable.ic_credits);
        default:
		}
		// update behaviour
		res.setOnClickListener(this);
		res.setTag(pStruct);
		return res;
	}
	@Override
	public void onClick(View pView) {
		// Untagged views and taps after detachment are ignored.
		if (pView.getTag() == null || getActivity() == null)
			return;
		HomeButtonStruct tmp = (HomeButtonStruct) pView.getTag();
		switch (tmp.target) {
		case TOUR:
			// Online always opens the tour list; offline it opens only if at least one tour is
			// installed, else a toast explains that data is unavailable.
			if (HardwareHelper.isDeviceOnline(getActivity())) {
				FragmentHelpers.changeFragmentWithBack(getFragmentManager(), App.navigation.forgeTourListFragment(getActivity(), null));
			} else {
				if (LocalStorage.getInstalledTour(getActivity(), null).size() > 0) {
					FragmentHelpers.changeFragmentWithBack(getFragmentManager(), App.navigation.forgeTourListFragment(getActivity(), null));
				} else {
					Toast.makeText(getActivity(), R.string.offline_data_not_available, Toast.LENGTH_LONG).show();
				}
			}
			break;
		case ROUTE:
			if (HardwareHelper.isDeviceOnline(getActivity())) {
				FragmentHelpers.changeFragmentWithBack(getFragmentManager(), App.navigation.forgeRouteListListFragment(getActivity(), null));
			} else {
				if (LocalStorage.getInstalledTrack(getActivity(), null).size() > 0) {
					FragmentHelpers.changeFragmentWithBack(getFragmentManager(), App.navigation.forgeRouteListListFragment(getActivity(), null));
				} else {
					Toast.makeText(getActivity(), R.string.offline_data_not_available, Toast.LENGTH_LONG).show();
				}
			}
			break;
		case LOCALNETS:
			if (HardwareHelper.isDeviceOnline(getActivity())) {
				FragmentHelpers.changeFragmentWithBack(getFragmentManager(), App.navigation.forgeLocalNetListFragment(getActivity()));
			} else {
				// Offline local nets need both the OFFLINE_LOCAL_NETS flag and at least one
				// installed entry.
				if (AppConfig.OFFLINE_LOCAL_NETS && LocalStorage.getInstalledComprensori().size() > 0) {
						FragmentHelpers.changeFragmentWithBack(getFragmentManager(), App.navigation.forgeLocalNetListFragment(getActivity()));
				} else {
						Toast.makeText(getActivity(), R.string.offline_data_not_available, Toast.LENGTH_LONG).show();
				}
			}
			break;
		case POI:
			// POI and SA open when online or when their offline data is present.
			if (HardwareHelper.isDeviceOnline(getActivity()) || LocalStorage.arePOIsOffline(null)) {
				FragmentHelpers.changeFragmentWithBack(getFragmentManager(), App.navigation.forgePOIListFragment(null));
			} else {
				Toast.makeText(getActivity(), R.string.offline_data_not_available, Toast.LENGTH_LONG).show();
			}
			break;
		case SA:
			if (HardwareHelper.isDeviceOnline(getActivity()) || LocalStorage.areAccomodationsOffline(null)) {
				FragmentHelpers.changeFragmentWithBack(getFragmentManager(), App.navigation.forgeAccomodationListFragment(null));
			} else {
				Toast.makeText(getActivity(), R.string.offline_data_not_available, Toast.LENGTH_LONG).show();
			}
			break;
		case SEARCH:
			// Search and info need a connection and show the online-only toast otherwise.
			if (HardwareHelper.isDeviceOnline(getActivity())) {
				FragmentHelpers.changeFragmentWithBack(getFragmentManager(), App.navigation.getSearchFragment());
			} else {
				Toast.makeText(getActivity(), R.string.only_online_activity, Toast.LENGTH_LONG).show();
			}
			break;
		case INFO:
			if (HardwareHelper.isDeviceOnline(getActivity())) {
				// The page view is recorded only when analytics reporting is enabled in AppConfig.
				if (AppConfig.ANALYTICS_REPORT)
					AnalyticsHelper.recPageDetail("info", INFO_URL);
                Log.d("ITINERARIA-CHSKEL", "Info URL " + INFO_URL);
				FragmentHelpers.changeFragmentWithBack(getFragmentManager(), WebBrowserFragmentSkel.forgeFragment(INFO_URL));
			} else {
				Toast.makeText(getActivity(), R.string.only_online_activity, Toast.LENGTH_LONG).show();
			}
			break;
		case MAP:
			// The map opens regardless of connectivity.
			FragmentHelpers.changeFragmentWithBack(getFragmentManager(), App.navigation.forgeGlobalMapFragment(getActivity(), null));
			break;
		case EXTRA:
			handleExtra(tmp.extra);
			break;
        case ACCOUNT:
            if (HardwareHelper.isDeviceOnline(getActivity())) {
                // A logged-in user goes to the profile, anyone else to the login fragment.
                if (GRUser.isLoggedIn()) {
                    FragmentHelpers.changeFragmentWithBack(getFragmentManager(), App.navigation.getUserProfileFragment());
                } else {
                    FragmentHelpers.changeFragmentWithBack(getFragmentManager(), App.navigation.forgeUserLoginFragment(false));
                }
            } else {
                Toast.makeText(getActivity(), R.string.only_online_activity, Toast.LENGTH_LONG).show();
            }
            break;
		default:
			break;
		}
	}
	
	// inheritance
	protected void drawExtra(String pExtraId, View pView) {
	}
	/**
	 * Hook for subclasses to react to taps on EXTRA buttons; the base ignores them.
	 */
	protected void handleExtra(String pExtraId) {
	}
	
	// support structures
	public enum HomeButtonTarget {
		TOUR, ROUTE, POI, SA, LOCALNETS, SEARCH, INFO, MAP, EXTRA, ACCOUNT
	}
	public enum HomeButtonSize {
		SMALL, MED, LARGE
	}
	public enum HomeButtonSide {
		LEFT, RIGHT
	}
	/**
	 * Immutable description of one home button. The first constructor leaves extra null; the
	 * second always sets target to EXTRA and carries the extra id passed to drawExtra and
	 * handleExtra.
	 */
	public static class HomeButtonStruct {
		public final HomeButtonTarget target;
		public final String extra;
		public final HomeButtonSide side;
		public final HomeButtonSize size;
		
		public HomeButtonStruct(HomeButtonTarget pTarget, HomeButtonSide pSide, HomeButtonSize pSize) {
			target = pTarget;
			extra = null;
			side = pSide;
			size = pSize;
		}
		public HomeButtonStruct(String pExtra, HomeButtonSide pSide, HomeButtonSize pSize) {
			target = HomeButtonTarget.EXTRA;
			extra = pExtra;
			side = pSide;
			size = pSize;
		}
	}
}
