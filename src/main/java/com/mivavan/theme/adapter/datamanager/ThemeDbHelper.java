package com.mivavan.theme.adapter.datamanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.mivavan.theme.adapter.datamanager.DataColumn.THEME;
import com.mivavan.theme.adapter.model.ThemeInfo;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * Class to management all table in database
 * Use singleton pattern to make database connection alive while it is in use
 */
public class ThemeDbHelper {
    /**
     * Single shared instance. The database opened in the constructor stays open for as long as the
     * instance lives.
     */
    private static ThemeDbHelper mInstance=null;
    /**
     * Get the {@link ThemeDbHelper} instance to manages all database's action
     * @param context
     * @return {@link ThemeDbHelper}
     */
    public static ThemeDbHelper getInstance(Context context) {
        // Created on the first call only. Later calls ignore the context they pass.
        if(mInstance == null) {
            mInstance = new ThemeDbHelper(context);
        }
        return mInstance;
    }

    private SQLiteDatabase mData;

    private ThemeDbHelper(Context context) {
        DbOpenHelper dbHelper = new DbOpenHelper(context);
        // Opening the writable database runs onCreate or onUpgrade when the stored version differs
        // from DATABASE_VERSION.
        mData = dbHelper.getWritableDatabase();
    }

    /**
     * Get howmany themes in data
     * @return number of themes
     */
    public int getThemeAmount() {
        int amount = 0;
        // Only the id column is fetched because just the row count is used.
        Cursor cur = mData.query(THEME.TABLE, genArgs(THEME.ID), null, null, null, null, null);
        if(cur!=null) {
            try {
                amount = cur.getCount();
            } finally {
                cur.close();
            }
        }

        return amount;
    }

    /**
     * Get all the themes of apps
     * @return List of ThemeInfo {@link ThemeInfo}
     */
    public ArrayList<ThemeInfo> getThemes() {

        ArrayList<ThemeInfo> list = new ArrayList<ThemeInfo>();

        // The order of these columns fixes the cursor indexes read below, from 0 for package name
        // to 8 for theme package name. Adding a column here means shifting those indexes.
        String[] args = genArgs(THEME.PACKAGE_NAME, THEME.FILE_NAME, THEME.THEME_NAME, THEME.IN_USE, THEME.PROTOTYPE, THEME.VERSION, THEME.SUPPORTED_VERSION, THEME.PRO_ONLY, THEME.THEME_PACKAGE_NAME);
        Cursor cur = mData.query(THEME.TABLE, args, null, null, null, null, null);
        if (cur != null) {
            try {
                while (cur.moveToNext()) {
                    ThemeInfo theme = new ThemeInfo() ;
                    theme.packageName = cur.getString(0);
                    theme.fileName = cur.getString(1);
                    theme.themeName = cur.getString(2);
                    // Flags are stored as integers, and only 1 counts as true here.
                    theme.inUse = cur.getInt(3)==1;
                    theme.prototype = cur.getString(4);
                    theme.version = cur.getInt(5);
                    theme.supportedVersion = cur.getInt(6);
                    theme.proOnly = (cur.getInt(7)==1);
                    theme.themePackageName = cur.getString(8);
                    list.add(theme);
                }
            } finally {
                cur.close();
            }
        }

        return list;
    }

    /**
     * Check whether theme is in use
     * @param packageName Package name of theme
     * @param fileName File name
     * @return true if the theme is in use, false if otherwise
     */
    public boolean isThemeInUse(String packageName, String fileName) {
        // A theme row is identified by package name and file name together.
        String where = THEME.PACKAGE_NAME + "=? AND "+THEME.FILE_NAME+"=?";
        Cursor cur = mData.query(THEME.TABLE, genArgs(THEME.IN_USE), where , genArgs(packageName, fileName), null, null, null);
        if (cur != null) {
            try {
                // The finally block still closes the cursor after this return. With no matching
                // row the method returns false.
                if (cur.moveToFirst())
                    return cur.getInt(0)!=0;
            } finally {
                cur.close();
            }
        }

        return false;
    }

