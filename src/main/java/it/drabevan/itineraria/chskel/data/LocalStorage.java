/*
 * Keeps the app's offline-content bookkeeping in shared preferences and drives the confirmation
 * dialogs, downloads and deletions that change it. POI and accommodation state are boolean flags.
 * Tracks, maps and tours are JSON objects keyed by pk and stored as strings, each under a key
 * prefixed by the comprensorio; installed comprensori share one unprefixed key. Each setter reads
 * the stored JSON, changes one key and writes the whole string back. Track and map downloads are
 * linked through the map region metadata, whose "TRACK_ID" is written by startMapDownload and
 * matched by startMapDelete. The "wip_download" preference holds the pk of a running map download.
 */
package it.drabevan.itineraria.chskel.data;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.offline.OfflineManager;
import com.mapbox.mapboxsdk.offline.OfflineRegion;
import com.mapbox.mapboxsdk.offline.OfflineTilePyramidRegionDefinition;
import com.mapbox.mapboxsdk.plugins.offline.model.NotificationOptions;
import com.mapbox.mapboxsdk.plugins.offline.model.OfflineDownloadOptions;
import com.mapbox.mapboxsdk.plugins.offline.offline.OfflineDownloadChangeListener;
import com.mapbox.mapboxsdk.plugins.offline.offline.OfflinePlugin;

