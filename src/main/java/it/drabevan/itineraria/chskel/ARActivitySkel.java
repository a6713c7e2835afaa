/*
 * Shows points of interest in augmented reality over the camera preview, with a radar in the
 * bottom-right corner. startForSlug checks the location and camera permissions, then launches the
 * activity with a fixed location and a data source in its intent extras, which the getters read
 * back. onCreate builds the camera, eye and radar views and gives them the shared point lists.
 * onResume starts location updates and the compass, and each accepted fix, at most one every 30 s,
 * starts a background load. That load fetches the resources of the category whose slug equals
 * AppConfig.AR_SLUG and refills the lists on the main thread. Tapping a point selects it, and
 * tapping it again opens its detail screen.
 */
package it.drabevan.itineraria.chskel;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.appunta.android.location.LocationFactory;
import com.appunta.android.orientation.Orientation;
import com.appunta.android.orientation.OrientationManager;
import com.appunta.android.point.Point;
import com.appunta.android.point.renderer.PointRenderer;
import com.appunta.android.point.renderer.impl.SimplePointRenderer;
import com.appunta.android.ui.AppuntaView;
import com.appunta.android.ui.CameraView;
import com.appunta.android.ui.EyeView;
import com.appunta.android.ui.RadarView;
import com.mapbox.android.core.location.LocationEngine;
import com.mapbox.android.core.location.LocationEngineCallback;
import com.mapbox.android.core.location.LocationEngineProvider;
import com.mapbox.android.core.location.LocationEngineRequest;
import com.mapbox.android.core.location.LocationEngineResult;

import it.drabevan.android.midalib.helpers.ABSHelper;
import it.drabevan.android.midalib.mapbox.MyLatLng;
import it.drabevan.itineraria.chskel.components.ARPoint;
import it.drabevan.itineraria.chskel.data.ARDataHelper;
import it.drabevan.itineraria.chskel.data.AnalyticsHelper;
import it.drabevan.itineraria.chskel.data.App;
import it.drabevan.itineraria.chskel.data.AppConfig;
import it.drabevan.itineraria.chskel.data.AppTheme;
import it.drabevan.itineraria.grlib.GRInterface;
import it.drabevan.itineraria.grlib.model.MBase;
import it.drabevan.itineraria.grlib.model.MCategory;
import it.drabevan.itineraria.grlib.model.MComprensorio;

import java.util.ArrayList;
import java.util.List;

public class ARActivitySkel extends AppCompatActivity {
	/**
	 * This is the same list instance that onCreate hands to eyView (radarPoints goes to rdView),
	 * so each load refills it in place instead of replacing it; unselectAllPoints walks it as
	 * well.
	 */
	private List<Point> arPoints;
	protected CameraView camView;
	protected RadarView rdView;
	protected EyeView eyView;

	private OrientationManager compass;
	/**
	 * The flag is static, so a pending second press is shared by every instance of this activity;
	 * it resets 3 s after the first press.
	 */
	private static boolean backPressed;
	private Handler handler = new Handler();

	protected PointRenderer arRenderer;
	protected PointRenderer radarRenderer;

	private AsyncTask<Void, Void, Pair<List<Point>, List<Point>>> asLoad;
	private List<Point> radarPoints;

	protected int markerSize;
	protected int markerTextColor;
	private LocationEngine locationEngine;
	private long lastLocTs = 0;
	private final long LOC_TS_TIMEOUT = 30000;

	/**
	 * Every point is cast to ARPoint, so every point drawn with this renderer must be an ARPoint.
	 */
	private PointRenderer pointRenderer = (Point point, Canvas canvas, Orientation orientation) -> {
		ARPoint p = (ARPoint) point;
		p.drawOnCanvas(canvas);
	};

	private OrientationManager.OnOrientationChangedListener orientationListener = new OrientationManager.OnOrientationChangedListener() {
		@Override
		public void onOrientationChanged(Orientation orientation) {
			eyView.setOrientation(orientation);
			// The phone rotation is read again on each sensor event, so the eye view follows the
			// device as it turns.
			eyView.setPhoneRotation(OrientationManager.getPhoneRotation(ARActivitySkel.this));
			rdView.setOrientation(orientation);
		}
	};

