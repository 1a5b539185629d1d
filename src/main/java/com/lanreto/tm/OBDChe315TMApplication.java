/*
 * Sets up app-wide static access to the running application, its context and its default shared
 * preferences. It also gives static helpers to read, write and remove strings in a private
 * preferences file named "che315app", and reports the active network's extra info. The static
 * helpers reach that file through _instance, so they work only after onCreate has assigned it.
 */
package com.lanreto.tm;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.lanreto.tm.comm.Pub;
import com.lanreto.tm.util.Log;

public class OBDChe315TMApplication extends Application {
	public final static boolean DEBUG = true;
	public final static String TAG = "Che315Application";
	public String key = "YOUR_API_KEY";
	public boolean m_bKeyRight = true;
	public static int networkType = 0;
	/**
	 * Set in onCreate to the application context; it stays null until then.
	 */
	public static Context mContext;
	/**
	 * The default preferences, a different store from the "che315app" file used by the static
	 * helpers.
	 */
	public static SharedPreferences mPref;

	public static Context getAppContext() {
		return OBDChe315TMApplication.mContext;
	}

	@Override
	public void onCreate() {

		try {
			super.onCreate();
			// Assigned before Pub.initialize, so _instance is set even if a later step throws. Any
			// exception is caught, which leaves mContext and mPref unset when that happens.
			_instance = this;
			Pub.initialize(this);

			Log.d("Che315application was spawn.");

			OBDChe315TMApplication.mContext = getApplicationContext();
			mPref = PreferenceManager.getDefaultSharedPreferences(this);

		} catch (Exception e) {
		}
	}

	/**
	 * Returns null when there is no active network; otherwise it returns that network's extra
	 * info, which may itself be null.
	 */
	public String getNetworkType() {
		ConnectivityManager mConnectivityManager;

		String netWorkType = null;

		mConnectivityManager = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo mInfo = mConnectivityManager.getActiveNetworkInfo();

		if (mInfo != null)
			netWorkType = mInfo.getExtraInfo();

		return netWorkType;

	}

	@Override
	public void onTerminate() {
		Toast.makeText(this, "exit app", Toast.LENGTH_LONG).show();

		super.onTerminate();
	}

	/**
	 * Assigned in onCreate, so getChe315Application returns the running application.
	 */
	public static OBDChe315TMApplication _instance = null;

	public static OBDChe315TMApplication getChe315Application() {
		return _instance;
	}

	// 读取SharedPreferences，名字为che315app
	public static String readSharedPreferences(String key, String defaultValue) {
		// Uses _instance, so calling this before the application's onCreate has run gives a
		// NullPointerException.
		SharedPreferences sp = getChe315Application().getSharedPreferences(
				"che315app", Context.MODE_PRIVATE);

		return sp.getString(key, defaultValue);
	}

	// 写入SharedPreferences，名字为che315app
	public static void writeSharedPreferences(String key, String value) {
		SharedPreferences sp = getChe315Application().getSharedPreferences(
				"che315app", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();

		editor.putString(key, value);
		// commit writes to storage on the calling thread before returning; its success result is
		// ignored.
		editor.commit();
	}

	public static void removeSharedPreferences(String key) {
		SharedPreferences sp = getChe315Application().getSharedPreferences(
				"che315app", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.remove(key);
		editor.commit();
	}
}
