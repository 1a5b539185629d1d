/*
 * Robolectric tests of the first screens. The launcher entry starts the splash activity, which
 * later starts the home activity and finishes itself. Each home tile starts one screen, and the
 * buy tile opens the dialer. The back key on home asks for confirmation before the activity
 * finishes.
 */
package com.lanreto.tm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class StartAndHomeTest extends AppTestBase {

	@Test
	public void launcherShowsSplashThenHome() throws Exception {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(OBDStartActivity.class.getName(), launch.getComponent().getClassName());
		OBDStartActivity splash = start(OBDStartActivity.class, launch);
		// Straight after start the splash has not moved on yet, so nothing has been started.
		assertNull(nextStarted());
		// the Application set itself up first
		assertEquals(app, OBDChe315TMApplication.getChe315Application());

		// The sleep is real time, and idle then runs the work that is due on the main looper. The
		// test passes only if the splash delay is under about 2.7 s.
		Thread.sleep(2700);
		idle();
		assertEquals(OBDScanMainActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void tilesOpenTheirScreens() {
		OBDScanMainActivity home = start(OBDScanMainActivity.class);
		int[] tiles = { R.id.btn_full_check, R.id.btn_realtime_condition, R.id.btn_car_rt_monitor,
				R.id.btn_trouble_knowledge_base, R.id.btn_setting };
		Class<?>[] screens = { OBDFullTestActivity.class, OBDRealtimeConditionChartActivity.class,
				OBDCarMonitorActivity.class, OBDTroubleKnowledgeActivity.class, FrameSetActivity.class };
		// The two arrays pair by index, so a new tile needs its screen at the same position. Each
		// click is checked against the activity started next.
		for (int i = 0; i < tiles.length; i++) {
			click(home, tiles[i]);
			assertEquals(screens[i].getName(), nextStarted().getComponent().getClassName());
		}
		// The buy tile starts no screen. It sends an ACTION_DIAL intent with a fixed number, which
		// only fills in the dialer and does not place a call.
		click(home, R.id.btn_device_buy);
		Intent dial = nextStarted();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:4000000000", dial.getDataString());
	}

	@Test
	public void backKeyAsksBeforeLeaving() {
		OBDScanMainActivity home = start(OBDScanMainActivity.class);
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("退出程序", org.robolectric.Shadows.shadowOf(dialog).getTitle().toString());
		// The idle lets the work posted by the click run before the dialog and the activity are
		// checked. The negative button must leave home running.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(dialog.isShowing());
		assertFalse(home.isFinishing());

		// A second back press builds a new dialog, and getLatestAlertDialog returns that one, not
		// the dismissed first one.
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(home.isFinishing());
	}
}
