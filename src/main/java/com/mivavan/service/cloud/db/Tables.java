/*
 * Each nested class has a static setup that runs its CREATE TABLE on the given database. The
 * statements have no IF NOT EXISTS, so running a setup again on the same database throws instead
 * of doing nothing.
 */
package com.mivavan.service.cloud.db;

import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;

/**
 * The tables of sync.db, each made by its setup on the database's first open.
 */
public class Tables {

	/**
	 * AccountTbl: one linked account a row, under its service's name (_service); _extra1 to
	 * _extra3 hold what the service signs in with.
	 */
	@SuppressWarnings("serial")
	public static class ACCOUNT implements Serializable {

		public static void setup(SQLiteDatabase db) {
			// With AUTOINCREMENT, SQLite never hands out the id of a deleted row again.
			db.execSQL("CREATE TABLE AccountTbl (_id INTEGER PRIMARY KEY AUTOINCREMENT, _userId TEXT, "
					+ "_userName TEXT, _extra1 TEXT, _extra2 TEXT, _extra3 TEXT, _service TEXT)");
		}
	}

	/**
	 * SyncTbl: one synced path a row, with its service, status and message (as SyncTask.Task).
	 */
	public static class SYNC {

		public static void setup(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE SyncTbl (_id INTEGER PRIMARY KEY AUTOINCREMENT, _srcPath TEXT, "
					+ "_status INTEGER, _extraMsg TEXT, _service TEXT)");
		}
	}
}