    /**
     * Check if the theme has been existed in database
     * @param packageName theme package name
     * @param fileName file name
     * @return true if theme if existed, false if otherwise
     */
    public boolean isThemeExists(String packageName, String fileName) {
        boolean exists = false;
        Cursor cur = mData.query(THEME.TABLE, genArgs(THEME.ID), THEME.PACKAGE_NAME + "=? AND "+THEME.FILE_NAME+"=?", genArgs(packageName,fileName), null, null, null);
        if(cur!=null) {
            try {
                exists = cur.moveToFirst();
            } finally {
                cur.close();
            }
        }

        return exists;
    }

    /**
     * Get the theme that is in used, null if no theme is in use.
     * @return {@link ThemeInfo}
     */
    public ThemeInfo getInUseTheme() {
        ThemeInfo theme;
        String[] col = genArgs(THEME.PACKAGE_NAME, THEME.FILE_NAME, THEME.THEME_NAME, THEME.PROTOTYPE, THEME.VERSION, THEME.SUPPORTED_VERSION, THEME.PRO_ONLY, THEME.THEME_PACKAGE_NAME);
        // If several rows have in_use=1, only the first one the query returns is used.
        Cursor cur = mData.query(THEME.TABLE, col, "in_use=1", null, null, null, null);
        if(cur!=null) {
            try{
                if(cur.moveToFirst()) {
                    theme = new ThemeInfo();
                    theme.packageName = cur.getString(0);
                    theme.fileName = cur.getString(1);
                    theme.themeName = cur.getString(2);
                    theme.prototype = cur.getString(3);
                    theme.version = cur.getInt(4);
                    theme.supportedVersion = cur.getInt(5);
                    // in_use is not selected, because the where clause already guarantees it.
                    theme.inUse = true; // always true
                    theme.proOnly = (cur.getInt(6) == 1);
                    theme.themePackageName = cur.getString(7);
                    return theme;
                }
            } finally {
                cur.close();
            }
        }
        return null;
    }

    /**
     * Insert or update {@link ThemeInfo} into database
     * @param theme {@link ThemeInfo} to save
     * @return row id when inserted, number of rows affected when updated
     */
    public long insertOrUpdateTheme(ThemeInfo theme) {
        long id;
        // The existence check and the write use the same package and file name key. Insert returns
        // the new row id, or -1 on failure. Update returns the number of rows changed.
        if(! isThemeExists(theme.packageName, theme.fileName)) {
            ContentValues values = genThemeValue(theme);
            id = mData.insert(THEME.TABLE, null, values);
        } else {
            ContentValues values = genThemeValue(theme);
            String where = THEME.PACKAGE_NAME+"=? AND " + THEME.FILE_NAME + "=?";
            id=mData.update(THEME.TABLE, values, where, genArgs(theme.packageName, theme.fileName));
        }
        return id;
    }

    /**
     * Remove all themes with the package name of the given theme from database
     * @param theme theme to remove
     * @return int number of row affected
     */
    public int removeTheme(ThemeInfo theme) {
        // Matches on package name only, so every file name under that package is removed.
        return mData.delete(THEME.TABLE, THEME.PACKAGE_NAME+"=?", genArgs(theme.packageName));
    }

    /**
     * Change the theme state to in use and the current in use theme to unused
     * @param theme {@link ThemeInfo} theme info
     */
    public void changeThemeUseState(ThemeInfo theme){
        // Clearing first and then setting leaves at most one row marked in use. If the given theme
        // has no row, no theme is left in use.
        ContentValues values = new ContentValues();
        values.put(THEME.IN_USE, 0);
        mData.update(THEME.TABLE, values, "in_use=1", null);
        values = new ContentValues();
        values.put(THEME.IN_USE, 1);
        mData.update(THEME.TABLE, values, THEME.PACKAGE_NAME+"=? AND "+THEME.FILE_NAME+"=?", genArgs(theme.packageName,theme.fileName));
    }

