/*
 * Caches the answers of HTTP GET and JSON-RPC POST calls in the SQLite table callCache, one row
 * per call string, tagged with a release id and a save timestamp. init creates the table and, when
 * auto-refresh is on, starts a background pass that fetches stale rows again. load only swaps the
 * database name and the asset mode, so calling it before init keeps table creation and every later
 * query on the same database. Readers turn the stored bytes into JSON, bitmaps or drawables, or,
 * in file mode, follow a stored path to a file; writers fetch or take the bytes and replace any
 * earlier row for that call. Each operation opens and closes the database by name through
 * SQLiteDBHelper.
 */
package it.drabevan.itineraria.grlib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import androidx.core.util.Pair;

import it.drabevan.android.midalib.helpers.InitHelpers;
import it.drabevan.android.midalib.helpers.NetworkHelper;
import it.drabevan.android.midalib.helpers.SQLiteDBHelper;
import it.drabevan.android.midalib.helpers.SerializationHelpers;

import java.io.File;
import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.NotImplementedException;
import org.json.JSONObject;

public class GRCache {

    private static final int DB_VERS = 1;

    /**
     * Name every query opens through SQLiteDBHelper; load replaces it for all later calls.
     */
    private static String DB_NAME = "gr_cache.sqlite";

    /**
     * When false, a row's answ holds a relative path under the external data folder's "Assets/"
     * directory instead of the answer itself; raw reads, raw pushes and auto-refresh all branch on
     * this.
     */
    private static boolean ASSETS_IN_DB = true;

    private static boolean AUTOREFRESH_ENABLED = true;

    /**
     * 2*24*60*60*1000 = 172,800,000 ms, two days; the product still fits in an int, whose maximum
     * is 2,147,483,647.
     */
    private static long AUTOREFRESH_PERIOD = 2*24*60*60*1000;

