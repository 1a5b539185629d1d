package com.lanreto.tm.util;

import com.lanreto.tm.OBDChe315TMApplication;

/**
 * Writes to android.util.Log under the application's tag; debug lines only when DEBUG is on.
 */
public class Log {

	public static void d(String msg) {
		if (OBDChe315TMApplication.DEBUG)
			android.util.Log.d(OBDChe315TMApplication.TAG, msg);
	}

	public static void d(Throwable tr) {
		if (OBDChe315TMApplication.DEBUG)
			android.util.Log.d(OBDChe315TMApplication.TAG, tr.toString(), tr);
	}

	/**
	 * Error and info lines are written even when DEBUG is off.
	 */
	public static void e(String msg) {
		android.util.Log.e(OBDChe315TMApplication.TAG, msg);
	}

	/**
	 * The caller's tag goes into the message; every line carries the application's own tag.
	 */
	public static void i(String tag, String msg) {
		android.util.Log.i(OBDChe315TMApplication.TAG, tag + ": " + msg);
	}
}
