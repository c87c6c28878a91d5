/*
 * One shared SQLite helper for the cached app list and for the APK paths found by search.
 * queryApps and insertOrUpdateApp must agree on how an App maps to a row: backup paths joined by
 * newlines, the icon as bytes through BitmapUtil, and the size as formatted text. File-search rows
 * hold only a path, from which FileItem objects are rebuilt. Every method goes through getDb, so
 * the database opens on first use.
 */
package org.dalritro.rootapps;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.dalritro.rootapps.model.App;
import org.dalritro.rootapps.model.FileItem;
import org.dalritro.rootapps.utils.BitmapUtil;

/**
 * The app database: table apps holds one row per package (state bit flags, formatted size,
 * backup paths joined by newlines, icon as PNG); table file_search holds the paths of the APK
 * files found on the sdcard.
 */
public class DbHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "rootapps.db";
	/**
	 * onCreate runs only when no database file exists yet; onUpgrade runs only when this number
	 * rises.
	 */
	private static final int DB_VERSION = 1;

	private static final String TABLE_APPS = "apps";
	private static final String TABLE_FILE_SEARCH = "file_search";

	private static final String COL_PACKAGE = "package";
	private static final String COL_NAME = "name";
	private static final String COL_FLAGS = "flags";
	private static final String COL_STATE = "state";
	private static final String COL_SOURCE_DIR = "source_dir";
	private static final String COL_DATA_DIR = "data_dir";
	private static final String COL_SIZE = "size";
	private static final String COL_BACKUP_PATHS = "backup_paths";
	private static final String COL_BACKUP_DATE = "backup_date";
	private static final String COL_ICON = "icon";
	private static final String COL_PATH = "path";

	private static DbHelper sInstance;
	private final Context mContext;

	/**
	 * Synchronized so that racing first calls build only one helper. The application context keeps
	 * the static field from holding on to an activity.
	 */
	public static synchronized DbHelper getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new DbHelper(context.getApplicationContext());
		}
		return sInstance;
	}

	private DbHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// package is the primary key, which gives one row per package for insertOrUpdateApp to
		// replace.
		db.execSQL("CREATE TABLE " + TABLE_APPS + " (" + COL_PACKAGE + " TEXT PRIMARY KEY, "
				+ COL_NAME + " TEXT, " + COL_FLAGS + " INTEGER, " + COL_STATE + " INTEGER, "
				+ COL_SOURCE_DIR + " TEXT, " + COL_DATA_DIR + " TEXT, " + COL_SIZE + " TEXT, "
				+ COL_BACKUP_PATHS + " TEXT, " + COL_BACKUP_DATE + " INTEGER, " + COL_ICON + " BLOB)");
		db.execSQL("CREATE TABLE " + TABLE_FILE_SEARCH + " (" + COL_PATH + " TEXT PRIMARY KEY)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public SQLiteDatabase getDb() {
		return getWritableDatabase();
	}

	/**
	 * The apps matching the selection (a WHERE clause without values); null gives all.
	 */
	public ArrayList<App> queryApps(String selection) {
		ArrayList<App> apps = new ArrayList<App>();
		// The selection goes into the SQL unchanged, with no bound arguments; for example, "state
		// & 1" returns the apps with STATE_BACKUP set.
		Cursor c = getDb().query(TABLE_APPS, null, selection, null, null, null, null);
		try {
			while (c.moveToNext()) {
				App app = new App(c.getString(c.getColumnIndexOrThrow(COL_NAME)));
				app.setPackage(c.getString(c.getColumnIndexOrThrow(COL_PACKAGE)));
				app.setFlags(c.getInt(c.getColumnIndexOrThrow(COL_FLAGS)));
				app.setSourceDir(c.getString(c.getColumnIndexOrThrow(COL_SOURCE_DIR)));
				app.setDataDir(c.getString(c.getColumnIndexOrThrow(COL_DATA_DIR)));
				app.setSize(c.getString(c.getColumnIndexOrThrow(COL_SIZE)));
				String paths = c.getString(c.getColumnIndexOrThrow(COL_BACKUP_PATHS));
				// A null or empty column leaves the App's empty list in place. Otherwise the text
				// is split on newlines, so "a.apk\nb.apk" gives two paths. The result is copied
				// into an ArrayList because Arrays.asList is fixed-size and addBackupPath must be
				// able to add to it.
				if (!TextUtils.isEmpty(paths)) {
					app.setBackupPaths(new ArrayList<String>(Arrays.asList(paths.split("\n"))));
				}
				app.setBackupDate(c.getLong(c.getColumnIndexOrThrow(COL_BACKUP_DATE)));
				app.setIcon(BitmapUtil.fromByte(c.getBlob(c.getColumnIndexOrThrow(COL_ICON))));
				app.setState(c.getInt(c.getColumnIndexOrThrow(COL_STATE)));
				apps.add(app);
			}
		} finally {
			c.close();
		}
		return apps;
	}

	/**
	 * Writes the whole app under its package, replacing a row already there.
	 */
	public void insertOrUpdateApp(App app) {
		ContentValues values = new ContentValues();
		values.put(COL_PACKAGE, app.getPackage());
		values.put(COL_NAME, app.getName());
		values.put(COL_FLAGS, app.getFlags());
		values.put(COL_STATE, app.getState());
		values.put(COL_SOURCE_DIR, app.getSourceDir());
		values.put(COL_DATA_DIR, app.getDataDir());
		// getSize fills in the formatted APK length when no size is set, so this column stores
		// display text, not a byte count.
		values.put(COL_SIZE, app.getSize(mContext));
		// Joined with newlines to match the split in queryApps; a path comes back unchanged only
		// if it contains no newline.
		values.put(COL_BACKUP_PATHS, TextUtils.join("\n", app.getBackupPaths()));
		values.put(COL_BACKUP_DATE, app.getBackupDate());
		values.put(COL_ICON, BitmapUtil.toByte(app.getIcon()));
		// CONFLICT_REPLACE drops the package's old row and inserts this one, so every column is
		// overwritten.
		getDb().insertWithOnConflict(TABLE_APPS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void removeApp(String pkg) {
		getDb().delete(TABLE_APPS, COL_PACKAGE + " = ?", new String[] {pkg});
	}

	/**
	 * A package with no row still has no row afterwards; nothing is inserted.
	 */
	public void updateAppSize(String pkg, String size) {
		ContentValues values = new ContentValues();
		values.put(COL_SIZE, size);
		getDb().update(TABLE_APPS, values, COL_PACKAGE + " = ?", new String[] {pkg});
	}

	public ArrayList<FileItem> queryFileSearch() {
		ArrayList<FileItem> items = new ArrayList<FileItem>();
		Cursor c = getDb().query(TABLE_FILE_SEARCH, new String[] {COL_PATH}, null, null, null, null, null);
		try {
			while (c.moveToNext()) {
				items.add(new FileItem(new File(c.getString(0))));
			}
		} finally {
			c.close();
		}
		return items;
	}

	public void insertFileSearch(FileItem item) {
		ContentValues values = new ContentValues();
		values.put(COL_PATH, item.getFile().getAbsolutePath());
		// path is the primary key, so CONFLICT_IGNORE leaves a path that is already stored as it
		// is.
		getDb().insertWithOnConflict(TABLE_FILE_SEARCH, null, values, SQLiteDatabase.CONFLICT_IGNORE);
	}

	public void removeFileSearch(String path) {
		// path must be the absolute form that insertFileSearch stored, or no row matches.
		getDb().delete(TABLE_FILE_SEARCH, COL_PATH + " = ?", new String[] {path});
	}
}
