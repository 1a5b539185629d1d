/*
 * Process-wide singleton wrapping a SQLiteOpenHelper for the che315.db file, handing out readable
 * or writable connections to DAOs. When the file is first created, the helper builds the cache
 * table and its cache_name index from CheContent's SQL. An upgrade reruns that same creation step.
 */
package com.lanreto.tm.comm;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class CheDatabase {
	private static final String DATABASE_NAME = "che315.db";
	public static final int DATABASE_VERSION = 1;

	final static private String TAG = CheDatabase.class.getSimpleName();

	private static CheDatabase sInstance = null;

	private DatabaseHelper mOpenHelper = null;

	private CheDatabase(Context context) {
		mOpenHelper = new DatabaseHelper(context);
	}

	/**
	 * Synchronized so concurrent first calls build only one helper; the Context from the first
	 * call is kept, and later contexts are ignored while the instance exists.
	 */
	public static synchronized CheDatabase getInstance(Context context) {
		if (null == sInstance) {
			sInstance = new CheDatabase(context);
		}

		return sInstance;
	}

	public SQLiteOpenHelper getSQLiteOpenHelper() {
		return mOpenHelper;
	}

	public SQLiteDatabase getDb(boolean writeable) {
		return writeable ? mOpenHelper.getWritableDatabase() : mOpenHelper
				.getReadableDatabase();
	}

	public void close() {
		if (null != sInstance) {
			mOpenHelper.close();
			// Clearing the singleton makes the next getInstance build a fresh helper.
			sInstance = null;
		}
	}

	// Create all the tables
	private static void createAllTables(SQLiteDatabase db) {
		// create the cache data table
		db.execSQL(CheContent.CheCacheData.getCreateSQL());
	}

	// Drop all the tables
	private static void dropAllTables(SQLiteDatabase db) {
		db.execSQL(CheContent.CheCacheData.getDropSQL());
	}

	// Reset all the tables
	private static void resetAllTables(SQLiteDatabase db, int oldV, int newV) {

		// A failed drop is only logged, so the tables are still recreated afterwards.
		try {
			dropAllTables(db);
		} catch (SQLException ex) {
			Log.e(TAG, "resetAllTables ERROR!");
		}

		createAllTables(db);
	}

	// Create all the indexes
	private static void createAllIndexes(SQLiteDatabase db) {
		// the cache table
		db.execSQL(CheContent.CheCacheData.getCreateIndexSQL());

	}

	private static class DatabaseHelper extends SQLiteOpenHelper {
		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.d(TAG, "Create Database.");
			createAllTables(db);
			createAllIndexes(db);

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.d(TAG, "Upgrade Database.");

			onCreate(db);
		}

	}

}
