package com.lanreto.tm.comm;

import android.content.Context;
import android.os.Environment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lanreto.tm.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Process-wide helpers: the base folder and the server's lists, kept in the cache table.
 */
public class Pub {
	private static final String BASE_URL = "http://www.vendor.example/";

	private static Context mContext;
	private static CacheDataDAO mCacheDataDAO;

	/**
	 * Must run before the other methods here, because getBaseDir and GetObjList read the fields it
	 * sets.
	 */
	public static void initialize(Context context) {
		// The application context is kept, so the static field never holds an activity.
		mContext = context.getApplicationContext();
		new File(getBaseDir()).mkdirs();
		mCacheDataDAO = new CacheDataDAO(mContext);
	}

	public static String getBaseDir() {
		return Environment.getExternalStorageDirectory() + "/" + mContext.getPackageName() + "/";
	}

	/**
	 * @param url path relative to the server's base address
	 * @return the JSON array answered for url as a list, or null on any failure
	 */
	public static <T> List<T> GetObjList(String url, Class<T> cls) {
		try {
			String text;
			// A cached answer is used as it is: once a url has been stored, the server is not
			// asked for it again.
			CacheObj cache = mCacheDataDAO.fetchCacheObj(url);
			if (cache != null) {
				text = (String) cache.obj;
			} else {
				text = httpGet(BASE_URL + url);
				CacheObj obj = new CacheObj(text, 0);
				obj.ID = url;
				mCacheDataDAO.insertCacheObj(obj);
			}
			return new Gson().fromJson(text, TypeToken.getParameterized(List.class, cls).getType());
		} catch (Exception e) {
			Log.d(e);
			return null;
		}
	}

	private static String httpGet(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = is.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			is.close();
			// The body is always decoded as UTF-8, whatever charset the server declares.
			return out.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}
