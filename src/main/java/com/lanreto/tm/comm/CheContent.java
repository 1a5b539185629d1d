/*
 * Holds the table name, column names and SQL text for the cache table that CheDatabase creates and
 * CacheDataDAO queries.
 */
package com.lanreto.tm.comm;

public abstract class CheContent {

	public static class CheCacheData {
		/**
		 * Table name for cache data
		 */
		public static final String TABLE_NAME = "cachedata_t";

		public static String getCreateSQL() {
			// Yields "CREATE TABLE cachedata_t( cache_name TEXT,cache_obj BLOB); "; cache_name has
			// no unique constraint, so one row per name depends on callers deleting before
			// inserting.
			String s = TABLE_NAME + "( " + Columns.CACHE_NAME + " TEXT," + Columns.CACHE_OBJ + " BLOB); ";
			return "CREATE TABLE " + s;
		}

		public static String getDropSQL() {
			return "DROP TABLE " + TABLE_NAME;
		}

		public static class Columns {
			
			public static final String CACHE_NAME = "cache_name";
			
			public static final String CACHE_OBJ = "cache_obj";
		}

		public static String[] getIndexColumns() {
			return new String[] { CheCacheData.Columns.CACHE_NAME,
					CheCacheData.Columns.CACHE_OBJ };
		}

		// the sql for build the index in cache data
		public static String getCreateIndexSQL() {
			return "CREATE INDEX " + TABLE_NAME + "_idx ON " + TABLE_NAME
					+ " ( " + CheCacheData.Columns.CACHE_NAME + " );";
		}

	}

}
