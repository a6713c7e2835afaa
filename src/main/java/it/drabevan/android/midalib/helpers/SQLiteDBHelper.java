/*
 * Keeps one shared, reference-counted SQLiteDatabase per database name, opened from the path
 * InitHelpers.getEXTDATAPATH(ctx) + dbName. init must run before openDB or closeDB, because both
 * synchronize on the sessions map, which is null until then. Each openDB call should be paired
 * with a closeDB call, and the handle is closed only when the last pair ends. createDB runs the
 * caller's creation and upgrade callbacks and does not touch the sessions map.
 */
package it.drabevan.android.midalib.helpers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.Map;

public class SQLiteDBHelper {
	private static Map<String, DbSession> sessions;

	public static class DbSession {
		public SQLiteDatabase db;
		/**
		 * Number of openDB calls on this handle not yet matched by closeDB.
		 */
		public short conns;
	}

	public static void init() {
		sessions = new HashMap<>();
	}

	public static boolean isReady() {
		return sessions != null;
	}

	private static SQLiteDatabase doOpen(Context ctx, String dbName) {
		return doOpen(ctx,dbName,1);
	}

	/**
	 * The callbacks are empty, so this never creates or upgrades a schema; that happens only
	 * through createDB.
	 */
	private static SQLiteDatabase doOpen(Context ctx, String dbName,int version) {
		return new SQLiteOpenHelper(ctx, InitHelpers.getEXTDATAPATH(ctx) + dbName, null, version) {
			@Override
			public void onCreate(SQLiteDatabase db) {
			}
			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		}.getReadableDatabase();
	}

	public static void createDB(Context ctx, String dbName,int version,final SQLiteInitializer initializer) {
		new SQLiteOpenHelper(ctx, InitHelpers.getEXTDATAPATH(ctx) + dbName, null, version) {
			@Override
			public void onUpgrade(SQLiteDatabase newDb, int oldVersion, int newVersion) {
				initializer.onUpgrade(newDb,oldVersion,newVersion);
			}

			@Override
			public void onCreate(SQLiteDatabase newDb) {
				initializer.onCreate(newDb);
			}
		}.getReadableDatabase()
				.close();
	}

	public static SQLiteDatabase openDB(Context ctx, String dbName) {
		return openDB(ctx,dbName,1);
	}
		public static SQLiteDatabase openDB(Context ctx, String dbName,int version) {
		synchronized (sessions) {
			if (!sessions.containsKey(dbName)) {
				sessions.put(dbName, new DbSession());
			}
			DbSession session = sessions.get(dbName);
			if (session.db == null) {
				session.db = doOpen(ctx, dbName,version);
				session.conns = 1;
			} else {
				// A handle closed elsewhere is reopened, and the count keeps growing.
				if (!session.db.isOpen())
					session.db = doOpen(ctx, dbName,version);
				session.conns++;
			}
			return session.db;
		}
	}

	public static void closeDB(String dbName) {
		synchronized (sessions) {
			if (sessions.containsKey(dbName)) {
				DbSession session = sessions.get(dbName);
				// For example, two openDB calls give conns 2: the first closeDB lowers it to 1,
				// and the second closes the handle and clears it.
				if (session.conns > 1)
					session.conns--;
				else {
					try {
						session.db.close();
					} catch (Exception ignored) {
					}
					session.db = null;
					session.conns = 0;
				}
			}
		}
	}

	public interface SQLiteInitializer{
	void onUpgrade(SQLiteDatabase newDb,int oldVersion,int newVersion);
	void onCreate(SQLiteDatabase newDb);
	}
}
