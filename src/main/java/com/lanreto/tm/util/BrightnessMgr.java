/*
 * Overrides the window's brightness and later puts back the value saved by the latest set call.
 * Restoring then resets the saved value to no override.
 */
package com.lanreto.tm.util;

import android.app.Activity;
import android.view.WindowManager;

/**
 * Sets the window's screen brightness and puts the previous one back.
 */
public class BrightnessMgr {
	private static float mOldBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;

	/**
	 * @param brightness 0-255
	 */
	public static void setBrightness(Activity activity, int brightness) {
		WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
		// A second set before a restore saves the first override, so the restore returns to that
		// override rather than to the original value.
		mOldBrightness = lp.screenBrightness;
		// 255 gives 1.0f, full brightness; 128 gives about 0.5f.
		lp.screenBrightness = brightness / 255.0f;
		activity.getWindow().setAttributes(lp);
	}

	public static void restoreBrightness(Activity activity) {
		WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
		lp.screenBrightness = mOldBrightness;
		activity.getWindow().setAttributes(lp);
		mOldBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
	}
}
