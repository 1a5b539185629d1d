/*
 * Stores CacheObj entries as Java-serialized blobs in the cache table, keyed by each entry's ID in
 * the cache_name column, through the shared CheDatabase singleton. Inserting deletes rows with the
 * same name first, so a name holds one row after a successful insert. Fetching reads the first
 * matching row back and deserializes it. Failures come back as a false, -1 or null result rather
 * than an exception.
 */
package com.lanreto.tm.comm;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.lanreto.tm.comm.CheContent.CheCacheData;
import com.lanreto.tm.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class CacheDataDAO {
	protected CheDatabase m_database;

	public CacheDataDAO(Context context) {
		m_database = CheDatabase.getInstance(context);
	}

	final private static String TAG = "CacheDataDAO";

	public boolean insertCacheObj(CacheObj obj) {
		String sqlstr = "DELETE FROM " + CheCacheData.TABLE_NAME
				+ " WHERE cache_name=?" + ";";

		SQLiteDatabase db = m_database.getDb(true);

		try {
			// Removes the old row for this name first, so re-inserting an ID replaces it rather
			// than adding a duplicate.
			db.execSQL(sqlstr, new Object[] { obj.ID });

			Log.i(TAG, "Cached Item erased.");

			sqlstr = "insert into "
					+ CheCacheData.TABLE_NAME + " (" + CheCacheData.Columns.CACHE_NAME + ","
					+ CheCacheData.Columns.CACHE_OBJ + ") values (?,?);";

			SQLiteStatement statement = db.compileStatement(sqlstr);

			statement.bindString(1, obj.ID);

			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bout);
			// Serializes the whole CacheObj, including its obj payload; a payload that is not
			// Serializable throws here and the method returns false.
			out.writeObject(obj);
			out.flush();
			statement.bindBlob(2, bout.toByteArray());

			statement.execute();
			statement.close();
			bout.close();
			out.close();
		} catch (Exception ex) {
			Log.d("异常：" + ex);
			return false;
		}

		Log.i(TAG, "insert cached Item successfully");

		return true;
	}

	public int deleteCacheObj(String cacheName) {
		// Stays 1 whether or not a row matched; only an exception from the delete turns it into
		// -1.
		int result = 1;

		String sqlstr = "DELETE FROM " + CheCacheData.TABLE_NAME
				+ " WHERE cache_name=?" + ";";

		SQLiteDatabase db = m_database.getDb(true);

		try {
			db.execSQL(sqlstr, new Object[] { cacheName });

		} catch (Exception ex) {
			result = -1;
		}

		return result;
	}

	public CacheObj fetchCacheObj(String cacheName) {
		Cursor cursor = null;
		byte[] bytes = null;

		SQLiteDatabase db = m_database.getDb(false);

		String[] col = { CheCacheData.Columns.CACHE_OBJ };
		String strWhere = CheCacheData.Columns.CACHE_NAME + "=?";

		CacheObj obj = null;

		try {
			cursor = db.query(CheCacheData.TABLE_NAME, col, strWhere,
					new String[] { cacheName }, null, null, null);

			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				bytes = cursor.getBlob(0);
			}

			// When no row matched, bytes is still null, so building the stream throws and the
			// catch returns null.
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
			obj = (CacheObj) in.readObject();

		} catch (Exception ex) {
			obj = null;
		}

		if (cursor != null) {
			cursor.close();
		}

		return obj;
	}

}
