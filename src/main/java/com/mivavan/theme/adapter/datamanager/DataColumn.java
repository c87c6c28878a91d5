/*
 * Defines the column names and the SQL type for each column of the theme table, and builds that
 * table's CREATE TABLE statement. The THEME constants are package-private, so only code in this
 * package can read them. The database open helper calls setupTable when it creates the database.
 */
package com.mivavan.theme.adapter.datamanager;

import android.database.sqlite.SQLiteDatabase;

/**
 * All data columns for application
 */
public class DataColumn {
    /**
     * Each type suffix starts with a space so it can be appended straight after a column name. For
     * example, FILE_NAME + TEXT gives "file_name text".
     */
    private static final String BLOB = " blob";
    private static final String TEXT = " text";
    private static final String INTEGER = " integer";

    public static class THEME{
        static final String TABLE = "theme";
        static final String ID="id";
        static final String FILE_NAME = "file_name";
        static final String PACKAGE_NAME = "package_name";
        static final String THEME_NAME = "theme_name";
        static final String IN_USE = "in_use";
        static final String DRAWABLE = "drawable";
        static final String PROTOTYPE = "prototype";
        static final String VERSION = "version";
        static final String SUPPORTED_VERSION = "supported_version";
        static final String PRO_ONLY = "pro_only";
        static final String THEME_PACKAGE_NAME = "theme_package_name";

        public static void setupTable(SQLiteDatabase db) {
            // IF NOT EXISTS makes a second call do nothing once the table exists. The id column
            // autoincrements, so ThemeDbHelper finds rows by package name and file name, not by
            // id.
            String themeSQL = "CREATE TABLE IF NOT EXISTS "+TABLE+"("
                    +ID+INTEGER+" primary key autoincrement,"
                    +FILE_NAME+TEXT+", "
                    +PACKAGE_NAME+TEXT+" ,"
                    +THEME_NAME+TEXT+", "
                    +IN_USE+INTEGER+", "
                    +DRAWABLE+BLOB+", "
                    +PROTOTYPE+TEXT+", "
                    +VERSION+INTEGER+", "
                    +SUPPORTED_VERSION+INTEGER+", "
                    +PRO_ONLY+INTEGER+", "
                    +THEME_PACKAGE_NAME+TEXT
                    +")";
            db.execSQL(themeSQL);
        }
    }
}
