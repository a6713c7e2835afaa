/*
 * Shows the detail screen for one MComprensorio handed over in the fragment arguments, together
 * with a "cached" flag. onCreateView inflates the layout and lets the subclass adjust it through
 * customizeView. onActivityCreated then loads the comprensorio's resources on a background thread
 * behind a progress dialog. When the load finishes it builds a column of buttons from the
 * comprensorio's feature flags. Each button carries its HomeButtonStruct as a tag, and onClick
 * reads that tag to open the matching screen, checking connectivity or offline data first where
 * the target needs it.
 */
package it.drabevan.itineraria.chskel.fragments.localnet;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import it.drabevan.android.midalib.components.SimpleProgressDialog;
import it.drabevan.android.midalib.graphics.ViewHelper;
import it.drabevan.android.midalib.helpers.ABSHelper;
import it.drabevan.android.midalib.helpers.FragmentHelpers;
import it.drabevan.android.midalib.helpers.HardwareHelper;
import it.drabevan.itineraria.chskel.R;
import it.drabevan.itineraria.chskel.data.AnalyticsHelper;
import it.drabevan.itineraria.chskel.data.App;
import it.drabevan.itineraria.chskel.data.AppConfig;
import it.drabevan.itineraria.chskel.data.AppTheme;
import it.drabevan.itineraria.chskel.data.LocalStorage;
import it.drabevan.itineraria.chskel.fragments.HomeFragmentSkel;
import it.drabevan.itineraria.chskel.fragments.extras.WebBrowserFragmentSkel;
import it.drabevan.itineraria.grlib.GRInterface;
import it.drabevan.itineraria.grlib.model.MComprensorio;

import java.util.ArrayList;
import java.util.List;

public abstract class LocalNetDetailFragmentSkel extends Fragment implements View.OnClickListener {
	//
	// Data
	//
	protected MComprensorio comprensorio;
	/**
	 * Read from the arguments and passed unchanged to GRInterface.getComprensorioResources.
	 */
	protected boolean cached = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both keys must be set by whoever creates the fragment. If there are no arguments at all,
		// getArguments() is null and this line throws; a missing "cached" key reads as false.
		this.comprensorio = (MComprensorio) getArguments().getSerializable("comprensorio");
		this.cached = getArguments().getBoolean("cached");

