package com.lanreto.tm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanreto.tm.parser.NormalInstantaneousParamMgr;
import com.lanreto.tm.parser.NormalInstantaneousParamMgr2;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

public class LiveDataTest extends AppTestBase {

	/** command, the car's value (as the car monitor shows it), the monitor's row */
	private static final String[][] RUNNING = { { "010C", "1726", "8" }, { "0105", "83", "10" },
			{ "010D", "80", "7" }, { "0111", "50", "17" }, { "0142", "12.6", "6" }, { "0110", "15.5", "16" } };
	/**
	 * Together with RUNNING and rows 1, 3 and 22, which are checked on their own, these cover 22
	 * of the monitor's 23 rows; row 0 is not checked.
	 */
	private static final String[][] MONITORED = { { "0131", "1234", "2" }, { "0103", "2", "4" },
			{ "012F", "40", "5" }, { "011F", "600", "9" }, { "0146", "20", "11" }, { "0133", "101", "12" },
			{ "010B", "35", "13" }, { "010F", "30", "14" }, { "0123", "3000", "15" }, { "0149", "20", "18" },
			{ "0104", "50", "19" }, { "0107", "25", "20" }, { "010E", "10", "21" } };

	private void give(String[][] pids) {
		for (String[] pid : pids) {
			car.values.put(pid[0], Double.valueOf(pid[1]));
		}
	}

	private void carRunning() throws Exception {
		connectCar();
		// RUNNING alone is enough for the chart and realtime screens.
		give(RUNNING);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static int pixel(Activity activity, int id, int x, int y) {
		// Reads the bitmap behind the image view, which needs the NATIVE graphics mode set on the
		// chart test.
		Bitmap bitmap = ((BitmapDrawable) ((ImageView) activity.findViewById(id)).getDrawable()).getBitmap();
		return bitmap.getPixel(x, y);
	}

	@Test
	public void carMonitorRowsShowDecodedValues() throws Exception {
		carRunning();
		give(MONITORED);
		car.codes.add("P0133");
		car.codes.add("P0300");
		car.milOn = true;
		OBDCarMonitorActivity monitor = start(OBDCarMonitorActivity.class);
		final ListView list = (ListView) monitor.findViewById(R.id.listVeiw);
		// Twenty-three rows exist before any value arrives.
		assertEquals(23, list.getAdapter().getCount());
		// litres per 100 km from 15.5 g/s at 80 km/h, once 0144 follows the airflow and speed
		waitFor(() -> "6.6".equals(text(list, 3, R.id.valuetxt)));
		for (String[][] pids : new String[][][] { RUNNING, MONITORED }) {
			for (String[] pid : pids) {
				// The command serves as the assertion message, so a failure names the value that
				// is wrong.
				assertEquals(pid[0], pid[1], text(list, Integer.parseInt(pid[2]), R.id.valuetxt));
			}
		}
		assertEquals("2", text(list, 1, R.id.valuetxt));
		assertEquals("EOBD", text(list, 22, R.id.valuetxt));
		close(monitor);
		// Closing the monitor sets the second manager's stop flag; the chart and realtime screens
		// use the first.
		assertTrue(NormalInstantaneousParamMgr2.getInstance().getStopFlag());
	}

	@Test
	public void carMonitorWithoutConnectionOpensPairing() {
		start(OBDCarMonitorActivity.class);
		assertEquals("未设置蓝牙连接", toast());
		// Without a connection the monitor toasts and starts the pairing screen.
		assertEquals(OBDBluetoothSettingActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void chartShowsValuesAndMirrorsForHud() throws Exception {
		carRunning();
		final OBDRealtimeConditionChartActivity chart = start(OBDRealtimeConditionChartActivity.class);
		// The fuel rate is waited for first; the other values are already shown when it appears.
		waitFor(() -> "6.6".equals(text(chart, R.id.txt_fuel_rt)));
		assertEquals("1726 RPM", text(chart, R.id.txt_engine_rpm));
		assertEquals("83", text(chart, R.id.txt_coolant_temperature));
		assertEquals("80 KM/H", text(chart, R.id.txt_vehicle_speed));
		assertEquals("12.6V", text(chart, R.id.txt_battery_voltage));
		assertEquals("50%", text(chart, R.id.txt_throttle_pos));
		// Throttle at 50 % sets the progress bar to 50.
		assertEquals(50, ((ProgressBar) chart.findViewById(R.id.progressBar1)).getProgress());
		// 1726 rpm sweeps 25 of the arc's 90 degrees; 83 degrees fills the tube from y 131 down
		assertEquals(0xff00ff00, pixel(chart, R.id.imageview_analog, 14, 208));
		assertEquals(Color.DKGRAY, pixel(chart, R.id.imageview_analog, 130, 42));
		assertEquals(0xff00ff00, pixel(chart, R.id.imageview_temperature, 25, 150));
		assertEquals(Color.DKGRAY, pixel(chart, R.id.imageview_temperature, 25, 100));

		chart.findViewById(R.id.btn_hud).performClick();
		idle();
		ImageView mirror = (ImageView) chart.findViewById(R.id.imageview_mirror);
		assertTrue(mirror.isShown());
		assertNotNull(mirror.getDrawable());
		// HUD mode sets full brightness, 1.0f.
		assertEquals(1.0f, chart.getWindow().getAttributes().screenBrightness, 0);

		close(chart);
		// After closing, the window has no brightness override and polling has stopped.
		assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE,
				chart.getWindow().getAttributes().screenBrightness, 0);
		assertTrue(NormalInstantaneousParamMgr.getInstance().getStopFlag());
	}

	@Test
	public void realtimeConditionStartsAndStops() throws Exception {
		carRunning();
		final OBDRealtimeConditionActivity screen = start(OBDRealtimeConditionActivity.class);
		click(screen, R.id.btn_start);
		// While polling, the button reads 结束; pressing it again stops polling.
		assertEquals("结束", text(screen, R.id.btn_start));
		waitFor(() -> "6.6 L/100km".equals(text(screen, R.id.txt_fuel_rt)));
		assertEquals("1726 rpm", text(screen, R.id.txt_engine_rpm));
		// This screen adds units with a space, unlike the chart's text.
		assertEquals("83 °", text(screen, R.id.txt_coolant_temperature));
		assertEquals("80 km/h", text(screen, R.id.txt_vehicle_speed));
		assertEquals("12.6 V", text(screen, R.id.txt_battery_voltage));
		assertEquals("50%", text(screen, R.id.txt_throttle_pos));

		click(screen, R.id.btn_start);
		waitFor(() -> "开始".equals(text(screen, R.id.btn_start)));
		// Stopping toasts that polling has ended and resets the button to 开始.
		assertEquals("已经结束", toast());

		// left with the back key while monitoring: polling stops
		click(screen, R.id.btn_start);
		// Polling is running again here, so closing the screen alone must stop it.
		close(screen);
		assertTrue(NormalInstantaneousParamMgr.getInstance().getStopFlag());
	}
}