	private AppuntaView.OnPointPressedListener pointSelectorListener = new AppuntaView.OnPointPressedListener() {
		@Override
		public void onPointPressed(Point point) {
			// Selection takes two taps: the first tap selects only this point and starts a 3 s
			// timer that clears the selection. A tap on a point that is already selected opens its
			// detail, but only for ARPoint instances.
			if (point.isSelected()) {
				if (point instanceof ARPoint) {
					ARPoint arPoint = (ARPoint) point;
					dispatchDetail(arPoint.getRelatedObject());
				}
			} else {
				unselectAllPoints();
				point.setSelected(true);
				// Removing the pending reset first restarts the 3 s window for the new point, so
				// an earlier timer cannot clear it too soon.
				handler.removeCallbacks(resetSelected);
				handler.postDelayed(resetSelected, 3000);
			}
		}
	};
	private Runnable resetSelected = () -> unselectAllPoints();

	private static boolean canStart(FragmentActivity activity) {
		String[] permArray = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.CAMERA };
		for (String perm : permArray) {
			// The loop stops at the first missing permission and requests all three together; the
			// caller gets false and has to call again after the user answers.
			if (ContextCompat.checkSelfPermission(activity, perm) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(activity, permArray, 6606);
				return false;
			}
		}
		return true;
	}

	public static boolean startForSlug(FragmentActivity activity, Location staticLocation, MComprensorio comprensorio, boolean cached) {
		if (!canStart(activity)) {
			return false;
		}
		Intent intent = new Intent(activity, App.navigation.getARActivity());
		intent.putExtra("location", new MyLatLng(staticLocation));
		intent.putExtra("mode", "slug");
		intent.putExtra("comprensorio", comprensorio);
		// callDomain is null when no comprensorio is given, and getCallDomain then passes null to
		// the data calls.
		intent.putExtra("callDomain", comprensorio == null ? null : comprensorio.url());
		intent.putExtra("cached", cached);
		activity.startActivity(intent);
		return true;
	}

	protected Location getStaticLocation() {
		// This needs the location extra that startForSlug writes.
		MyLatLng mylatlng = (MyLatLng) getIntent().getExtras().getSerializable("location");
		return LocationFactory.createLocation(mylatlng.getLatitude(), mylatlng.getLongitude());
	}

	protected boolean getCached() {
		return getIntent().getBooleanExtra("cached", false);
	}

	protected String getCallDomain() {
		return getIntent().getStringExtra("callDomain");
	}

	protected MComprensorio getComprensorio() {
		return (MComprensorio) getIntent().getSerializableExtra("comprensorio");
	}

	public int getMarkerSize() {
		return markerSize;
	}

	public int getMarkerTextColor() {
		return markerTextColor;
	}

	public PointRenderer getRadarRenderer() {
		return radarRenderer;
	}

	public PointRenderer getArRenderer() {
		return arRenderer;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before any content is set, so this has to come before
		// setContentView in initLayout.
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		locationEngine = LocationEngineProvider.getBestLocationEngine(this);
		// initLayout must run first: initAB needs the toolbar from the layout, and initAREngine
		// and the point lists below need camView, eyView and rdView.
		initLayout();
		initAB();
		initResources();
		initAREngine(getStaticLocation());

		asLoad = null;
		eyView.setPoints(arPoints = new ArrayList<>());
		rdView.setPoints(radarPoints = new ArrayList<>());
		compass = new OrientationManager(this, OrientationManager.AxisMode.MODE_AR, orientationListener);

		if (AppConfig.ANALYTICS_REPORT) {
			AnalyticsHelper.recAROpen();
		}
	}

	protected void initAB() {
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		try {
			// An alpha of 180 out of 255 makes the toolbar partly see-through over the camera; any
			// exception here, such as a missing background, is ignored.
			findViewById(R.id.toolbar).getBackground().setAlpha(180);
		} catch (Exception e) {
			// no-op
		}
		ABSHelper.setTitleWithFont(this, AppTheme.fontBold, AppConfig.APP_NAME);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	protected void initLayout() {
		setContentView(R.layout.ar_activity);

		FrameLayout rootFrame = findViewById(R.id.rootFrame);
		camView = new CameraView(this);
		// In a FrameLayout, views added later draw on top, so the eye view with its markers sits
		// over the camera preview.
		rootFrame.addView(camView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		eyView = new EyeView(this);
		rootFrame.addView(eyView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		FrameLayout radarFrame = new FrameLayout(this);
		rdView = new RadarView(this);
		rdView.setBackgroundResource(R.drawable.bkg_small);
		radarFrame.addView(rdView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// The radar gets a square frame of side ar_radar_size, pinned to the bottom-right corner.
		int radarRawSize = (int) getResources().getDimension(R.dimen.ar_radar_size);
		FrameLayout targetFrame = findViewById(R.id.radarFrame);
		targetFrame.addView(radarFrame, new FrameLayout.LayoutParams(radarRawSize, radarRawSize, Gravity.BOTTOM | Gravity.RIGHT));
	}

	protected void initResources() {
		markerSize = getResources().getDimensionPixelSize(R.dimen.ar_marker_size);
		markerTextColor = getResources().getColor(R.color.quasinero);
	}

	private void initAREngine(Location staticLocation) {
		// The range starts unlimited; after each load, the radar's range is set to what
		// ARDataHelper.extractMaxDistance gives for the radar points.
		eyView.setMaxDistance(Double.MAX_VALUE);
		rdView.setMaxDistance(Double.MAX_VALUE);
		eyView.setLocation(staticLocation);
		rdView.setLocation(staticLocation);

		eyView.setOnPointPressedListener(pointSelectorListener);
		arRenderer = pointRenderer;
		radarRenderer = new SimplePointRenderer();
		rdView.setRotableBackground(R.drawable.arrow);
	}

	protected void startLocationEngine() {
		// Requests a fix every 1000 ms at high accuracy, delivered on the main looper, so locUpd
		// runs on the UI thread alongside onPostExecute and lastLocTs is only touched from that
		// thread.
		LocationEngineRequest request = new LocationEngineRequest.Builder(1000)
				.setPriority(LocationEngineRequest.PRIORITY_HIGH_ACCURACY).build();
		locationEngine.requestLocationUpdates(request, locUpd, getMainLooper());
	}

	protected void stopLocationEngine() {
		locationEngine.removeLocationUpdates(locUpd);
	}

	/**
	 * Runs on a background thread. If no category has the slug AR_SLUG, both lists come back empty
	 * and the caller clears the points on screen. first holds the eye-view points, with icons
	 * sized to ar_marker_size, and second holds the radar points.
	 */
	protected Pair<List<Point>, List<Point>> loadData(AsyncTask task, Location staticLocation) {
		List<Point> radarList = new ArrayList<>();
		List<Point> poiList = new ArrayList<>();

		List<MCategory> list = GRInterface.getCategoryList(this, GRInterface.GRResourceType.POI, getCached(), getCallDomain());
		MCategory arCategory = null;
		for (MCategory cat : list) {
			if (AppConfig.AR_SLUG.equals(cat.slug)) {
				arCategory = cat;
				break;
			}
		}

		if (arCategory != null) {
			List<MBase> mlist = GRInterface.getBaseResourceList(this, arCategory, getCached(), getCallDomain());

			List<? extends Point> forgeRadarPoints = ARDataHelper.forgeARRadarItems(this, mlist);
			radarList.addAll(forgeRadarPoints);

			List<? extends Point> forgePoints = ARDataHelper.forgeARItems(
					this,
					mlist,
					arCategory.getIcon(getResources().getDimensionPixelSize(R.dimen.ar_marker_size), getCached(), this));
			poiList.addAll(forgePoints);
		}
		return new Pair<>(poiList, radarList);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// refreshData resets the throttle, so the last known fix, or else the first live one,
		// always starts a load.
		startLocationEngine();
		refreshData();

		compass.startSensor();
		if (rdView != null) {
			rdView.startView();
		}
		if (eyView != null) {
			eyView.startView();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		compass.stopSensor();
		stopLocationEngine();
		// onResume loads again from the next fix.
		if (asLoad != null) {
			asLoad.cancel(true);
			asLoad = null;
		}
		camView.stopCamera();
		rdView.stopView();
		eyView.stopView();
	}

	private void unselectAllPoints() {
		for (Point p : arPoints) {
			p.setSelected(false);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	protected void refreshData() {
		// Zero is older than any now − 30000, so the next fix always passes tsOkForUpdate.
		lastLocTs = 0;
		locationEngine.getLastLocation(locUpd);
	}

	protected LocationEngineCallback<LocationEngineResult> locUpd = new LocationEngineCallback<LocationEngineResult>() {
		@Override
		public void onSuccess(LocationEngineResult result) {
			Location loc = result.getLastLocation();
			// Null fixes, and fixes within 30 s of the last accepted one, are dropped; onFailure
			// ignores errors, so nothing loads until a usable fix arrives.
			if (loc != null && tsOkForUpdate()) {
				startRefreshData(loc);
				updateTs();
			}
		}

		@Override
		public void onFailure(Exception exception) {
		}
	};

	private boolean tsOkForUpdate() {
		// For example, after a fix accepted at T, a fix at T+10 s fails the check T < T−20000,
		// while one at T+31 s passes T < T+1000.
		return lastLocTs < System.currentTimeMillis() - LOC_TS_TIMEOUT;
	}

	private void updateTs() {
		lastLocTs = System.currentTimeMillis();
	}

	protected synchronized void startRefreshData(Location staticLocation) {
		// Cancelling the previous task stops its onPostExecute from running, so only data for the
		// latest location reaches the views.
		if (asLoad != null) {
			asLoad.cancel(true);
			asLoad = null;
		}
		asLoad = new AsyncTask<Void, Void, Pair<List<Point>, List<Point>>>() {
			@Override
			protected void onPreExecute() {
				setProgressVisibile(true);
			}

			@Override
			protected Pair<List<Point>, List<Point>> doInBackground(Void... params) {
				return loadData(this, staticLocation);
			}

			@Override
			protected void onPostExecute(Pair<List<Point>, List<Point>> result) {
				if (result != null) {
					// The lists are locked because the views hold the same instances;
					// correctAltitude adjusts the new points against the fix before they are
					// added.
					synchronized (arPoints) {
						arPoints.clear();
						ARDataHelper.correctAltitude(result.first, staticLocation);
						arPoints.addAll(result.first);
					}
					synchronized (radarPoints) {
						radarPoints.clear();
						radarPoints.addAll(result.second);
					}

					// An altitude of exactly 0 is replaced with the value
					// ARDataHelper.extractAverageAltitude gives for the AR points plus 1 m; for
					// example, 210 becomes 211.
					if (staticLocation.getAltitude() == 0) {
						staticLocation.setAltitude(ARDataHelper.extractAverageAltitude(result.first) + 1.0);
					}

					eyView.setPosition(staticLocation);
					rdView.setPosition(staticLocation);
					// The radar range now follows the loaded data, replacing the unlimited value
					// set in initAREngine.
					double maxDist = ARDataHelper.extractMaxDistance(result.second);
					rdView.setMaxDistance(maxDist);
				}
				// The bar is hidden whether or not a result arrived.
				setProgressVisibile(false);
			}
		};
		asLoad.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void onBackPressed() {
		// A first back press only shows a hint; a second press within 3 s closes the activity.
		if (!backPressed) {
			Toast.makeText(this, R.string.ar_press_back_again, Toast.LENGTH_SHORT).show();
			backPressed = true;
			new Handler().postDelayed(() -> backPressed = false, 3000);
		} else {
			finish();
		}
	}

	protected void dispatchDetail(Object related) {
		// Only MBase objects open a detail screen; any other related object is ignored.
		if (related instanceof MBase) {
			MBase arItem = (MBase) related;
			startActivity(App.navigation.forgePointDetailIntent(this, arItem, getCached(), getComprensorio(), null));
		}
	}

	public void setProgressVisibile(boolean visible) {
		findViewById(R.id.toolbar_progress_bar).setVisibility(visible ? View.VISIBLE : View.GONE);
	}
}
