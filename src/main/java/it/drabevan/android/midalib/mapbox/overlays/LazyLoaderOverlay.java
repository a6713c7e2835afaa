/*
 * Reloads map data off the main thread whenever the camera comes to rest somewhere new. Each
 * camera-idle event compares the current camera with the one from the last reload. A real change
 * calls startRefresh, which waits 350 ms before running updateJob and restarts that wait on every
 * new call. updateJob cancels any running load, calls the listener's runUpdate in the background,
 * and passes a non-null result to processToMap, reporting progress through updateRunning. pause
 * and resume switch all of this on and off through okForRunning, and quitAll detaches the overlay
 * for good.
 */
package it.drabevan.android.midalib.mapbox.overlays;

import android.os.AsyncTask;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import it.drabevan.android.midalib.mapbox.MapData;
import it.drabevan.android.midalib.mapbox.MapViewHelper;

public class LazyLoaderOverlay implements MapboxMap.OnCameraIdleListener {
	private static final int START_DELAY = 350;
	/**
	 * Distance in metres, as returned by LatLng.distanceTo, that the camera target may drift from
	 * the last reload position before a reload is due.
	 */
	private static final double SCROLL_THRESHOLD = 75;

	private MapViewHelper mapView;
	private CameraPosition lastCameraPos;

	private LazyLoaderListener callback;

	private AsyncTask<Void, Void, MapData> loadTask = null;
	private boolean okForRunning = true;

	public LazyLoaderOverlay(MapViewHelper mapView, LazyLoaderListener callback) {
		this.mapView = mapView;
		this.lastCameraPos = null;
		this.callback = callback;
		// The listener is registered at once, so getRealMap() must already return the map when the
		// overlay is built.
		mapView.getRealMap().addOnCameraIdleListener(this);
	}

	public void resume() {
		okForRunning = true;
		// A reload is scheduled even if the camera has not moved, so data that was skipped during
		// the pause gets refreshed.
		startRefresh();
	}

	public void pause() {
		okForRunning = false;
		quitCurrent();
	}

	@Override
	public void onCameraIdle() {
		if (mapView == null) {
			return;
		}
		if (!okForRunning) {
			return;
		}
		CameraPosition cameraPosition = mapView.getCameraPosition();
		// Small moves are measured from the position of the last reload, so that they add up.
		if (!isSameCameraPosition(lastCameraPos, cameraPosition)) {
			startRefresh();
			lastCameraPos = cameraPosition;
		}
	}

	public void startRefresh() {
		if (!okForRunning) {
			return;
		}
		if (mapView != null && mapView.getMapView() != null) {
			// Removing the pending job first debounces the calls: a burst of calls within 350 ms
			// gives a single load, 350 ms after the last call.
			mapView.getMapView().removeCallbacks(updateJob);
			mapView.getMapView().postDelayed(updateJob, START_DELAY);
		}
	}

	public void quitCurrent() {
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
	}

	public void quitAll() {
		quitCurrent();
		if (mapView != null && mapView.getMapView() != null) {
			mapView.getMapView().removeCallbacks(updateJob);
			if (mapView.getRealMap() != null)
				mapView.getRealMap().removeOnCameraIdleListener(this);
			// With mapView cleared, later camera events and any job that still runs return without
			// doing anything.
			mapView = null;
		}
		callback = null;
	}

	private Runnable updateJob = new Runnable() {
		@Override
		public synchronized void run() {
			if (loadTask != null) {
				loadTask.cancel(true);
				loadTask = null;
			}
			if (mapView == null || callback == null) {
				return;
			}

			final CameraPosition camPosition = mapView.getCameraPosition();
			final LatLngBounds mapVisibleArea = mapView.getVisibleArea();

			loadTask = new AsyncTask<Void, Void, MapData>() {
				@Override
				protected void onPreExecute() {
					if (callback != null) {
						callback.updateRunning(true);
					}
				}

				@Override
				protected MapData doInBackground(Void... params) {
					// Read once: quitAll may clear the field on the main thread meanwhile.
					LazyLoaderListener listener = callback;
					if (camPosition == null || mapVisibleArea == null || listener == null) {
						// Cancelling sends the task to onCancelled instead of onPostExecute, and
						// onCancelled switches the progress indicator off.
						cancel(true);
						return null;
					}
					return listener.runUpdate(mapVisibleArea, camPosition);
				}

				@Override
				protected void onCancelled() {
					// A task replaced by a newer one leaves the field and the indicator to it.
					if (loadTask == this) {
						loadTask = null;
					}
					if (callback != null && loadTask == null) {
						callback.updateRunning(false);
					}
				}

				@Override
				protected void onPostExecute(MapData mapData) {
					// A result that arrives after a pause, or after quitAll has cleared mapView,
					// is dropped but still turns the indicator off.
					if (mapData != null && mapView != null && okForRunning) {
						mapView.processToMap(mapData);
					}
					if (callback != null) {
						callback.updateRunning(false);
					}
					loadTask = null;
				}
			};
			loadTask.execute();
		}
	};

	/**
	 * A null previous position counts as different, so the first idle event always reloads; a null
	 * current position counts as the same, so nothing loads. Zoom levels are compared after
	 * rounding: 12.4 and 12.6 round to 12 and 13 and trigger a reload, while 12.6 and 13.4 both
	 * round to 13 and do not. At the same rounded zoom, a target 50 m away counts as the same and
	 * one 80 m away does not.
	 */
	private static boolean isSameCameraPosition(CameraPosition one, CameraPosition two) {
		if (one == null) {
			return false;
		}
		if (two == null) {
			return true;
		}
		if (Math.round(one.zoom) != Math.round(two.zoom)) {
			return false;
		}
		return one.target.equals(two.target) || one.target.distanceTo(two.target) <= SCROLL_THRESHOLD;
	}

	public interface LazyLoaderListener {
		MapData runUpdate(LatLngBounds visibleArea, CameraPosition cameraPosition);

		void updateRunning(boolean running);
	}
}
