/*
 * A singleton SQLiteOpenHelper over two tables: apps, keyed by the server's app id, and relations,
 * which pairs a package with a related app id. Writes go through insertApps or insertRelations,
 * each of them one transaction that upserts apps with putApp and links them with relate. Reads
 * build SQL from APP_COLUMNS and turn rows into App objects in queryApps, which also refreshes
 * each app's install state. The getLast queries give the newest last_update of a set, so a caller
 * can ask the server only for newer entries.
 */
package com.mivavan.store.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.mivavan.store.model.App;

import java.util.ArrayList;

/**
 * Local copy of the store's apps, so that the store shows at once and asks the server only for
 * what changed since the newest cached app. "main" marks the apps of the store's own list; the
 * others came only as related apps, kept in relations by the package they relate to.
 */
public class CacheDb extends SQLiteOpenHelper {

	private static final String DB_NAME = "store_cache.db";
	private static final int DB_VERSION = 1;

	private static final String APPS = "apps";
	private static final String RELATIONS = "relations";
	private static final String APP_COLUMNS = "a._id, a.name, a.package, a.descr, a.icon_url, a.screenshot_url, "
			+ "a.version_code, a.version_name, a.install_count, a.price, a.rating, a.app_type, a.status, a.last_update";
	// The apps related to a package (?) whose type has a bit of a type (? twice, 0 = any type).
	private static final String RELATED_OF_TYPE = " FROM apps a JOIN relations r ON r.app_id = a._id"
			+ " WHERE r.package = ? AND (CAST(? AS INTEGER) = 0 OR (a.app_type & ?) != 0)";

	private static CacheDb sInstance;

	private final Context mContext;

