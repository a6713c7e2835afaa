/*
 * Lists the comprensori and opens the detail screen for the one tapped, passing along the same
 * "cached" flag. The list comes from a background task that returns either GRInterface results or,
 * in cached mode, the installed comprensori from LocalStorage, while a progress bar covers the
 * content. The loaded list is kept in contents, so a recreated view reuses it without loading
 * again. onPause cancels a running load and onResume restarts it if nothing was loaded yet.
 */
package it.drabevan.itineraria.chskel.fragments.localnet;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import it.drabevan.android.midalib.graphics.ViewHelper;
import it.drabevan.android.midalib.helpers.ABSHelper;
import it.drabevan.android.midalib.helpers.FragmentHelpers;
import it.drabevan.itineraria.chskel.R;
import it.drabevan.itineraria.chskel.data.AnalyticsHelper;
import it.drabevan.itineraria.chskel.data.App;
import it.drabevan.itineraria.chskel.data.AppConfig;
import it.drabevan.itineraria.chskel.data.AppTheme;
import it.drabevan.itineraria.chskel.data.LocalStorage;
import it.drabevan.itineraria.grlib.GRInterface;
import it.drabevan.itineraria.grlib.GRUtils;
import it.drabevan.itineraria.grlib.model.MComprensorio;

import java.util.ArrayList;
import java.util.List;

public class LocalNetListFragmentSkel extends Fragment {
	//
	// Data
	//
	protected boolean cached = false;
	/**
	 * Held so that onPause can cancel the load and onResume can tell whether it was cancelled.
	 */
	private AsyncTask<Void, Void, List<MComprensorio>> asLoad;
	/**
	 * Stays null until a load succeeds; it lives on the fragment, not the view, so it survives
	 * view recreation.
	 */
	private List<MComprensorio> contents;
	//
	// UI
	//
	private AdapterView.OnItemClickListener itemClickListener = (parent, v, position, id) -> {
		MComprensorio comp = (MComprensorio) parent.getItemAtPosition(position);
		// The detail fragment receives the same cached flag, so it reads from the same source as
		// this list.
		FragmentHelpers.changeFragmentWithBack(getFragmentManager(), App.navigation.forgeLocalNetDetailFragment(comp, cached));
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.cached = getArguments().getBoolean("cached");

		if (AppConfig.ANALYTICS_REPORT)
			AnalyticsHelper.recLocalNetList();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View res = inflater.inflate(R.layout.list_fragment, container, false);
		((ListView) res.findViewById(R.id.lvContent)).setOnItemClickListener(itemClickListener);
		ViewHelper.setProgressIndeterminateColor(res.findViewById(R.id.prgBar), AppTheme.COLOR_ACCENT_R);
		// The top buttons area of the shared list layout is hidden on this screen.
		res.findViewById(R.id.topButtons).setVisibility(View.GONE);
		return res;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		ABSHelper.setTitleWithFont((AppCompatActivity) getActivity(), AppTheme.fontBold, R.string.localnet_home_lbl);

		// contents is non-null when only the view was rebuilt, for example on return from the
		// detail screen, so the list is shown straight away.
		if (contents == null)
			loadData();
		else {
			getView().findViewById(R.id.prgBar).setVisibility(View.GONE);
			getView().findViewById(R.id.scrContent).setVisibility(View.VISIBLE);
			setupUI();
		}
	}

	protected void loadData() {
		asLoad = new AsyncTask<Void, Void, List<MComprensorio>>() {

			@Override
			protected void onPreExecute() {
				getView().findViewById(R.id.scrContent).setVisibility(View.INVISIBLE);
				getView().findViewById(R.id.prgBar).setVisibility(View.VISIBLE);
			}

			@Override
			protected List<MComprensorio> doInBackground(Void... voids) {
				// In network mode the cached argument is always false here; in cached mode the
				// installed comprensori are copied into a new ArrayList for the adapter.
				if (!cached)
					return GRInterface.getComprensori(getActivity(), cached);
				else
					return new ArrayList<>(LocalStorage.getInstalledComprensori());
			}

			@Override
			protected void onPostExecute(List<MComprensorio> comprensoris) {
				// Only a null list counts as a failure; an empty list is shown as an empty list.
				if (comprensoris != null) {
					LocalNetListFragmentSkel.this.contents = comprensoris;
					getView().findViewById(R.id.prgBar).setVisibility(View.GONE);
					getView().findViewById(R.id.scrContent).setVisibility(View.VISIBLE);
					setupUI();
				} else {
					Toast.makeText(getActivity(), R.string.generic_load_error, Toast.LENGTH_SHORT).show();
					// On failure the screen closes through the activity's back handling after the
					// error toast.
					getActivity().onBackPressed();
				}
			}
		};
		asLoad.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	protected void setupUI() {
		((ListView) getView().findViewById(R.id.lvContent)).setAdapter(new ArrayAdapter<MComprensorio>(getActivity(), R.layout.comprensori_list_item, R.id.txtLabel, contents) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				return setupRow(super.getView(position, convertView, parent), getItem(position));
			}
		});
	}

	protected View setupRow(View row, MComprensorio corp) {
		// Rows with no image show the accent colour resource in imgBg; rows with an image load it
		// through GRUtils, honouring the cached flag.
		if (corp.image != null)
			GRUtils.imageLoad((ImageView) row.findViewById(R.id.imgBg), corp.image, cached);
		else
			((ImageView) row.findViewById(R.id.imgBg)).setImageResource(AppTheme.COLOR_ACCENT_R);
		((TextView) row.findViewById(R.id.txtLabel)).setText(corp.name);
		ViewHelper.setTextFont(row.findViewById(R.id.txtLabel), AppTheme.fontBold);
		return row;
	}

	@Override
	public void onResume() {
		super.onResume();
		// A load cancelled by onPause starts again.
		if (contents == null && asLoad != null && asLoad.isCancelled())
			loadData();
	}

	@Override
	public void onPause() {
		super.onPause();
		// A cancelled AsyncTask skips onPostExecute, so no view is touched after pausing. contents
		// stays null, and onResume loads again.
		if (asLoad != null)
			asLoad.cancel(true);
	}
}