		if (AppConfig.ANALYTICS_REPORT)
			AnalyticsHelper.recLocalNetDetail(comprensorio.pk, comprensorio.url());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View lay = inflater.inflate(R.layout.home_localnet_fragment, container, false);
		// customizeView runs before setHeader and before the banner is hidden, so any title text
		// or banner visibility the subclass sets here is overwritten by the next two lines.
		customizeView(lay);
		setHeader(lay);
		lay.findViewById(R.id.imgBanner).setVisibility(View.GONE);
		return lay;
	}

	/**
	 * Overridable header step; by default it puts the comprensorio name in txtTitle using the bold
	 * theme font.
	 */
	protected void setHeader(View lay) {
		ViewHelper.setTextFont(lay.findViewById(R.id.txtTitle), AppTheme.fontBold);
		((TextView) lay.findViewById(R.id.txtTitle)).setText(comprensorio.name);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		ABSHelper.setTitleWithFont((AppCompatActivity) getActivity(), AppTheme.fontBold, R.string.localnet_home_lbl);

		// The buttons depend on the comprensorio's resources, so they are created only after this
		// task reports success; until then the column stays empty.
		AsyncTask<Void, Void, Boolean> atCompData = new AsyncTask<Void, Void, Boolean>() {
			//
			// Data
			//
			private AlertDialog prgDia;
			//
			// AsyncTask Overrides
			//

			@Override
			protected void onPreExecute() {
				// The dialog is created on the UI thread before the background work starts, so
				// prgDia is always set by the time onPostExecute dismisses it.
				prgDia = SimpleProgressDialog.simpleLightProgressDialog(getActivity(), AppTheme.COLOR_ACCENT_R);
			}

			@Override
			protected Boolean doInBackground(Void... voids) {
				// Runs off the UI thread and returns the result of the resource fetch for this
				// comprensorio, honouring the cached flag.
				return GRInterface.getComprensorioResources(getActivity(), comprensorio, cached);
			}

			@Override
			protected void onPostExecute(Boolean ok) {
				// The dialog is dismissed before either branch, so it never outlives the task. A
				// fragment that has lost its view meanwhile has nothing to fill or leave.
				prgDia.dismiss();
				if (getView() == null)
					return;
				// Only a null result takes the error branch; a returned true or false both go on
				// to fill the buttons.
				if (ok != null)
					populateButtons((ViewGroup) getView().findViewById(R.id.homeColumn));
				else {
					Toast.makeText(getActivity(), R.string.generic_load_error, Toast.LENGTH_SHORT).show();
					// On failure the fragment removes itself by popping the back stack, returning
					// to the previous screen.
					getFragmentManager().popBackStack();
				}
			}
		};
		// The thread-pool executor lets this load run alongside other AsyncTasks instead of
		// waiting in the default serial queue.
		atCompData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Builds the button list in a fixed order: map, tour, route, SA, POI, each only if its flag is
	 * set, then INFO, which is always added. For example, with only hasMap and hasPOIs true the
	 * result is [MAP, POI, INFO]. The array is therefore never empty, and every entry is SMALL.
	 */
	protected HomeFragmentSkel.HomeButtonStruct[] homeLayoutConfig() {
		List<HomeFragmentSkel.HomeButtonStruct> dataz = new ArrayList<>();
		if (comprensorio.hasMap)
			dataz.add(new HomeFragmentSkel.HomeButtonStruct(HomeFragmentSkel.HomeButtonTarget.MAP, null, HomeFragmentSkel.HomeButtonSize.SMALL));
		if (comprensorio.hasTours)
			dataz.add(new HomeFragmentSkel.HomeButtonStruct(HomeFragmentSkel.HomeButtonTarget.TOUR, null, HomeFragmentSkel.HomeButtonSize.SMALL));
		if (comprensorio.hasRoutes)
			dataz.add(new HomeFragmentSkel.HomeButtonStruct(HomeFragmentSkel.HomeButtonTarget.ROUTE, null, HomeFragmentSkel.HomeButtonSize.SMALL));
		if (comprensorio.hasSAs)
			dataz.add(new HomeFragmentSkel.HomeButtonStruct(HomeFragmentSkel.HomeButtonTarget.SA, null, HomeFragmentSkel.HomeButtonSize.SMALL));
		if (comprensorio.hasPOIs)
			dataz.add(new HomeFragmentSkel.HomeButtonStruct(HomeFragmentSkel.HomeButtonTarget.POI, null, HomeFragmentSkel.HomeButtonSize.SMALL));
		dataz.add(new HomeFragmentSkel.HomeButtonStruct(HomeFragmentSkel.HomeButtonTarget.INFO, null, HomeFragmentSkel.HomeButtonSize.SMALL));
		return dataz.toArray(new HomeFragmentSkel.HomeButtonStruct[0]);
	}

	/**
	 * Appends to col without clearing it first, so calling this twice on the same column
	 * duplicates every button.
	 */
	protected void populateButtons(ViewGroup col) {
		LayoutInflater inf = LayoutInflater.from(getActivity());
		HomeFragmentSkel.HomeButtonStruct[] data = homeLayoutConfig();
		for (HomeFragmentSkel.HomeButtonStruct s : data)
			col.addView(forgeButton(col, inf, s));
	}

	/**
	 * The size selects one of three layouts and the target selects the label and icon. The view is
	 * inflated against col for its layout params but not attached; populateButtons adds it.
	 */
	protected View forgeButton(ViewGroup col, LayoutInflater inf, HomeFragmentSkel.HomeButtonStruct struct) {
		View res = null;
		switch (struct.size) {
			case LARGE:
				res = inf.inflate(R.layout.home_btbig, col, false);
				break;
			case MED:
				res = inf.inflate(R.layout.home_btmed, col, false);
				break;
			case SMALL:
				res = inf.inflate(R.layout.home_btsmall, col, false);
				break;
		}

		ViewHelper.setTextFont(res.findViewById(R.id.txtLabel), AppTheme.fontBold);

		switch (struct.target) {
			case MAP:
				((TextView) res.findViewById(R.id.txtLabel)).setText(R.string.map_lbl);
				((ImageView) res.findViewById(R.id.imgIcon)).setImageResource(R.drawable.ic_map);
				break;
			case ROUTE:
				((TextView) res.findViewById(R.id.txtLabel)).setText(R.string.tracks_home_lbl);
				((ImageView) res.findViewById(R.id.imgIcon)).setImageResource(R.drawable.ic_tracks);
				break;
			case TOUR:
				((TextView) res.findViewById(R.id.txtLabel)).setText(R.string.tours_home_lbl);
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
			case INFO:
				((TextView) res.findViewById(R.id.txtLabel)).setText(R.string.credits);
				((ImageView) res.findViewById(R.id.imgIcon)).setImageResource(R.drawable.ic_info);
				break;
		}
		// All buttons share this fragment as listener; the tag set on the next line is what
		// onClick uses to tell them apart.
		res.setOnClickListener(this);
		res.setTag(struct);
		return res;
	}

	@Override
	public void onClick(View v) {
		// Views that carry no HomeButtonStruct tag are ignored.
		if (v.getTag() == null)
			return;
		HomeFragmentSkel.HomeButtonStruct stru = (HomeFragmentSkel.HomeButtonStruct) v.getTag();
		switch (stru.target) {
			case MAP:
				FragmentHelpers.changeFragmentWithBack(getFragmentManager(), App.navigation.forgeGlobalMapFragment(getActivity(), comprensorio));
				break;
			case ROUTE:
				// Routes open when the device is online, or when at least one track for this
				// comprensorio is installed locally. Both branches open the same list fragment;
				// otherwise an offline toast is shown.
				if (HardwareHelper.isDeviceOnline(getActivity()))
					FragmentHelpers.changeFragmentWithBack(getFragmentManager(), App.navigation.forgeRouteListListFragment(getActivity(), comprensorio));
				else if (LocalStorage.getInstalledTrack(getActivity(), comprensorio).size() > 0)
					FragmentHelpers.changeFragmentWithBack(getFragmentManager(), App.navigation.forgeRouteListListFragment(getActivity(), comprensorio));
				else
					Toast.makeText(getActivity(), R.string.offline_data_not_available, Toast.LENGTH_LONG).show();
				break;
			case TOUR:
				// Tours follow the same online-or-installed rule as routes, using installed tours
				// instead of tracks.
				if (HardwareHelper.isDeviceOnline(getActivity()))
					FragmentHelpers.changeFragmentWithBack(getFragmentManager(), App.navigation.forgeTourListFragment(getActivity(), comprensorio));
				else if (LocalStorage.getInstalledTour(getActivity(), comprensorio).size() > 0)
					FragmentHelpers.changeFragmentWithBack(getFragmentManager(), App.navigation.forgeTourListFragment(getActivity(), comprensorio));
				else
					Toast.makeText(getActivity(), R.string.offline_data_not_available, Toast.LENGTH_LONG).show();
				break;
			case POI:
				// Points of interest open when the device is online or LocalStorage reports them
				// as stored offline.
				if (HardwareHelper.isDeviceOnline(getActivity()) || LocalStorage.arePOIsOffline(comprensorio))
					FragmentHelpers.changeFragmentWithBack(getFragmentManager(), App.navigation.forgePOIListFragment(comprensorio));
				else
					Toast.makeText(getActivity(), R.string.offline_data_not_available, Toast.LENGTH_LONG).show();
				break;
			case SA:
				// Accommodations use the same online-or-offline-copy test as points of interest.
				if (HardwareHelper.isDeviceOnline(getActivity()) || LocalStorage.areAccomodationsOffline(comprensorio))
					FragmentHelpers.changeFragmentWithBack(getFragmentManager(), App.navigation.forgeAccomodationListFragment(comprensorio));
				else
					Toast.makeText(getActivity(), R.string.offline_data_not_available, Toast.LENGTH_LONG).show();
				break;
			case INFO:
				// The info page is loaded from a URL in the web browser fragment, so it requires a
				// connection and has no offline fallback.
				if (HardwareHelper.isDeviceOnline(getActivity())) {
					// The URL is chosen by the current GRInterface language, and the same URL is
					// recorded for analytics.
					String url = comprensorio.getInfoUrl(GRInterface.getLanguage());
					if (AppConfig.ANALYTICS_REPORT)
						AnalyticsHelper.recPageDetail("info_" + comprensorio.pk, url);
					FragmentHelpers.changeFragmentWithBack(getFragmentManager(), WebBrowserFragmentSkel.forgeFragment(url));
				} else
					Toast.makeText(getActivity(), R.string.only_online_activity, Toast.LENGTH_LONG).show();
				break;
		}
	}

	/**
	 * Subclass hook that receives the freshly inflated layout; it is called before the header is
	 * set and the banner is hidden.
	 */
	protected abstract void customizeView(View lay);
}
