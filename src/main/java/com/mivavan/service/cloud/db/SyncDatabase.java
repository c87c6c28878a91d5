/*
 * Keeps one account row per cloud service in the AccountTbl table of a local SQLite database.
 * getInstance creates a single process-wide instance and opens it at once, so the writable handle
 * from open() is ready before any caller gets it. insertAuthentication replaces a service's stored
 * credentials. The read methods query by service name and build either just the user name or a
 * full holder from the first matching row. The nested helper creates the tables when the database
 * file is first made.
 */
package com.mivavan.service.cloud.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.mivavan.service.cloud.AuthenHolder;

public class SyncDatabase extends Tables {
    /**
     * Set once by getInstance and kept for the life of the process, so the context passed on the
     * first call is the one stored and used by open().
     */
    private static SyncDatabase INSTANCE = null;

    private DatabaseHelper mHelper;
    private SQLiteDatabase mDb;
    private Context mContext;

    public static SyncDatabase getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new SyncDatabase(context);
            // open runs right after construction, so mDb is set before the instance is handed out.
            INSTANCE.open();
        }
        return INSTANCE;
    }

    private SyncDatabase(Context context) {
        mContext = context;
    }

    public void insertAuthentication(AuthenHolder holder) {
        // Deleting first leaves at most one row per service, so the insert always stores the
        // newest values.
        mDb.delete("AccountTbl", "_service=?", new String[]{holder.getServiceName()});
        mDb.insert("AccountTbl", null, AuthenHolder.toContentValues(holder));
    }

    public String getUsername(String serviceName) {
        String[] columns = new String[]{"_userName"};
        String selection = "_service=?";
        String[] selectionArgs = new String[]{serviceName};
        Cursor cursor = null;
        // Returns null instead of throwing when open has not set a handle.
        if (mDb != null) {
            try {
                cursor = mDb.query("AccountTbl", columns, selection, selectionArgs,
                        null, null, null);
                // Only the first matching row is read, and index 0 is _userName because it is the
                // only column requested.
                if (cursor != null && cursor.moveToNext()) {
                    return cursor.getString(0);
                }
            } finally {
                // The finally block also runs when the return above leaves the try, so the cursor
                // is closed on every path.
                tryClose(cursor);
            }
        }
        return null;
    }

    /**
     * T is unchecked, so if it differs from the type AuthenHolder.create builds, the
     * ClassCastException surfaces at the caller. Returns null when no row exists. Unlike
     * getUsername, this requires open() to have run.
     */
    public <T extends AuthenHolder> T getAuthentication(String serviceName) {
        T holder;
        String[] columns = new String[]{"_userId", "_userName", "_extra1", "_extra2", "_extra3"};
        String selection = "_service=?";
        String[] selectionArgs = new String[]{serviceName};
        Cursor cursor = null;
        try {
            cursor = mDb.query("AccountTbl", columns, selection, selectionArgs,
                    null, null, null);
            if (cursor != null && cursor.moveToNext()) {
                // create receives the cursor positioned on the first match, with the five columns
                // listed above.
                holder = AuthenHolder.create(cursor, serviceName);
            } else {
                holder = null;
            }
        } finally {
            tryClose(cursor);
        }
        return holder;
    }

    public void delete(String serviceName) {
        mDb.delete("AccountTbl", "_service=?", new String[]{serviceName});
    }

    /**
     * Skips null and already closed cursors, so finally blocks can call it even when the query
     * threw before the cursor was assigned.
     */
    private static void tryClose(Cursor cursor) {
        if (cursor != null && !cursor.isClosed())
            cursor.close();
    }

    public void open() {
        mHelper = new DatabaseHelper(mContext);
        // getWritableDatabase creates sync.db on first use, which runs onCreate below.
        mDb = mHelper.getWritableDatabase();
    }

    public static class DatabaseHelper extends SQLiteOpenHelper {
        static final String DATABASE_NAME = "sync.db";
        static final int DATABASE_VERSION = 1;

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Both the ACCOUNT and SYNC tables are created together when the file is first made.
            Tables.ACCOUNT.setup(db);
            Tables.SYNC.setup(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }

    }
}
