package com.lanreto.tm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;

import java.util.UUID;

public class AdapterTestScreenTest extends AppTestBase {

	@Test
	public void picksDeviceConnectsSendsAndClears() throws Exception {
		BluetoothDevice dev = pairCar();
		car.values.put("010C", 1726.0);
		car.values.put("0105", 83.0);
		car.values.put("0103", 2.0);
		final MainActivity main = start(MainActivity.class);
		final TextView info = (TextView) main.findViewById(R.id.tv_dev_info);
		final TextView output = (TextView) main.findViewById(R.id.tv_output);
		click(main, R.id.btn_conn_dev);
		assertEquals("请先选择一个设备", toast());

		// The long press starts the pairing screen. nextStarted takes its intent so the test can
		// start that screen itself.
		info.performLongClick();
		Intent pick = nextStarted();
		final OBDBluetoothSettingActivity screen = start(OBDBluetoothSettingActivity.class, pick);
		BluetoothPairingTest.connectRow(screen, 0);
		waitFor(() -> screen.isFinishing());
		// Robolectric does not deliver a finished activity's result on its own, so the pairing
		// screen's code and intent are passed back by hand.
		shadowOf(main).receiveResult(pick, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		assertEquals("OBDII\n\t00:1D:A5:68:98:8B", info.getText().toString());

		click(main, R.id.btn_conn_dev);
		waitFor(() -> info.getText().toString().equals("OBDII   已连接"));
		click(main, R.id.btn_send_cmd);
		waitFor(() -> output.getText().toString().split("\n").length == 400);
		// Worked replies: 0105 gives 7B = 123, minus 40 is 83 °C. 010C gives 1AF8 = 6904, divided
		// by 4 is 1726 rpm. These follow the standard OBD-II formulas.
		String text = output.getText().toString();
		// 0100: PIDs 01, 03, 05 and 0C supported
		assertTrue(text.startsWith("<<  0100\r41 00 A8 10 00 00\r\r>\n<<  0105\r41 05 7B\r\r>\n"
				+ "<<  010C\r41 0C 1A F8\r\r>\n<<  0103\r41 03 02 00\r\r>\n"));
		click(main, R.id.btn_clear_text);
		assertEquals("", output.getText().toString());

		click(main, R.id.btn_disconn_dev);
		// The device has a single Robolectric socket, so this checks the one the app used.
		assertFalse(dev.createRfcommSocketToServiceRecord(UUID.randomUUID()).isConnected());
	}

	@Test
	public void leavingClosesTheConnectionAndAFailedConnectCanBeRetried() throws Exception {
		BluetoothDevice dev = pairCar();
		TextView info = connectOnNewScreen(dev);
		assertEquals("OBDII   已连接", info.getText().toString());
		close((Activity) info.getContext());
		assertFalse(dev.createRfcommSocketToServiceRecord(UUID.randomUUID()).isConnected());

		// the socket now stays closed, so a second screen's connect fails
		info = connectOnNewScreen(dev);
		// The socket that was closed when the first screen left refuses the connect, so the status
		// ends in failure rather than success.
		assertEquals("OBDII   连接失败.", info.getText().toString());
		assertTrue(((Activity) info.getContext()).findViewById(R.id.btn_conn_dev).isEnabled());
	}

	/** a new screen given the device as the pairing screen hands it back, and 连接 pressed */
	private TextView connectOnNewScreen(BluetoothDevice dev) throws Exception {
		MainActivity main = start(MainActivity.class);
		final TextView info = (TextView) main.findViewById(R.id.tv_dev_info);
		info.performLongClick();
		// Skips the pairing screen and returns the device under "dev", the same extra that screen
		// sets.
		shadowOf(main).receiveResult(nextStarted(), Activity.RESULT_OK, new Intent().putExtra("dev", dev));
		click(main, R.id.btn_conn_dev);
		waitFor(() -> !info.getText().toString().endsWith("连接中..."));
		return info;
	}
}
