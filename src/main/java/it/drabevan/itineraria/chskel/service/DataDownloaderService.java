/*
 * Downloads points of interest, accommodations, or a single track with its tour into GRCache for
 * offline use, and records what was installed in LocalStorage. A caller builds the arguments with
 * one of the static forge methods and starts the service. onStartCommand refuses the job if
 * LocalStorage reports a running download or the device is offline; otherwise it marks a download
 * as running and startWork shows a progress notification and runs an AsyncTask. The task picks
 * runPOIsTask, runAccomodationsTask or runTrackTask from the "content" key, and these report
 * progress and poll for cancellation through DownloaderServiceCallback. onPostExecute saves the
 * result, replaces the notification and stops the service; onDestroy cancels any task and clears
 * the downloading flag. The track and tour travel from forgeTrackArgs to the task through the
 * static fields tmpTrack and tmpTour, not through the bundle.
 */
package it.drabevan.itineraria.chskel.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import com.nostra13.universalimageloader.core.ImageLoader;

import it.drabevan.android.midalib.helpers.HardwareHelper;
import it.drabevan.itineraria.chskel.R;
import it.drabevan.itineraria.chskel.data.AppConfig;
import it.drabevan.itineraria.chskel.data.LocalStorage;
import it.drabevan.itineraria.grlib.GRCache;
import it.drabevan.itineraria.grlib.GRInterface;
import it.drabevan.itineraria.grlib.model.MBase;
import it.drabevan.itineraria.grlib.model.MCategory;
import it.drabevan.itineraria.grlib.model.MComprensorio;
import it.drabevan.itineraria.grlib.model.MTrack;
import it.drabevan.itineraria.grlib.model.lites.MTourLite;

import java.io.ByteArrayOutputStream;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles all the data downloading stuff... of course :)
 */
public class DataDownloaderService extends Service {

    // Constants
    /** Unique Identification Number for the Notification. */
    public static final int notiID_map = 200;
    /** The name of the channel for notifications. */
    public static final String notiCHANNEL = "GeoRouterAppSkel";

    /** Required bundle arguments. */
    public static final String BundleIdentifier = "it.drabevan.itineraria.chskel.DataDownloaderService.args";


    // Notications
    protected static final int notiID = 200;
    /**
     * One builder serves the whole job: onProgressUpdate changes its progress and posts it again
     * under notiID, and onPostExecute swaps it for a new builder that holds the final message.
     */
    protected Notification.Builder notB;
    /**
     * Fetched in onCreate; startWork, the task callbacks and onPostExecute use it to create the
     * channel and to post or cancel notiID.
     */
    protected NotificationManager notMG;
    // Accessory task & holder for resumed service
    protected Intent currentIntent = null;
    // Arguments
    protected Bundle args;


    /**
     * Asyncronous Worker.
     */
    protected AsyncTask<Void, Integer, Boolean> asT;


    // Utils

    public static Bundle forgePOIArgs(MComprensorio comp) {
        // The "pois" value selects runPOIsTask in doInBackground, the POI branch in onPostExecute
        // and the label in getDataTitle.
        Bundle args = new Bundle();
        args.putString("content","pois");
        args.putSerializable("comprensorio", comp);
        // Clears any track and tour left by an earlier forgeTrackArgs, but not while a download
        // that may use them runs (this job is then refused).
        if (!LocalStorage.isSomethingDownloading()) {
            tmpTour = null;
            tmpTrack = null;
        }
        return args;
    }

    /**
     * Same pattern as forgePOIArgs with content "accomodations", which selects
     * runAccomodationsTask and setInstalledAccomodations.
     */
    public static Bundle forgeAccomodationArgs(MComprensorio comp) {
        Bundle args = new Bundle();
        args.putString("content","accomodations");
        args.putSerializable("comprensorio", comp);
        if (!LocalStorage.isSomethingDownloading()) {
            tmpTour = null;
            tmpTrack = null;
        }
        return args;
    }

    // When downloading a track, keep some vital data because they will be useful later
    // (like saving data into localstorage)
    protected static MTourLite tmpTour;
    /**
     * Read by getDataTitle, runTrackTask and onPostExecute; only forgeTrackArgs sets it to a
     * track, and the POI and accommodation forges reset it to null.
     */
    protected static MBase tmpTrack;