import it.drabevan.android.midalib.helpers.SerializationHelpers;
import it.drabevan.android.midalib.mapbox.BBoxHelper;
import it.drabevan.itineraria.chskel.R;
import it.drabevan.itineraria.chskel.service.DataDownloaderService;
import it.drabevan.itineraria.grlib.GRCache;
import it.drabevan.itineraria.grlib.GRInterface;
import it.drabevan.itineraria.grlib.model.MBase;
import it.drabevan.itineraria.grlib.model.MCategory;
import it.drabevan.itineraria.grlib.model.MComprensorio;
import it.drabevan.itineraria.grlib.model.MTour;
import it.drabevan.itineraria.grlib.model.MTrack;
import it.drabevan.itineraria.grlib.model.lites.MTourLite;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalStorage {

    /**
     * Preference key suffixes. All but OFFLINE_COMPRENSORI_DB are combined with
     * COMPRENSORI_PREFIX, so each comprensorio keeps its own copy of these entries.
     */
    private static final String OFFLINE_MAPS = "offlineMaps";
    private static final String OFFLINE_POIS_FLAG = "offlinePOIs";
    private static final String OFFLINE_ACCOMODATIONS_FLAG = "offlineAccomodations";
    private static final String OFFLINE_TRACKS_DB = "offlineTracks";
    private static final String OFFLINE_TOURS_DB = "offlineTours";
    private static final String OFFLINE_COMPRENSORI_DB = "offlineComprensori";

    /**
     * Builds the per-comprensorio key prefix. A null comprensorio gives an empty prefix, so the
     * bare suffix is used as the key; a comprensorio with pk "7" turns OFFLINE_POIS_FLAG into
     * "7_offlinePOIs".
     */
    private static String COMPRENSORI_PREFIX(MComprensorio comprensorio) {
        if ( comprensorio==null ) {
            return "";
        }
        return comprensorio.pk + "_";
    }

    public static Runnable offlineNotification;


    /**
     * True while "wip_download" holds any value, that is between setSomethingDownloading(pk) and
     * setSomethingDownloading(null).
     */
    public static boolean isSomethingDownloading() {
        return App.shPrefs.getString("wip_download", null)!=null;
    }
    /**
     * Passing null clears the marker, so isSomethingDownloading turns false again.
     */
    public static void setSomethingDownloading(String pk) {
        App.shPrefs.edit().putString("wip_download", pk).apply();
    }

    /**
     * Only records the flag; the POI data itself is handled elsewhere, and arePOIsOffline reads
     * this value back.
     */
    public static void setInstalledPOIs(boolean flag, MComprensorio comprensorio) {
        App.shPrefs.edit().putBoolean(COMPRENSORI_PREFIX(comprensorio) + OFFLINE_POIS_FLAG,flag).apply();
    }

    public static void setInstalledAccomodations(boolean flag, MComprensorio comprensorio) {
        App.shPrefs.edit().putBoolean(COMPRENSORI_PREFIX(comprensorio) + OFFLINE_ACCOMODATIONS_FLAG,flag).apply();
    }

    /**
     * Adds or replaces the track's entry in the comprensorio's track table. Each entry holds the
     * track and its category, both serialized to Base64 strings, because getInstalledTrack needs
     * the category to load the full resource again. A pk already present is overwritten. A
     * JSONException while parsing or writing is printed and nothing is saved.
     */
    public static void setInstalledTrack(MBase track, MComprensorio comprensorio) {
        try {
            JSONObject data = null;
            String jsonRaw = App.shPrefs.getString(COMPRENSORI_PREFIX(comprensorio) + OFFLINE_TRACKS_DB,"{}");
            data = new JSONObject(jsonRaw);
            JSONObject entry = new JSONObject();
            entry.put("track", SerializationHelpers.serializeStringB64(track));
            entry.put("category", SerializationHelpers.serializeStringB64(track.category));
            data.put(track.pk,entry);
            jsonRaw = data.toString();
            App.shPrefs.edit().putString(COMPRENSORI_PREFIX(comprensorio) + OFFLINE_TRACKS_DB,jsonRaw).apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks a downloaded map region as present by storing true under the track pk; the value is
     * never read, only the key's presence matters.
     */
    private static void setInstalledMap(String track, MComprensorio comprensorio) {
        try {
            JSONObject data = null;
            String jsonRaw = App.shPrefs.getString(COMPRENSORI_PREFIX(comprensorio) + OFFLINE_MAPS,"{}");
            data = new JSONObject(jsonRaw);
            data.put(track,true);
            jsonRaw = data.toString();
            App.shPrefs.edit().putString(COMPRENSORI_PREFIX(comprensorio) + OFFLINE_MAPS,jsonRaw).apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the serialized lite tour under its pk, so getInstalledTour can recover the pk and
     * category it needs to load the full tour.
     */
    public static void setInstalledTour(MTourLite tour, MComprensorio comprensorio) {
        try {
            JSONObject data = null;
            String jsonRaw = App.shPrefs.getString(COMPRENSORI_PREFIX(comprensorio) + OFFLINE_TOURS_DB,"{}");
            data = new JSONObject(jsonRaw);
            data.put(tour.pk, SerializationHelpers.serializeStringB64(tour));
            jsonRaw = data.toString();
            App.shPrefs.edit().putString(COMPRENSORI_PREFIX(comprensorio) + OFFLINE_TOURS_DB,jsonRaw).apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the single global comprensori table, not a prefixed key, so getInstalledComprensori can
     * list every installed comprensorio in one read.
     */
    public static void setInstalledComprensorio(MComprensorio comprensorio) {
        try {
            JSONObject data = null;
            String jsonRaw = App.shPrefs.getString(OFFLINE_COMPRENSORI_DB,"{}");
            data = new JSONObject(jsonRaw);
            data.put(comprensorio.pk, SerializationHelpers.serializeStringB64(comprensorio));
            jsonRaw = data.toString();
            App.shPrefs.edit().putString(OFFLINE_COMPRENSORI_DB,jsonRaw).apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the track's entry from the comprensorio's table; a pk that is not present leaves the
     * table as it was, though it is still written back.
     */
    private static void setUninstalledTrack(String track, MComprensorio comprensorio) {
        try {
            JSONObject data = null;
            String jsonRaw = App.shPrefs.getString(COMPRENSORI_PREFIX(comprensorio) + OFFLINE_TRACKS_DB,"{}");
            data = new JSONObject(jsonRaw);
            data.remove(track);
            jsonRaw = data.toString();
            App.shPrefs.edit().putString(COMPRENSORI_PREFIX(comprensorio) + OFFLINE_TRACKS_DB,jsonRaw).apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reverse of setInstalledMap, called from startMapDelete once a region with a matching
     * TRACK_ID is found.
     */
    private static void setUninstalledMap(String track, MComprensorio comprensorio) {
        try {
            JSONObject data = null;
            String jsonRaw = App.shPrefs.getString(COMPRENSORI_PREFIX(comprensorio) + OFFLINE_MAPS,"{}");
            data = new JSONObject(jsonRaw);
            data.remove(track);
            jsonRaw = data.toString();
            App.shPrefs.edit().putString(COMPRENSORI_PREFIX(comprensorio) + OFFLINE_MAPS, jsonRaw).apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Any exception, such as the key holding a non-boolean value, is reported as not offline
     * rather than thrown.
     */
    public static boolean arePOIsOffline(MComprensorio comprensorio) {
        try {
            return App.shPrefs.getBoolean(COMPRENSORI_PREFIX(comprensorio) + OFFLINE_POIS_FLAG,false);
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean areAccomodationsOffline(MComprensorio comprensorio) {
        try {
            return App.shPrefs.getBoolean(COMPRENSORI_PREFIX(comprensorio) + OFFLINE_ACCOMODATIONS_FLAG,false);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Answers by key presence only, so the entry's content is not checked. A stored string that is
     * not valid JSON gives false.
     */
    public static boolean isTrackOffline(String trackPk, MComprensorio comprensorio) {
        try {
            JSONObject data = null;
            String jsonRaw = App.shPrefs.getString(COMPRENSORI_PREFIX(comprensorio) + OFFLINE_TRACKS_DB,"{}");
            data = new JSONObject(jsonRaw);
            return data.has(trackPk);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean isTourOffline(String tourPk, MComprensorio comprensorio) {
        try {
            JSONObject data = null;
            String jsonRaw = App.shPrefs.getString(COMPRENSORI_PREFIX(comprensorio) + OFFLINE_TOURS_DB,"{}");
            data = new JSONObject(jsonRaw);
            return data.has(tourPk);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Takes the comprensorio pk, the same key setInstalledComprensorio used.
     */
    public static boolean isComprensorioOffline(String comprensorio) {
        try {
            JSONObject data = null;
            String jsonRaw = App.shPrefs.getString(OFFLINE_COMPRENSORI_DB,"{}");
            data = new JSONObject(jsonRaw);
            return data.has(comprensorio);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Deserializes every entry of the global comprensori table. A JSONException stops the loop,
     * and the comprensori read before it are still returned.
     */
    public static List<MComprensorio> getInstalledComprensori() {
        List<MComprensorio> result = new ArrayList<>();
        try {
            JSONObject data = null;
            String jsonRaw = App.shPrefs.getString(OFFLINE_COMPRENSORI_DB,"{}");
            data = new JSONObject(jsonRaw);

            Iterator<String> keys = data.keys();
            while( keys.hasNext() ) {
                String pk = keys.next();
                String b64 = data.getString(pk);
                // The cast assumes the value was written by setInstalledComprensorio.
                MComprensorio comprensorio = (MComprensorio) SerializationHelpers.deserializeStringB64(b64);
                result.add(comprensorio);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Each stored lite tour provides only pk and category; the full MTour is then loaded through
     * GRInterface.getTour. As in the other readers, a JSONException ends the loop and returns the
     * tours gathered so far.
     */
    public static List<MTour> getInstalledTour(Context ctx, MComprensorio comprensorio) {
        List<MTour> result = new ArrayList<>();
        try {
            JSONObject data = null;
            String jsonRaw = App.shPrefs.getString(COMPRENSORI_PREFIX(comprensorio) + OFFLINE_TOURS_DB,"{}");
            data = new JSONObject(jsonRaw);

            Iterator<String> keys = data.keys();
            while( keys.hasNext() ) {
                String tourPk = keys.next();
                String b64 = data.getString(tourPk);
                MTourLite tour = (MTourLite) SerializationHelpers.deserializeStringB64(b64);
                // A null comprensorio falls back to the main domain, matching the unprefixed keys
                // used for a null comprensorio.
                result.add(GRInterface.getTour(ctx, tour.pk, tour.category, true, comprensorio==null?GRInterface.getMainDomain():comprensorio.url()));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Rebuilds each installed track in two steps: it deserializes the stored base and category,
     * then asks GRInterface.getResource for the full object with that category, the base pk and
     * the comprensorio's domain. The result is cast to MTrack, so every entry must have been saved
     * from a track resource.
     */
    public static List<MTrack> getInstalledTrack(Context ctx, MComprensorio comprensorio) {
        List<MTrack> result = new ArrayList<>();
        try {
            JSONObject data = null;
            String jsonRaw = App.shPrefs.getString(COMPRENSORI_PREFIX(comprensorio) + OFFLINE_TRACKS_DB,"{}");
            data = new JSONObject(jsonRaw);

            Iterator<String> keys = data.keys();
            while( keys.hasNext() ) {
                String trackPk = keys.next();
                String b64 = data.getJSONObject(trackPk).getString("track");

                MBase track = (MBase) SerializationHelpers.deserializeStringB64(b64);

                // The category is stored beside the track by setInstalledTrack; without it
                // getResource could not be called.
                MCategory cat = (MCategory) SerializationHelpers.deserializeStringB64( data.getJSONObject(trackPk).getString("category") );
                MTrack full = (MTrack) GRInterface.getResource(ctx, cat, track.pk, true, comprensorio==null?GRInterface.getMainDomain():comprensorio.url());
                result.add(full);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        return result;
    }

    /**
     * Confirmation dialog for removing offline POIs. The "no" button has no listener and only
     * closes the dialog. On "yes" the flag is cleared, the cache is cleaned, onOk runs if given,
     * and a toast confirms.
     */
    public static void startPOIDeleteUI(final Context ctx, MComprensorio comprensorio, final Runnable onOk) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        // Not cancelable, so back or an outside tap cannot dismiss it; only the two buttons close
        // it.
        builder.setCancelable(false);
        builder.setTitle(ctx.getString(R.string.ofd_confirm_title));
        builder.setMessage(ctx.getString(R.string.ofd_confirm_message));
        builder.setNegativeButton(android.R.string.no, null);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                setInstalledPOIs(false, comprensorio);
                // The cache name is fixed and does not include the comprensorio.
                GRCache.cleanCache(ctx, "pois");
                if ( onOk!=null ) {
                    onOk.run();
                }
                Toast.makeText(ctx, R.string.ofd_done, Toast.LENGTH_SHORT).show();
            }});
        builder.create().show();
    }

    /**
     * Same flow as startPOIDeleteUI, but for the accommodations flag and the "accomodations"
     * cache.
     */
    public static void startAccomodationDeleteUI(final Context ctx, MComprensorio comprensorio,  final Runnable onOk) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setCancelable(false);
        builder.setTitle(ctx.getString(R.string.ofd_confirm_title));
        builder.setMessage(ctx.getString(R.string.ofd_confirm_message));
        builder.setNegativeButton(android.R.string.no, null);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                setInstalledAccomodations(false, comprensorio);
                GRCache.cleanCache(ctx, "accomodations");
                if ( onOk!=null ) {
                    onOk.run();
                }
                Toast.makeText(ctx, R.string.ofd_done, Toast.LENGTH_SHORT).show();
            }});
        builder.create().show();
    }

    /**
     * On "yes" removes the track in three places: its table entry, its "route_" cache and its
     * offline map region.
     */
    public static void startTrackDeleteUI(final Context ctx, final String pkTrack, MComprensorio comprensorio, final Runnable onOk) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setCancelable(false);
        builder.setTitle(ctx.getString(R.string.ofd_confirm_title));
        builder.setMessage(ctx.getString(R.string.ofd_confirm_message));
        builder.setNegativeButton(android.R.string.no, null);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                setUninstalledTrack(pkTrack,comprensorio);
                GRCache.cleanCache(ctx, "route_" + pkTrack);
                // The map removal is asynchronous, so the region and its map flag may still exist
                // when onOk runs just after.
                startMapDelete(ctx, pkTrack, comprensorio);
                if ( onOk!=null ) {
                    onOk.run();
                }
                Toast.makeText(ctx, R.string.ofd_done, Toast.LENGTH_SHORT).show();
            }});
        builder.create().show();
    }

    /**
     * Lists every offline map region and deletes the ones whose metadata TRACK_ID equals pkTrack.
     * The map flag is cleared before the delete is requested. Delete and list errors are ignored.
     */
    public static void startMapDelete(Context ctx, final String pkTrack, final MComprensorio comprensorio) {
        OfflineManager offlineManager = OfflineManager.getInstance( ctx);
        offlineManager.listOfflineRegions(new OfflineManager.ListOfflineRegionsCallback() {
            @Override
            public void onList(OfflineRegion[] offlineRegions) {
                for (OfflineRegion offlineRegion : offlineRegions) {
                    String json = null;
                    try {
                        json = new String(offlineRegion.getMetadata());
                        JSONObject data = new JSONObject(json);
                        // A region without TRACK_ID yields "", so it matches only an empty
                        // pkTrack. Metadata that is not valid JSON throws, and the catch skips
                        // that region without stopping the loop.
                        String trackPk = data.optString("TRACK_ID", "");
                        if (trackPk.equals(pkTrack)) {
                            setUninstalledMap(pkTrack,comprensorio);
                            offlineRegion.delete(new OfflineRegion.OfflineRegionDeleteCallback() {
                                @Override
                                public void onDelete() {
                                }
                                @Override
                                public void onError(String error) {
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            @Override
            public void onError(String error) {
            }
        });
    }

    /**
     * Confirmation dialog for downloading a track; on "yes" the work is handed to
     * DataDownloaderService through startTrackDownload, and the toast only confirms the start.
     */
    public static void startTrackDownloadUI(final Context ctx, final MTrack track, final MTour tour, final MComprensorio comprensorio) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setCancelable(false);
        builder.setTitle(ctx.getString(R.string.off_confirm_title));
        builder.setMessage(ctx.getString(R.string.off_confirm_message));
        builder.setNegativeButton(android.R.string.no, null);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                startTrackDownload(ctx,track, tour, comprensorio);
                Toast.makeText(ctx, R.string.off_start_done, Toast.LENGTH_SHORT).show();
            }});
        builder.create().show();
    }

    /**
     * Same confirmation flow, starting the POI download for the comprensorio.
     */
    public static void startPOIsDownloadUI(final Context ctx, final MComprensorio comprensorio) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setCancelable(false);
        builder.setTitle(ctx.getString(R.string.off_confirm_title));
        builder.setMessage(ctx.getString(R.string.off_confirm_message));
        builder.setNegativeButton(android.R.string.no, null);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                startPOIsDownload(ctx, comprensorio);
                Toast.makeText(ctx, R.string.off_start_done, Toast.LENGTH_SHORT).show();
            }});
        builder.create().show();
    }

    /**
     * Same confirmation flow, starting the accommodations download for the comprensorio.
     */
    public static void startAccomodationsDownloadUI(final Context ctx, final MComprensorio comprensorio) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setCancelable(false);
        builder.setTitle(ctx.getString(R.string.off_confirm_title));
        builder.setMessage(ctx.getString(R.string.off_confirm_message));
        builder.setNegativeButton(android.R.string.no, null);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                startAccomodationsDownload(ctx, comprensorio);
                Toast.makeText(ctx, R.string.off_start_done, Toast.LENGTH_SHORT).show();
            }});
        builder.create().show();
    }



    /**
     * Downloads the map tiles covering a track through the offline plugin. The region metadata
     * carries the track name and pk, so startMapDelete can later find the region by TRACK_ID. A
     * state listener tracks the download and posts a final notification.
     */
    public static void startMapDownload(final Context ctx, final MTrack r, final MComprensorio comprensorio) {
        byte[] metadata;
        try {
            JSONObject wrk = new JSONObject();
            wrk.put("FIELD_REGION_NAME", r.name);
            wrk.put("TRACK_ID",r.pk);
            String json = wrk.toString();
            // Converted with the platform default charset, the same one startMapDelete uses to
            // read it back with new String(bytes).
            metadata = json.getBytes();
        } catch (Exception exception) {
            // If the metadata cannot be built, no region is created and nothing is marked as
            // downloading.
            return;
        }

        // The region is the bounding box merged from all of the track's polylines, so every
        // segment is covered.
        LatLngBounds bounds = BBoxHelper.mergeBBoxMy(r.lines);
        // Tiles are fetched for the configured style and zoom range, at the screen's density so
        // they match the device's pixel ratio.
        OfflineTilePyramidRegionDefinition definition = new OfflineTilePyramidRegionDefinition(
                AppConfig.MAPBOX_STYLE, bounds, AppConfig.MAP_OFFLINE_MIN_ZOOM, AppConfig.MAP_OFFLINE_MAX_ZOOM, ctx.getResources().getDisplayMetrics().density);

        // Progress notification shown by the plugin while downloading; its return activity is the
        // class of the passed context.
        NotificationOptions nop = NotificationOptions.builder(ctx).smallIconRes(android.R.drawable.stat_sys_download).contentTitle(AppConfig.APP_NAME).
                contentText(ctx.getString(R.string.dw_map_not_doing,"'"+r.name+"'")).
                cancelText(ctx.getString(android.R.string.cancel)).returnActivity(ctx.getClass().getName()).build();

        // Used by the listener to post the final success, cancel or failure notification.
        final NotificationManager notMG = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        // The download state lives in the "wip_download" preference: set to the track pk when the
        // download is created, and cleared on success, cancel or error. The map is marked
        // installed only on success. The listener is removed then, so that it hears no later
        // download.
        OfflinePlugin.getInstance(ctx).addOfflineDownloadStateChangeListener(new OfflineDownloadChangeListener() {
            // Rebuilt in each final callback; it holds no state between them.
            private Notification.Builder notB;

            @Override
            public void onCreate(OfflineDownloadOptions options) {
                // Records the track pk, so isSomethingDownloading reports true until a final
                // callback clears it.
                setSomethingDownloading(r.pk);
            }

            @Override
            public void onSuccess(OfflineDownloadOptions options) {
                // Only a successful download marks the map installed; cancel and error leave the
                // map table unchanged.
                setInstalledMap(r.pk,comprensorio);
                setSomethingDownloading(null);
                OfflinePlugin.getInstance(ctx).removeOfflineDownloadStateChangeListener(this);

                notB = new Notification.Builder(ctx).setContentTitle(AppConfig.APP_NAME).
                        setContentText(ctx.getString(R.string.dw_map_not_done,"'"+r.name+"'")).
                        setSmallIcon(R.drawable.not_done);
                // Notification channels exist only from API 26, so the channel id is set only
                // there.
                if ( Build.VERSION.SDK_INT>=26 ) {
                    notB.setChannelId(DataDownloaderService.notiCHANNEL);
                }
                // All three outcomes post under the same id, so each one replaces the previous map
                // notification.
                notMG.notify(DataDownloaderService.notiID_map, notB.build());
            }

            @Override
            public void onCancel(OfflineDownloadOptions options) {
                setSomethingDownloading(null);
                OfflinePlugin.getInstance(ctx).removeOfflineDownloadStateChangeListener(this);

                notB = new Notification.Builder(ctx).setContentTitle(AppConfig.APP_NAME).
                        setContentText(ctx.getString(R.string.dw_map_not_failed,"'"+r.name+"'")).
                        setSmallIcon(R.drawable.not_failed).
                        setProgress(0, 0, false).setOngoing(false);
                if ( Build.VERSION.SDK_INT>=26 ) {
                    notB.setChannelId(DataDownloaderService.notiCHANNEL);
                }
                notMG.notify(DataDownloaderService.notiID_map, notB.build());
            }

            @Override
            public void onError(OfflineDownloadOptions options, String error, String message) {
                setSomethingDownloading(null);
                OfflinePlugin.getInstance(ctx).removeOfflineDownloadStateChangeListener(this);

                notB = new Notification.Builder(ctx).setContentTitle(AppConfig.APP_NAME).
                        setContentText(message).
                        setSmallIcon(R.drawable.not_failed).
                        setProgress(0, 0, false).setOngoing(false);
                if ( Build.VERSION.SDK_INT>=26 ) {
                    notB.setChannelId(DataDownloaderService.notiCHANNEL);
                }
                notMG.notify(DataDownloaderService.notiID_map, notB.build());
            }

            @Override
            public void onProgress(OfflineDownloadOptions options, int progress) {
            }
        });

        // Started only after the listener is registered, so onCreate is received and
        // "wip_download" is set.
        OfflinePlugin.getInstance(ctx).startDownload(
            OfflineDownloadOptions.builder()
                  .definition(definition)
                  .metadata(metadata)
                  .notificationOptions(nop)
                  .build()
        );
    }

    /**
     * Runs the track download in DataDownloaderService, passing the arguments built by
     * forgeTrackArgs under BundleIdentifier.
     */
    protected static void startTrackDownload(Context ctx, MTrack r, MTour t, MComprensorio comprensorio) {

        Intent i = new Intent(ctx,DataDownloaderService.class);
        i.putExtra(DataDownloaderService.BundleIdentifier, DataDownloaderService.forgeTrackArgs(r,t, comprensorio));
        ctx.startService(i);
    }

    /**
     * Same service handoff, with the arguments from forgePOIArgs.
     */
    protected static void startPOIsDownload(Context ctx, MComprensorio comprensorio) {
        Intent i = new Intent(ctx,DataDownloaderService.class);
        i.putExtra(DataDownloaderService.BundleIdentifier, DataDownloaderService.forgePOIArgs(comprensorio));
        ctx.startService(i);
    }

    /**
     * Same service handoff, with the arguments from forgeAccomodationArgs.
     */
    protected static void startAccomodationsDownload(Context ctx, MComprensorio comprensorio) {

        Intent i = new Intent(ctx,DataDownloaderService.class);
        i.putExtra(DataDownloaderService.BundleIdentifier, DataDownloaderService.forgeAccomodationArgs(comprensorio));
        ctx.startService(i);
    }

}