    /**
     * The table is created only when the helper first creates the database; the refresh pass runs
     * on the shared thread pool, so init returns before any network call.
     */
    public static void init(Context ctx) {
        SQLiteDBHelper.createDB(ctx, DB_NAME, DB_VERS, new SQLiteDBHelper.SQLiteInitializer() {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // No unique key on call: one row per call is kept only because saveCachedResponse
                // deletes before inserting.
                db.execSQL("CREATE TABLE callCache (" +
                            "call      VARCHAR( 500 )  NOT NULL," +
                            "[release]   VARCHAR( 20 )   NOT NULL," +
                            "answ      BLOB            NOT NULL," +
                            "ts        INTEGER         NOT NULL" +
                        ");");
            }

            // Empty, so a raised DB_VERS migrates nothing in callCache.
            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVers, int newVers) {
            }
        });

        if (AUTOREFRESH_ENABLED) {
            (new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    autoRefreshCache(ctx);
                    return null;
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Sets the two fields only; nothing is opened or created here.
     */
    public static void load(String dbName, boolean assetsInDB) {
        DB_NAME = dbName;
        ASSETS_IN_DB = assetsInDB;
    }

    public static boolean areAssetsInDB() {
        return ASSETS_IN_DB;
    }

    /**
     * Unlike the getters, which match on call alone, this requires both call and release to match;
     * true if at least one row exists.
     */
    public static boolean isInCache(Context ctx, String idRelease, String call) {
        Cursor c = SQLiteDBHelper.openDB(ctx, DB_NAME)
                .query(false, "callCache",
                    new String[]{"ts"}, "call = ? AND release = ?", new String[]{ call, idRelease }, null, null, null, null);
        boolean result = c.moveToFirst();
        c.close();
        SQLiteDBHelper.closeDB(DB_NAME);
        return result;
    }

    /**
     * Reads answ straight from the table whatever ASSETS_IN_DB says; null when no row exists or
     * the bytes are not valid JSON.
     */
    public static JSONObject getFromCacheJSON(Context ctx, String call) {
        byte[] resp = getCachedResponse(ctx, call);

        JSONObject result = null;
        if (resp != null) {
            try {
                result = new JSONObject(GRUtils.blobToString(resp));
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * In database mode the stored bytes are returned; in file mode the stored path is resolved and
     * the file read. Any failure is printed and gives null.
     */
    public static byte[] getFromCacheRaw(Context ctx, String call) {
        byte[] resp = null;
        try {
            resp = (ASSETS_IN_DB) ? getCachedResponse(ctx, call) : getCachedAsset(ctx, call);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return resp;
    }

    /**
     * Only file mode yields a URI; in database mode the result is always null.
     */
    public static String getFromCacheRawURI(Context ctx, String call) {
        String resUri = null;
        try {
            resUri = (!ASSETS_IN_DB) ? getCachedAssetURI(ctx, call) : null;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return resUri;
    }

    /**
     * Null when nothing is cached; decodeByteArray also gives null for bytes that are not an
     * image.
     */
    public static Bitmap getFromCacheBitmap(Context ctx, String call) {
        byte[] resp = getFromCacheRaw(ctx, call);

        Bitmap result = null;
        if (resp != null) {
            try {
                result = BitmapFactory.decodeByteArray(resp, 0, resp.length);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Passing the context's resources lets the drawable scale the bitmap for the screen density.
     */
    public static Drawable getFromCacheDrawable(Context ctx, String call) {
        byte[] resp = getFromCacheRaw(ctx, call);

        Drawable result = null;
        if (resp != null) {
            try {
                result = new BitmapDrawable(ctx.getResources(), BitmapFactory.decodeByteArray(resp, 0, resp.length));
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    private static String extractCallDomain(String call) {
        try {
            URI callURI = URI.create(call);
            return callURI.getScheme() + "://" + callURI.getHost() + "/";
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Posts jsonRPCCall to apiRoot and stores the answer under the key GRInterface.fakeXMLRPC_URL
     * builds from the domain and the call body, not under apiRoot; a failed or oversized answer is
     * not stored and null is returned.
     */
    public static JSONObject pushInCacheRPC(Context ctx, String idRelease, String apiRoot, String jsonRPCCall) {
        byte[] resp = saveCachedResponse(ctx, idRelease, GRInterface.fakeXMLRPC_URL(extractCallDomain(apiRoot), jsonRPCCall), doRPCCall(apiRoot, jsonRPCCall, 0));

        JSONObject result = null;
        if (resp != null) {
            try {
                result = new JSONObject(GRUtils.blobToString(resp));
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * The row is saved before parsing, so an answer that is not JSON stays cached even though null
     * is returned.
     */
    public static JSONObject pushInCacheJSON(Context ctx, String idRelease, String call) {
        byte[] resp = saveCachedResponse(ctx, idRelease, call, doCall(call, 0));

        JSONObject result = null;
        if (resp != null) {
            try {
                result = new JSONObject(GRUtils.blobToString(resp));
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * In file mode NotImplementedException is thrown and caught here, giving null; a
     * NullPointerException is dropped without printing.
     */
    public static byte[] pushInCacheRaw(Context ctx, String idRelease, String call) {
        byte[] resp = null;
        try {
            if (ASSETS_IN_DB) {
                resp = saveCachedResponse(ctx, idRelease, call, doCall(call, 0));
            }
            else throw new NotImplementedException();
        }
        catch (NullPointerException e) { }
        catch (Exception e) {
            e.printStackTrace();
        }
        return resp;
    }

    /**
     * Stores caller-supplied bytes under call with the same 1 MiB limit, without any network
     * request.
     */
    public static byte[] pushInCacheRaw(Context ctx, String idRelease, String call, byte[] data) {
        byte[] resp = null;
        try {
            if (ASSETS_IN_DB) {
                resp = saveCachedResponse(ctx, idRelease, call, data);
            }
            else throw new NotImplementedException();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return resp;
    }

    /**
     * The cached row holds the serialized object bytes, which getFromCacheRaw later returns
     * unchanged.
     */
    public static byte[] pushInCacheRaw(Context ctx, String idRelease, String call, Serializable obj) {
        byte[] resp = null;
        try {
            if (ASSETS_IN_DB) {
                resp = saveCachedResponse(ctx, idRelease, call, SerializationHelpers.serializeObject(obj));
            }
            else throw new NotImplementedException();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return resp;
    }

    /**
     * Deletes every row of the release on a background thread, so the rows may still be present
     * when this returns; a null id is matched as the text "null".
     */
    public static void cleanCache(final Context ctx, final String idRelease) {
        (new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                SQLiteDatabase db = SQLiteDBHelper.openDB(ctx, DB_NAME);
                db.delete("callCache", "release = ?", new String[] { String.valueOf(idRelease) });
                SQLiteDBHelper.closeDB(DB_NAME);
                return null;
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * updateTS is the stored timestamp during auto-refresh and 0 for fresh pushes, letting the
     * helper make the GET conditional only on refresh.
     */
    private static byte[] doCall(String call, long updateTS) {
        return NetworkHelper.httpsGetRawRequest(call, updateTS);
    }

    /**
     * updateTS is not used, so a refresh always posts the full call; a null answer stays null,
     * otherwise the string is encoded with the default charset.
     */
    private static byte[] doRPCCall(String call, String jsonRPCCall, long updateTS) {
        String answ = NetworkHelper.httpsPostJSONRequest(call, jsonRPCCall);
        return answ == null ? null : answ.getBytes();
    }

    /**
     * Takes the first row for call from any release; null when none matches.
     */
    private static byte[] getCachedResponse(Context ctx, String call) {
        Cursor c = SQLiteDBHelper.openDB(ctx, DB_NAME)
                .query(false, "callCache",
                        new String[]{"answ"}, "call = ?", new String[]{ call }, null, null, null, null);
        byte[] result = (c.moveToFirst()) ? c.getBlob(0) : null;
        c.close();
        SQLiteDBHelper.closeDB(DB_NAME);
        return result;
    }

    /**
     * Backslashes in the stored path become slashes, so "img\\a.png" is read from the external
     * data path plus "Assets/img/a.png"; a missing or unreadable file gives null.
     */
    private static byte[] getCachedAsset(Context ctx, String call) {
        Cursor c = SQLiteDBHelper.openDB(ctx, DB_NAME)
                .query(false, "callCache",
                        new String[]{"answ"}, "call = ?", new String[]{ call }, null, null, null, null);
        String assetPath = (c.moveToFirst()) ? GRUtils.blobToString(c.getBlob(0)) : null;
        c.close();
        SQLiteDBHelper.closeDB(DB_NAME);

        byte[] asset = null;
        if (assetPath != null) {
            try {
                asset = FileUtils.readFileToByteArray(new File(InitHelpers.getEXTDATAPATH(ctx) + "Assets/" + assetPath.replace("\\", "/")));
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return asset;
    }

    private static String getCachedAssetURI(Context ctx, String call) {
        Cursor c = SQLiteDBHelper.openDB(ctx, DB_NAME)
                .query(false, "callCache",
                        new String[]{"answ"}, "call = ?", new String[]{ call }, null, null, null, null);
        String assetPath = (c.moveToFirst()) ? GRUtils.blobToString(c.getBlob(0)) : null;
        c.close();
        SQLiteDBHelper.closeDB(DB_NAME);

        String assetURI = null;
        if (assetPath != null) {
            try {
                assetURI = "file://" + InitHelpers.getEXTDATAPATH(ctx) + "Assets/" + assetPath.replace("\\", "/");
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return assetURI;
    }

    /**
     * Returns answ itself, so push callers parse the very bytes just stored; the row's ts is the
     * current time.
     */
    private static byte[] saveCachedResponse(Context ctx, String idRelease, String call, byte[] answ) {
        // A failed request (null) and answers over 1 MiB (1,048,576 bytes) are not stored, and null
        // is returned as if nothing was cached.
        if (answ == null || answ.length > 1048576) return null;
        SQLiteDatabase db = SQLiteDBHelper.openDB(ctx, DB_NAME);

        ContentValues values = new ContentValues();
        values.put("release", idRelease);
        values.put("call", call);
        values.put("answ", answ);
        values.put("ts", GRUtils.getTimestamp());

        // Replaces any row stored earlier for the same call.
        db.delete("callCache", "call = ?", new String[]{ call });
        db.insert("callCache", null, values);
        SQLiteDBHelper.closeDB(DB_NAME);
        return answ;
    }

    /**
     * Renews only ts, keeping the stored answer.
     */
    private static void updateCachedResponse(Context ctx, String call) {
        updateCachedResponse(ctx, call, null);
    }

    /**
     * release is never touched; if no row has this call the update changes nothing.
     */
    private static void updateCachedResponse(Context ctx, String call, byte[] data) {
        SQLiteDatabase db = SQLiteDBHelper.openDB(ctx, DB_NAME);

        ContentValues values = new ContentValues();
        if (data != null) values.put("answ", data);
        values.put("ts", GRUtils.getTimestamp());

        db.update("callCache", values, "call = ?", new String[]{ call });

        SQLiteDBHelper.closeDB(DB_NAME);
    }

    /**
     * Deletes the call's row whatever its release.
     */
    private static void removeCachedResponse(Context ctx, String call) {
        SQLiteDatabase db = SQLiteDBHelper.openDB(ctx, DB_NAME);
        db.delete("callCache", "call = ?", new String[]{ call });
        SQLiteDBHelper.closeDB(DB_NAME);
    }

    /**
     * Fetches again the answers stored more than AUTOREFRESH_PERIOD ago (GETs conditionally: a 304
     * only renews the timestamp). A failed fetch keeps the stored answer. Assets kept as files are
     * left alone.
     */
    public static void autoRefreshCache(Context ctx) {
        if (!ASSETS_IN_DB)
            return;
        // Stale means ts older than now minus two days: with now = 1,000,000,000,000 the bound is
        // 999,827,200,000. Rows are copied to a list and the cursor and database closed before any
        // network request, and each update reopens the database itself.
        Cursor c = SQLiteDBHelper.openDB(ctx, DB_NAME)
                .query(false, "callCache",
                        new String[]{"call", "ts"}, "ts < ?", new String[]{ String.valueOf(GRUtils.getTimestamp() - AUTOREFRESH_PERIOD) }, null, null, null, null);
        List<Pair<String, Long>> stale = new ArrayList<>();
        while (c.moveToNext())
            stale.add(new Pair<>(c.getString(0), c.getLong(1)));
        c.close();
        SQLiteDBHelper.closeDB(DB_NAME);

        for (Pair<String, Long> row : stale) {
            try {
                int rpc = row.first.indexOf(":::");
                byte[] answ = rpc < 0 ? doCall(row.first, row.second)
                        : doRPCCall(row.first.substring(0, rpc), row.first.substring(rpc + 3), row.second);
                // A one-byte answer holding 0 renews only ts; any other non-null answer replaces
                // answ and ts; null leaves the row as it was, so it is still stale and is tried
                // again on the next pass.
                if (answ != null && answ.length == 1 && answ[0] == 0)
                    updateCachedResponse(ctx, row.first);
                else if (answ != null)
                    updateCachedResponse(ctx, row.first, answ);
            }
            catch (Exception e) {
                // A failure on one row is printed and the loop goes on with the rest.
                e.printStackTrace();
            }
        }
    }

}