    /**
     * The track and tour are kept in static fields rather than in the bundle; only the
     * comprensorio travels in args. These fields are shared by every instance, so no forge call
     * changes them while a download is running (the new job is then refused).
     */
    public static Bundle forgeTrackArgs(MBase track, MTourLite tour, MComprensorio comp) {
        // No "track" key goes into the bundle; runTrackTask later adds "track_full" to the same
        // bundle for the map download.
        Bundle args = new Bundle();
        args.putString("content","track");
        if (!LocalStorage.isSomethingDownloading()) {
            tmpTrack = track;
            tmpTour = tour;
        }
        args.putSerializable("comprensorio", comp);
        return args;
    }

    /**
     * Builds the name quoted in the notification text, so args must already hold the bundle; for a
     * track it uses tmpTrack's name, and any other content value yields "???".
     */
    protected String getDataTitle() {
        if(args.getString("content","").equals("pois"))
            return getString(R.string.pois_lbl);
        else if(args.getString("content","").equals("accomodations"))
            return getString(R.string.accomodations_lbl);
        else if(args.getString("content","").equals("track"))
            return tmpTrack.name;
        return "???";
    }
	

    // More Utils
    protected MComprensorio getComprensorio() {
        // Returns whatever the forge method stored, which can be null; callers check for null
        // before they use the comprensorio.
        return (MComprensorio) args.getSerializable("comprensorio");
    }
	
