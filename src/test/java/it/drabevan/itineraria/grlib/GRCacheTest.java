/*
 * Tests GRCache's callCache table in gr_cache.sqlite. The first test pushes one JSON URL and one
 * RPC call, then ages every row by rewriting ts and answ in the table itself. autoRefreshCache
 * must then fetch them again with a fresh timestamp and real content. The second test checks that
 * a push overwrites an earlier answer and that a failed fetch stores nothing.
 */
package it.drabevan.itineraria.grlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;

import it.drabevan.android.midalib.helpers.SQLiteDBHelper;
import it.drabevan.itineraria.chskel.AppTestSupport;
import it.drabevan.itineraria.chskel.data.App;

import org.junit.Test;

public class GRCacheTest extends AppTestSupport {

    /**
     * Three days in milliseconds; rows aged by this much must be refreshed.
     */
    private static final long THREE_DAYS = 3L * 24 * 60 * 60 * 1000;

    /**
     * Reads ts of the row keyed by this call. moveToFirst's result is not checked, so the row must
     * exist.
     */
    private static long storedTs(String call) {
        Cursor c = SQLiteDBHelper.openDB(app(), "gr_cache.sqlite")
                .query("callCache", new String[]{"ts"}, "call = ?", new String[]{call}, null, null, null);
        c.moveToFirst();
        long ts = c.getLong(0);
        c.close();
        SQLiteDBHelper.closeDB("gr_cache.sqlite");
        return ts;
    }

    @Test
    public void answersOlderThanTwoDaysAreFetchedAgain() throws Exception {
        ((App) app()).initWithPermission();
        String list = GRInterface.getMainDomain() + "it/resource/map/poi/category/musei.json";
        String rpc = GRInterface.getCategoryListRPC(GRInterface.GRResourceType.POI);
        GRCache.pushInCacheJSON(app(), "test", list);
        GRCache.pushInCacheRPC(app(), "test", GRInterface.getRPCBase(GRInterface.getMainDomain()), rpc);
        // The RPC row is stored under this URL-like key, not under the RPC text.
        String rpcKey = GRInterface.fakeXMLRPC_URL(GRInterface.getMainDomain(), rpc);

        // The update has no where clause, so every row gets a ts three days back and "{}" as its
        // stored answer.
        ContentValues old = new ContentValues();
        old.put("ts", GRUtils.getTimestamp() - THREE_DAYS);
        old.put("answ", "{}".getBytes());
        SQLiteDBHelper.openDB(app(), "gr_cache.sqlite").update("callCache", old, null, null);
        SQLiteDBHelper.closeDB("gr_cache.sqlite");

        GRCache.autoRefreshCache(app());

        // A refreshed row's ts is less than one day old; the aged value is three days old.
        assertTrue(storedTs(list) > GRUtils.getTimestamp() - THREE_DAYS / 3);
        assertTrue(storedTs(rpcKey) > GRUtils.getTimestamp() - THREE_DAYS / 3);
        // The answer was fetched again: two features instead of the "{}" written above.
        assertEquals(2, GRCache.getFromCacheJSON(app(), list).getJSONArray("features").length());
        assertEquals("musei", GRInterface.getCategoryList(app(), GRInterface.GRResourceType.POI, true, null).get(1).slug);
    }

    @Test
    public void aPushReplacesTheStoredAnswerAndAFailedOneIsNotStored() throws Exception {
        ((App) app()).initWithPermission();
        String list = GRInterface.getMainDomain() + "it/resource/map/poi/category/musei.json";
        // The raw "{}" push is then overwritten by the JSON push for the same URL.
        GRCache.pushInCacheRaw(app(), "test", list, "{}".getBytes());
        GRCache.pushInCacheJSON(app(), "test", list);
        assertEquals(2, GRCache.getFromCacheJSON(app(), list).getJSONArray("features").length());

        String missing = GRInterface.getMainDomain() + "it/resource/map/poi/category/none.json";
        // A URL with no answer and an unreachable RPC endpoint both return null and leave no row.
        assertNull(GRCache.pushInCacheJSON(app(), "test", missing));
        assertNull(GRCache.pushInCacheRPC(app(), "test", "http://localhost:1/RPC2", GRInterface.getCategoryListRPC(GRInterface.GRResourceType.POI)));
        assertNull(GRCache.getFromCacheRaw(app(), missing));
    }
}