	/**
	 * Synchronized, so concurrent first calls make only one helper; the application context keeps
	 * the singleton from holding an activity.
	 */
	public static synchronized CacheDb getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new CacheDb(context.getApplicationContext());
		}
		return sInstance;
	}

	private CacheDb(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE apps (_id INTEGER PRIMARY KEY, name TEXT, package TEXT, descr TEXT, icon_url TEXT, "
				+ "screenshot_url TEXT, version_code INTEGER, version_name TEXT, install_count INTEGER, price REAL, "
				+ "rating REAL, app_type INTEGER, status INTEGER, last_update INTEGER, main INTEGER DEFAULT 0)");
		// The UNIQUE pair is what lets relate skip a relation that already exists.
		db.execSQL("CREATE TABLE relations (package TEXT, app_id INTEGER, UNIQUE (package, app_id))");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Adds or updates the apps of the store's own list, with the relations the list carries.
	 */
	public void insertApps(ArrayList<App> apps) {
		SQLiteDatabase db = getWritableDatabase();
		// The whole list goes in one transaction: an exception before setTransactionSuccessful
		// makes endTransaction roll back every row, so the cache never holds half a list.
		db.beginTransaction();
		try {
			for (App app : apps) {
				putApp(db, app, true);
				// The related apps are only linked here, not stored, so getRelated's JOIN returns
				// just those that also have a row in apps.
				for (App r : app.related) {
					relate(db, app, r);
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Adds or updates the related apps and relates them to app's package.
	 */
	public void insertRelations(App app, ArrayList<App> related) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			for (App r : related) {
				putApp(db, r, false);
				relate(db, app, r);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	private void relate(SQLiteDatabase db, App app, App r) {
		ContentValues values = new ContentValues();
		values.put("package", app.pkg);
		values.put("app_id", r.id);
		// Relating the same pair twice, for example from two refreshes, still leaves one row.
		db.insertWithOnConflict(RELATIONS, null, values, SQLiteDatabase.CONFLICT_IGNORE);
	}

	// A related app keeps its main mark: main is only ever set, never cleared.
	private void putApp(SQLiteDatabase db, App app, boolean main) {
		ContentValues values = new ContentValues();
		values.put("name", app.name);
		values.put("package", app.pkg);
		values.put("descr", app.desc);
		values.put("icon_url", app.iconUrl);
		values.put("screenshot_url", app.screenshotUrl);
		values.put("version_code", app.versionCode);
		values.put("version_name", app.versionName);
		values.put("install_count", app.installCount);
		values.put("price", app.price);
		values.put("rating", app.rating);
		values.put("app_type", app.type);
		values.put("status", app.status);
		values.put("last_update", app.lastUpdate);
		if (main) {
			values.put("main", 1);
		}
		// The row is first updated by _id. When no row matched, _id is added and the row is
		// inserted, with main at its default 0 unless this is a main app.
		if (db.update(APPS, values, "_id = ?", new String[] { String.valueOf(app.id) }) == 0) {
			values.put("_id", app.id);
			db.insert(APPS, null, values);
		}
	}

	public ArrayList<App> getAllMainApps() {
		return queryApps("SELECT " + APP_COLUMNS + " FROM apps a WHERE a.main = 1 ORDER BY a._id", null);
	}

	public ArrayList<App> getRelated(App app) {
		return getRelated(app.pkg, 0);
	}

	/**
	 * The cached apps related to pkg whose type has a bit of type (0 = any type).
	 */
	public ArrayList<App> getRelated(String pkg, int type) {
		// rawQuery binds every argument as text; the CAST lets "0" equal the number 0, and & turns
		// the other copy into a number. For example, type 4 keeps an app of type 12 (4 | 8) and
		// drops one of type 2.
		String t = String.valueOf(type);
		return queryApps("SELECT " + APP_COLUMNS + RELATED_OF_TYPE + " ORDER BY a._id", new String[] { pkg, t, t });
	}

	/**
	 * Null when no app of that id is cached.
	 */
	public App getApp(int id) {
		ArrayList<App> apps = queryApps("SELECT " + APP_COLUMNS + " FROM apps a WHERE a._id = ?",
				new String[] { String.valueOf(id) });
		return apps.isEmpty() ? null : apps.get(0);
	}

	/**
	 * Newest last_update of the apps of the store's own list; 0 when none is cached.
	 */
	public long getLastMainUpdate() {
		// MAX over no rows still yields one row, holding NULL, and getLong reads that as 0.
		return queryLong("SELECT MAX(last_update) FROM apps WHERE main = 1", null);
	}

	public long getLastRelateUpdate(App app) {
		return getLastRelateUpdate(app.pkg, 0);
	}

	/**
	 * Newest last_update of the apps related to pkg whose type has a bit of type (0 = any type);
	 * 0 when none is cached.
	 */
	public long getLastRelateUpdate(String pkg, int type) {
		String t = String.valueOf(type);
		return queryLong("SELECT MAX(a.last_update)" + RELATED_OF_TYPE, new String[] { pkg, t, t });
	}

	private long queryLong(String sql, String[] args) {
		Cursor c = getReadableDatabase().rawQuery(sql, args);
		try {
			return c.moveToFirst() ? c.getLong(0) : 0;
		} finally {
			c.close();
		}
	}

	private ArrayList<App> queryApps(String sql, String[] args) {
		ArrayList<App> apps = new ArrayList<App>();
		Cursor c = getReadableDatabase().rawQuery(sql, args);
		try {
			// The column indexes follow APP_COLUMNS, so reordering that list means reordering
			// these reads.
			while (c.moveToNext()) {
				App app = new App();
				app.id = c.getInt(0);
				app.name = c.getString(1);
				app.pkg = c.getString(2);
				app.desc = c.getString(3);
				app.iconUrl = c.getString(4);
				app.screenshotUrl = c.getString(5);
				app.versionCode = c.getInt(6);
				app.versionName = c.getString(7);
				app.installCount = c.getInt(8);
				app.price = c.getDouble(9);
				app.rating = c.getDouble(10);
				app.type = c.getInt(11);
				app.status = c.getInt(12);
				app.lastUpdate = c.getLong(13);
				// Cached apps get their install state as fetched ones do.
				app.getStatus(mContext);
				apps.add(app);
			}
		} finally {
			c.close();
		}
		return apps;
	}
}