	/**
	 * Resource and category RPCs go to the comprensorio's own url when there is one, else to the
	 * main domain; runComprensorioTask always calls the main domain instead.
	 */
	protected String getCallDomain() {
		MComprensorio comp = getComprensorio();
		if(comp!=null)
			return comp.url();
		else
			return GRInterface.getMainDomain();
	}

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service only runs through start requests.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored here because startWork and the AsyncTask callbacks post notifications through it.
        this.notMG = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    /**
     * Boot async stuff
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Keep stuff from intent.
        // Intent has not to be used for resuming service onCreate callback

        if(this.args==null) {
            // Args are read only when this instance has none yet, so a second start request that
            // reaches a running instance is ignored.
            this.args = intent.getBundleExtra(BundleIdentifier);

            // Only start a download if no download is already being performed and the device is online
            if(LocalStorage.isSomethingDownloading() || !HardwareHelper.isDeviceOnline(this))
                stopSelf();
            else {
                // Sets the flag before any work starts, so later start requests and the forge
                // methods see the download as running.
                LocalStorage.setSomethingDownloading(this.args.getString("content"));

                // Guards against a second AsyncTask in the same instance.
                if(asT==null) {
                    // Kept for the abort intent in startWork; a non-null value also tells
                    // onDestroy that this instance owns the downloading flag.
                    currentIntent = intent;
                    startWork();
                }
            }
        }

        // The system does not recreate the service after killing it, so an interrupted job is not
        // resumed.
        return START_NOT_STICKY;
    }


    /**
     * Cancels the running task when connectivity is lost; the sticky broadcast delivered at
     * registration only repeats the last state, so it is ignored and cannot cancel a task that has
     * only just started.
     */
    private BroadcastReceiver connectivityUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(!this.isInitialStickyBroadcast() && !HardwareHelper.isDeviceOnline(context) && asT!=null)
                asT.cancel(true);
        }
    };


    /**
     * Runs only from onStartCommand after args and currentIntent are set, since getDataTitle and
     * the abort intent both need them.
     */
    protected void startWork() {
        // Monitor internet connectivity
        registerReceiver(connectivityUpdateReceiver,new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION));

        // Wraps the abort intent built from currentIntent for the cancel button;
        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with request code 0 for the same
        // intent.
        PendingIntent noPt_abort = PendingIntent.getActivity(DataDownloaderService.this, 0, AbortReceiver.getServiceAbort(this, currentIntent), PendingIntent.FLAG_CANCEL_CURRENT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android 8 and later a notification needs a channel; low importance means the
            // download notice makes no sound.
            NotificationChannel mChannel = new NotificationChannel(notiCHANNEL, AppConfig.APP_NAME, NotificationManager.IMPORTANCE_LOW);
            notMG.createNotificationChannel(mChannel);
        }

        // Starts as an ongoing notification with an indeterminate bar (max 100, indeterminate
        // true) and a cancel action that fires noPt_abort.
        notB = new Notification.Builder(DataDownloaderService.this).setContentTitle(AppConfig.APP_NAME)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentText(String.format(getString(R.string.dw_not_doing),"'"+this.getDataTitle()+"'"))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(android.R.string.cancel), noPt_abort)
                .setOngoing(true).setProgress(100, 0, true);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            notB.setChannelId(notiCHANNEL);
        notMG.notify(DataDownloaderService.notiID, notB.build());

        // Launch
        asT = new AsyncTask<Void, Integer, Boolean>() {

            // Starting at -1 means the first value that gets published must be above 0, so the
            // initial setProgress(-1) and a 0 keep the bar indeterminate.
            int lastProgress = -1;
            protected DownloaderServiceCallback downloadCB = new DownloaderServiceCallback() {
                @Override
                public boolean abortTask() {
                    // Becomes true after asT.cancel from the connectivity receiver or onDestroy;
                    // the run methods poll it before each resource.
                    return isCancelled();
                }

                @Override
                public void setProgress(int perc) {
                    // A value is published only when it is at least two points above the last one,
                    // which thins out notification updates: after 10, an 11 is dropped and a 12 is
                    // shown.
                    if(perc>lastProgress+1) { // perc can increase quickly
                        publishProgress(perc);
                        lastProgress = perc;
                    }
                }
            };


            @Override
            protected Boolean doInBackground(Void... params) {
                // Three outcomes reach onPostExecute: true for success, false for an unknown
                // content value or an abort, and null when any exception escapes a run method.
                try {
                    if(args.getString("content","").equals("pois")) {
                        return runPOIsTask(downloadCB);
                    } else if(args.getString("content","").equals("accomodations")) {
                        return runAccomodationsTask(downloadCB);
                    } else if(args.getString("content","").equals("track")) {
                        return runTrackTask(downloadCB);
                    }
                    return false;
                } catch (Exception e) {
                    // Null is kept apart from false so that onPostExecute can just remove the
                    // notification.
                    return null;
                }
            }

            /**
             * Update progressbar.
             * @param values Current progress.
             */
            @Override
            protected void onProgressUpdate(Integer... values) {
                // The first published value turns the bar from indeterminate into a determinate
                // 0..100 bar.
                notB.setProgress(100, values[0], false);
                notMG.notify(DataDownloaderService.notiID, notB.build());
            }

            /**
             * Do additional stuff on exit.
             */
            @Override
            protected void onCancelled(Boolean result) {
                // After cancel, AsyncTask calls this instead of onPostExecute, so the job is
                // routed into the failure branch: the flag is cleared, a failed notice is shown
                // and the service stops.
                this.onPostExecute(false);
            }

            /**
             * Do additional stuff on exit.
             */
            @Override
            protected void onPostExecute(Boolean result) {
                // An exception ends with no final notice and without clearing the flag here;
                // onDestroy clears it after stopSelf because currentIntent is set.
                if (result == null) {
                    // The task ended with an exception: just remove the notification
                    notMG.cancel(notiID);
                } else {
                    // For a track, onPostExecute reads "track_full", which runTrackTask put into
                    // args, and passes it to LocalStorage.startMapDownload.
                    if(result) {
                        // Save installation data

                        // Set installed comprensorio
                        if(getComprensorio()!=null)
                            LocalStorage.setInstalledComprensorio(getComprensorio());

                        // Set what was installed
                        if(args.getString("content","").equals("pois")) {
                            // The installed state is stored per comprensorio, and may be stored
                            // with a null one when the bundle had none.
                            LocalStorage.setInstalledPOIs(true, getComprensorio());
                        } else if(args.getString("content","").equals("accomodations")) {
                            LocalStorage.setInstalledAccomodations(true, getComprensorio());
                        } else if(args.getString("content","").equals("track")) {
                            // Set tour, if neccessary
                            if(tmpTour!=null)
                                LocalStorage.setInstalledTour(tmpTour, getComprensorio());

                            // Set track
                            LocalStorage.setInstalledTrack(tmpTrack, getComprensorio());


                            // Start the map download for the full track
                            LocalStorage.startMapDownload(DataDownloaderService.this, (MTrack)args.getSerializable("track_full"), getComprensorio());
                        }

                        // Build Notification
                        notB = new Notification.Builder(DataDownloaderService.this).setContentTitle(AppConfig.APP_NAME)
                                .setContentText(String.format(getString(R.string.dw_not_done),"'"+getDataTitle()+"'"))
                                .setSmallIcon(R.drawable.not_done).setProgress(0, 0, false).setOngoing(false);
                    } else {
                        // Failure clears the flag at once; success leaves it to onDestroy, which
                        // runs after stopSelf.
                        LocalStorage.setSomethingDownloading(null); // Job failed, no download is running

                        // Build Notification
                        notB = new Notification.Builder(DataDownloaderService.this).setContentTitle(AppConfig.APP_NAME)
                                .setContentText(String.format(getString(R.string.dw_not_failed),"'"+getDataTitle()+"'"))
                                .setSmallIcon(R.drawable.not_failed).setProgress(0, 0, false).setOngoing(false);
                    }

                    // Whatever happened, run listener
                    if(LocalStorage.offlineNotification != null)
                        try {
                            // Errors from the listener are swallowed, so the final notification
                            // and stopSelf still run.
                            LocalStorage.offlineNotification.run();
                        } catch(Exception e) {}

                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        notB.setChannelId(notiCHANNEL);
                    // Cancelling first removes the ongoing progress notice before the final,
                    // dismissable one is posted under the same id.
                    notMG.cancel(notiID);
                    notMG.notify(notiID, notB.build());
                }

                // Cleared before stopSelf, so onDestroy finds no task to cancel.
                asT = null;
                stopSelf();
            }
        };
        // The thread pool lets this task run beside other AsyncTasks instead of waiting in the
        // default serial queue.
        asT.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void)null);
    }

    @Override
    public void onDestroy() {
        // Reached when the service is destroyed while work is running; the run loops see abortTask
        // return true and onCancelled then reports failure.
        if(asT!=null)
            asT.cancel(true);
        // This runs on every destroy of a service that started its work; success paths therefore
        // rely on it rather than clearing the flag themselves. A refused start request leaves the
        // flag to the download that is running.
        if(currentIntent!=null)
            LocalStorage.setSomethingDownloading(null); // job killed, no download is supposed to be running!
        try {
            // Unregistering keeps the receiver from outliving the service.
            unregisterReceiver(connectivityUpdateReceiver);
        } catch(IllegalArgumentException e) {
            // Receiver was never registered (work not started)
        }
        super.onDestroy();
    }

    /**
     * Truncates the fraction to a whole percentage: now 1.5 with total 4 gives 0.375 * 100 = 37.
     * Callers use it only inside loops over a non-empty list, so total is never 0.
     */
    private static int progressPerc(float now, int total) {
        return (int)((now/total)*100.0f);
    }
	
    /**
     * Promoting to float avoids integer division, which would make 1/4 give 0 before scaling.
     */
    private static int progressPerc(int now, int total) {
        return progressPerc((float)now, total);
    }

	/**
	 * Requires a non-null comprensorio, and every caller checks this. When the comprensorio is not
	 * yet offline, this fetches its metadata, then its app gallery, then the first photo's record,
	 * and stores that image in the cache group for this comprensorio.
	 */
	protected void runComprensorioTask(DownloaderServiceCallback callback) {
		if(!LocalStorage.isComprensorioOffline(getComprensorio().pk)) {
			// Download logo
			MComprensorio comp = getComprensorio();
			
			String group = "comprensorio_"+comp.pk;

            // Metadata comes from the main domain, not from getCallDomain, because it is looked up
            // by the comprensorio's pk.
            JSONObject tmpComp = GRCache.pushInCacheRPC(DataDownloaderService.this, group, GRInterface.getRPCBase(GRInterface.getMainDomain()), GRInterface.getCanaleMetaRPC(comp.pk));
            // Any failure in the gallery chain is only logged, so a missing logo never fails the
            // job.
            try {
                String galleryUrl = tmpComp.getJSONObject("result").optJSONObject("fields").optString("app_gallery");
                JSONArray images = GRCache.pushInCacheRPC(DataDownloaderService.this, group, GRInterface.getRPCBase(GRInterface.getMainDomain()), GRInterface.getGalleryRPC(galleryUrl)).getJSONObject("result").getJSONArray("public_photos");
                if(images.length()>0) {
                    tmpComp = GRCache.pushInCacheRPC(DataDownloaderService.this, group, GRInterface.getRPCBase(GRInterface.getMainDomain()), GRInterface.getImageRPC(images.getString(0)));

                    String image_display_url = tmpComp.getJSONObject("result").getJSONObject("fields").getString("image_url");
                    // The bytes come from getImageWithFallbacks on the display URL but are cached
                    // under the "_app" variant of the URL, the key readers of this logo use.
                    String image_app_url = image_display_url.replace("_roadbook", "_app");

                    GRCache.pushInCacheRaw(DataDownloaderService.this, group, image_app_url, getImageWithFallbacks(image_display_url));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

			// Reported even when fetching the logo failed; with lastProgress at -1 this first
			// value of 5 is published.
			callback.setProgress(5);
		}
	}

    /**
     * Download and save all POIs
     * @param callback DownloaderServiceCallback interface object.
     * @return End Status.
     */
    protected boolean runPOIsTask(final DownloaderServiceCallback callback) {
        // POI data saving
        String group = "pois";
        // A negative value never passes the throttle in the callback, so the bar stays
        // indeterminate until categories start.
        callback.setProgress(-1);

		// Download logo
        if(getComprensorio() != null) {
        	runComprensorioTask(callback);
        }

        // Save category list at call domain
		GRCache.pushInCacheRPC(DataDownloaderService.this, group, GRInterface.getRPCBase(getCallDomain()), GRInterface.getCategoryListRPC(GRInterface.GRResourceType.POI));
        // The RPC result is pushed into the "pois" group first, so the category list read here can
        // come from that cache and cleanCache on abort removes it too.
        List<MCategory> catPOI = GRInterface.getCategoryList(DataDownloaderService.this, GRInterface.GRResourceType.POI, true, getCallDomain()); // Get list, check cache first
        int ic = 0;
        // Each category gets an equal share of the bar. With 4 categories, while the second one
        // (ic 1) has 3 of 6 resources done, the bar shows progressPerc(1.5, 4) = 37.
        for(MCategory c : catPOI) {
            callback.setProgress(progressPerc(ic, catPOI.size()));

            // Push category icon in cache
			GRCache.pushInCacheRaw(this, group, c.icon);

            // c is adapted to be used as filterPOI
			GRCache.pushInCacheJSON(this, group, GRInterface.getBaseSimpleResourceListURL(getCallDomain(), c));
            List<MBase> ps = GRInterface.getBaseResourceList(DataDownloaderService.this, c, true, getCallDomain());
            // A float so that np / ps.size() gives the fraction done inside the current category.
            float np = 0;
            for(MBase p : ps) {
                callback.setProgress(progressPerc(ic+(np/ps.size()), catPOI.size()));

                // Abort is checked before each resource; it clears the whole "pois" group, so a
                // cancelled job leaves no partial POI data, and false sends onPostExecute into the
                // failure path.
                if(callback.abortTask()) {
                    GRCache.cleanCache(this, group);
                    return false;
                }

                // Push resource in cache
                JSONObject completePOI = GRCache.pushInCacheRPC(DataDownloaderService.this, group, GRInterface.getRPCBase(getCallDomain()), GRInterface.getResourceRPC(c.resourceType, p.pk));

                // Save image (main + gallery)
                try {
                    // An error for one resource (missing fields, a failed gallery or image) is
                    // only logged; the loop goes on and the task can still return true. A missing
                    // key yields the default "null", which skips that image or gallery.
                    JSONObject cp = completePOI.getJSONObject("result").getJSONObject("fields");

                    // Save main image
                    if(!(cp.optString("image_url", "null").equals("null")))
                    	GRCache.pushInCacheRaw(DataDownloaderService.this, group, cp.getString("image_url"), getImageWithFallbacks(cp.getString("image_url")));

                    // Save gallery
                    if(!(cp.optString("gallery","null").equals("null"))) {
						// Each gallery photo needs two RPCs: the gallery lists photo ids, and each
						// id's image record gives the image_url whose bytes are cached.
						JSONArray images = GRCache.pushInCacheRPC(DataDownloaderService.this, group, GRInterface.getRPCBase(getCallDomain()), GRInterface.getGalleryRPC(cp.getString("gallery"))).getJSONObject("result").getJSONArray("public_photos");
                        for(int ii=0; ii<images.length(); ii++) {
							JSONObject tmpImg = GRCache.pushInCacheRPC(DataDownloaderService.this, group, GRInterface.getRPCBase(getCallDomain()), GRInterface.getImageRPC(images.getString(ii)));
                            String img = tmpImg.getJSONObject("result").getJSONObject("fields").getString("image_url");

							GRCache.pushInCacheRaw(DataDownloaderService.this, group, img, getImageWithFallbacks(img));
                        }
                    }
                } catch (Exception e) {e.printStackTrace();}

                ++np;
            }

            ++ic;
        }

        return true;
    }

    /**
     * Download and save all accomodations
     * @param callback DownloaderServiceCallback interface object.
     * @return End Status.
     */
    protected boolean runAccomodationsTask(final DownloaderServiceCallback callback) {
        // Accomodation data saving
        String group = "accomodations";
        // This method repeats runPOIsTask with the ACCOMODATION type and the "accomodations"
        // group, so an abort here clears only accommodation data.
        callback.setProgress(-1);

		// Download logo
        if(getComprensorio() != null) {
        	runComprensorioTask(callback);
        }

        // Save category list at call domain in cache
		GRCache.pushInCacheRPC(DataDownloaderService.this, group, GRInterface.getRPCBase(getCallDomain()), GRInterface.getCategoryListRPC(GRInterface.GRResourceType.ACCOMODATION));
        // Pushed under "accomodations" before reading, as in runPOIsTask, so the category list is
        // removed along with the rest on abort.
        List<MCategory> catPOI = GRInterface.getCategoryList(DataDownloaderService.this, GRInterface.GRResourceType.ACCOMODATION, true, getCallDomain()); // Get list, check cache first
        int ic = 0;
        for(MCategory c : catPOI) {
            callback.setProgress(progressPerc(ic, catPOI.size()));

            // Save category icon in cache
			GRCache.pushInCacheRaw(this, group, c.icon);

            // c is adapted to be used as filterPOI, save in cache
			GRCache.pushInCacheJSON(this, group, GRInterface.getBaseSimpleResourceListURL(getCallDomain(), c));
            List<MBase> ps = GRInterface.getBaseResourceList(DataDownloaderService.this, c, true, getCallDomain());
            float np = 0;
            for(MBase p : ps) {
                callback.setProgress(progressPerc(ic+(np/ps.size()), catPOI.size()));

                // As in the POI loop, a category with no resources is never checked for abort; the
                // next check comes with the next resource.
                if(callback.abortTask()) {
                    GRCache.cleanCache(this, group);
                    return false;
                }

                // Push resource in cache
                JSONObject completePOI = GRCache.pushInCacheRPC(DataDownloaderService.this, group, GRInterface.getRPCBase(getCallDomain()), GRInterface.getResourceRPC(c.resourceType, p.pk));

                // Save image (main + gallery)
                try {
                    // The same rule as in runPOIsTask: an error for one accommodation is logged
                    // and skipped without failing the job.
                    JSONObject cp = completePOI.getJSONObject("result").getJSONObject("fields");

                    // Save main image
                    if(!(cp.optString("image_url", "null").equals("null")))
						GRCache.pushInCacheRaw(DataDownloaderService.this, group, cp.getString("image_url"), getImageWithFallbacks(cp.getString("image_url")));

                    // Save gallery
                    if(!(cp.optString("gallery","null").equals("null"))) {
						JSONArray images = GRCache.pushInCacheRPC(DataDownloaderService.this, group, GRInterface.getRPCBase(getCallDomain()), GRInterface.getGalleryRPC(cp.getString("gallery"))).getJSONObject("result").getJSONArray("public_photos");
                        for(int ii=0; ii<images.length(); ii++) {
							JSONObject tmpImg = GRCache.pushInCacheRPC(DataDownloaderService.this, group, GRInterface.getRPCBase(getCallDomain()), GRInterface.getImageRPC(images.getString(ii)));
                            String img = tmpImg.getJSONObject("result").getJSONObject("fields").getString("image_url");

							GRCache.pushInCacheRaw(DataDownloaderService.this, group, img, getImageWithFallbacks(img));
                        }
                    }

                } catch (Exception e) {e.printStackTrace();}

                ++np;
            }

            ++ic;
        }

        return true;
    }

    /**
     * Requires tmpTour to be set, which runTrackTask checks. It caches the tour JSON, the main
     * images of both track maps, the GPX and the tour image into a group for this tour, and skips
     * all of it when the tour is already offline.
     */
    protected void runTourTask(DownloaderServiceCallback callback) {
        if(!LocalStorage.isTourOffline(tmpTour.pk, getComprensorio())) {
            // Consider 5% for getting tour JSON
            String group = "tour_"+tmpTour.pk;
            // There is no try/catch in this method, so any failure here or below reaches
            // doInBackground and ends the job with a null result.
            JSONObject tour = GRCache.pushInCacheJSON(DataDownloaderService.this, group, GRInterface.getTourURL(getCallDomain(), tmpTour.pk));

            callback.setProgress(5);

            // Tour data is read as GeoJSON, and only the first feature's properties are used.
            JSONObject tProp = tour.optJSONArray("features").optJSONObject(0).optJSONObject("properties");
            // Each value in this map is a track object, and its key is only used to look the
            // object up.
            if(tProp.optJSONObject("exported_statictracks").length()>0) {
                JSONObject stracks = tProp.optJSONObject("exported_statictracks");
                for (Iterator<String> i = stracks.keys(); i.hasNext(); ) {
                    String sKey = i.next();
                    JSONObject sProps = stracks.optJSONObject(sKey);

                    // Download Main Image for interesting points
                    if(!sProps.isNull("main_image_url"))
						GRCache.pushInCacheRaw(DataDownloaderService.this, group, sProps.optString("main_image_url"));
                }
            }
            if(tProp.optJSONObject("exported_tracks").length()>0) {
                JSONObject stracks = tProp.optJSONObject("exported_tracks");
                for (Iterator<String> i = stracks.keys(); i.hasNext(); ) {
                    String sKey = i.next();
                    JSONObject sProps = stracks.optJSONObject(sKey);

                    // Download Main Image for interesting points
                    if(!sProps.isNull("main_image_url"))
                        GRCache.pushInCacheRaw(DataDownloaderService.this, group, sProps.optString("main_image_url"));
                }
            }
    

			// isNull is true for a missing key or a JSON null, so only real URLs are fetched.
			if(!tProp.isNull("gpx_url"))
				GRCache.pushInCacheRaw(DataDownloaderService.this, group, tProp.optString("gpx_url"));
			if(!tProp.isNull("main_image_url"))
				GRCache.pushInCacheRaw(DataDownloaderService.this, group, tProp.optString("main_image_url"));
            // Bar values from 10 up to the later 20 belong to the tour; without a tour, the next
            // value shown is 20.
            callback.setProgress(10);
        }
    }

    /**
     * Save track to localstorage
     * @param callback DownloaderServiceCallback interface object.
     * @return End Status
     */
    protected boolean runTrackTask(DownloaderServiceCallback callback) {
        // Keeps the bar indeterminate through the logo and tour steps until they report their own
        // values.
        callback.setProgress(-1);

        // Download logo
        if(getComprensorio() != null) {
        	runComprensorioTask(callback);
        }

        // A track forged without a tour skips the tour step, and onPostExecute then stores no
        // tour.
        if(tmpTour!=null) {
            runTourTask(callback);
        }


        // The group is keyed by the track's pk, so data from different tracks does not mix in the
        // cache.
        String group = "route_"+tmpTrack.pk;

        // Cache the category instance and the route itself

        // Save Category
        GRCache.pushInCacheRaw(DataDownloaderService.this, group, "category", tmpTrack.category);
        // The category object is cached above under the fixed key "category"; here its icon goes
        // into the same route group.
        GRCache.pushInCacheRaw(DataDownloaderService.this, group, tmpTrack.category.icon);
        callback.setProgress(20);

        // Save Track
        JSONObject cp = GRCache.pushInCacheRPC(DataDownloaderService.this, group, GRInterface.getRPCBase(getCallDomain()), GRInterface.getResourceRPC(tmpTrack.category.resourceType, tmpTrack.pk));
        // The jump from 20 to 60 covers the full resource RPC for the track.
        callback.setProgress(60);

        try {
            // From here cp holds only the "fields" object of the RPC result.
            cp = cp.getJSONObject("result").getJSONObject("fields");
            
            // Save HTML Profile
			GRCache.pushInCacheRaw(DataDownloaderService.this, group, GRInterface.getAltProfileURL(tmpTrack.category.resourceType, tmpTrack.pk, tmpTrack.slug, getCallDomain()));


            // Save main image
            if(!(cp.optString("image_url", "null").equals("null")))
                GRCache.pushInCacheRaw(DataDownloaderService.this, group, cp.getString("image_url"), getImageWithFallbacks(cp.getString("image_url")));

            // Save gallery
            if(!(cp.optString("gallery","null").equals("null"))) {
                JSONArray images = GRCache.pushInCacheRPC(DataDownloaderService.this, group, GRInterface.getRPCBase(getCallDomain()), GRInterface.getGalleryRPC(cp.getString("gallery"))).getJSONObject("result").getJSONArray("public_photos");
                for(int ii=0; ii<images.length(); ii++) {
                    JSONObject tmpImg = GRCache.pushInCacheRPC(DataDownloaderService.this, group, GRInterface.getRPCBase(getCallDomain()), GRInterface.getImageRPC(images.getString(ii)));
                    String img = tmpImg.getJSONObject("result").getJSONObject("fields").getString("image_url");
                    GRCache.pushInCacheRaw(DataDownloaderService.this, group, img, getImageWithFallbacks(img));
                }
            }

        } catch(Exception ex) {
            // The track's data could not be saved: the job fails.
            ex.printStackTrace();
            return false;
        }

        // Reached only when the fields, profile and images were cached without error.
        callback.setProgress(80);

        // Map is downloaded when the task completes successfully
        args.putSerializable("track_full", GRInterface.getResource(DataDownloaderService.this, tmpTrack.category, tmpTrack.pk, true, getCallDomain()));
        // The full track object put into args before this is what onPostExecute hands to the map
        // download; the task returns true right after.
        callback.setProgress(95);

        return true;
    }
	
	/**
	 * Blocking: loadImageSync loads on the calling thread, so this must run off the main thread,
	 * as it does from the run methods. The "_display" version of the URL is tried first, e.g.
	 * "a_roadbook.jpg" becomes "a_display.jpg"; if that fails the URL is loaded as given. It
	 * returns null when neither loads or on any exception.
	 */
	public static byte[] getImageWithFallbacks(String image_url) {
		try {
			String image_display_url = image_url.replace("_roadbook", "_display");
			Bitmap image_display = ImageLoader.getInstance().loadImageSync(image_display_url);
			if(image_display == null) {
				image_display = ImageLoader.getInstance().loadImageSync(image_url);
			}
			
			if(image_display != null) {
				// Convertire l'immagine in byte[]
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				// The image is always re-encoded as JPEG at quality 80, whatever format it was
				// served in.
				image_display.compress(Bitmap.CompressFormat.JPEG, 80, stream);
				
				return stream.toByteArray();
			} else {
				return null;
			}
		} catch(Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

    /**
     * Asyntask Callback Interface.
     * Needs all the overriden method which can modify how the AsyncTask behaves.
     */
    protected interface DownloaderServiceCallback {
        /**
         * setProgress takes a percentage from 0 to 100. The AsyncTask's implementation sends it to
         * publishProgress and answers abortTask with isCancelled, so the run methods never touch
         * the task directly.
         */
        void setProgress(int perc);
        boolean abortTask();
    }
}