    /**
     * Remove the in use state of the current theme
     */
    public void unuseTheme() {
        ContentValues values = new ContentValues();
        values.put(THEME.IN_USE, 0);
        mData.update(THEME.TABLE, values, "in_use=1", null);
    }
    /**
     * Generate string array args for query
     * @param cols
     * @return String[] columns
     */
    static String[] genArgs(Object... cols){
        // Each element is converted with toString, so a null element throws NullPointerException.
        String[] arg = new String[cols.length];
        for (int i = 0; i < cols.length; i++) {
            arg[i] = cols[i].toString();
        }
        return arg;
    }
    /**
     * Translate a {@link Drawable} object to a PNG byte array to save to database
     * @param d
     * @return
     */
    static byte[] drawableToByteArray(Drawable d) {
        // Only BitmapDrawable is handled; other drawable types throw ClassCastException. PNG is
        // lossless, so the quality value of 100 has no effect.
        Bitmap bm = ((BitmapDrawable) d).getBitmap();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    /**
     * Translate a byte array to {@link Drawable} to show on screen
     * @param d
     * @return
     */
    static Drawable byteArrayToDrawable(byte[] d){
        Bitmap bm = BitmapFactory.decodeByteArray(d, 0, d.length);
        return new BitmapDrawable(bm);
    }
    /**
     * Generate {@link ContentValues} from {@link ThemeInfo}
     * @param theme
     * @return {@link ContentValues}
     */
    static ContentValues genThemeValue(ThemeInfo theme){
        ContentValues values = new ContentValues();
        values.put(THEME.PACKAGE_NAME, theme.packageName);
        values.put(THEME.FILE_NAME, theme.fileName);
        values.put(THEME.THEME_NAME, theme.themeName);
        // Stored as 1 or 0 to match the ==1 checks when reading.
        values.put(THEME.IN_USE, theme.inUse?1:0);
        values.put(THEME.PROTOTYPE, theme.prototype);
        values.put(THEME.VERSION, theme.version);
        values.put(THEME.SUPPORTED_VERSION, theme.supportedVersion);
        values.put(THEME.PRO_ONLY, theme.proOnly);
        values.put(THEME.THEME_PACKAGE_NAME, theme.themePackageName);
        return values;
    }
    /** Constants */

    private static final String DATABASE_NAME = "themes.db";
    /**
     * Raise this whenever the schema changes, and add a matching case in onUpgrade.
     */
    private static final int DATABASE_VERSION = 4;

    private static final String INTEGER = " integer";
    private static final String TEXT = " text";
    private static final String BLOB = " blob";

    private class DbOpenHelper extends SQLiteOpenHelper {

        public DbOpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            THEME.setupTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            // The cases fall through on purpose, so an old database gets every later migration in
            // order. For example, a database at version 2 gets prototype, then pro_only and
            // theme_package_name. Versions 0 and 1 share the same first step.
            switch (oldVersion) {
                case 0:
                case 1:
                    db.execSQL("ALTER TABLE " + THEME.TABLE + " ADD " + THEME.VERSION + INTEGER);
                    db.execSQL("ALTER TABLE " + THEME.TABLE + " ADD " + THEME.SUPPORTED_VERSION + INTEGER);
                case 2:
                    db.execSQL("ALTER TABLE " + THEME.TABLE + " ADD " + THEME.PROTOTYPE + TEXT);
                case 3:
                    db.execSQL("ALTER TABLE " + THEME.TABLE + " ADD " + THEME.PRO_ONLY + INTEGER);
                    db.execSQL("ALTER TABLE " + THEME.TABLE + " ADD " + THEME.THEME_PACKAGE_NAME + TEXT);
                    // Break only after the last migration, so nothing runs past the current
                    // schema.
                    break;
            }
        }

    }
}
