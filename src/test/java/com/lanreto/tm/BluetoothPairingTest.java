/*
 * Exercises the pairing screen. Bonded devices are listed at start and discovery broadcasts add
 * new ones without duplicates; the end of discovery re-enables search. Connecting a row shows
 * progress; on success the screen finishes and hands the device back, on failure it stays open.
 * connectRow is shared with AdapterTestScreenTest.
 */
package com.lanreto.tm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;

import com.lanreto.tm.bluetooth.BTClientMgr;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

public class BluetoothPairingTest extends AppTestBase {

	/**
	 * Clicks the connect button in a newly bound row for that position, not in a row that is on
	 * screen.
	 */
	static void connectRow(OBDBluetoothSettingActivity screen, int position) {
		ListView list = (ListView) screen.findViewById(R.id.device_list);
		list.getAdapter().getView(position, null, list).findViewById(R.id.btn_conn).performClick();
	}

	private void found(BluetoothDevice device) {
		// Sends a discovery broadcast for the device, then idles so the screen's receiver handles
		// it.
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		idle();
	}

	@Test
	public void listsDevicesConnectsAndHandsBackTheDevice() throws Exception {
		BluetoothDevice dev = pairCar();
		final OBDBluetoothSettingActivity screen = start(OBDBluetoothSettingActivity.class);
		ListView list = (ListView) screen.findViewById(R.id.device_list);
		Button search = (Button) screen.findViewById(R.id.btn_search);
		// Discovery is still running when the screen starts, so search reads 正在搜索.
		assertEquals("正在搜索", search.getText().toString());
		// The bonded device is listed before any discovery broadcast arrives.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("OBDII", text(list, 0, R.id.device_name));
		assertEquals("00:1D:A5:68:98:8B", text(list, 0, R.id.device_addr));

		found(dev);
		BluetoothDevice other = ShadowBluetoothDevice.newInstance("11:22:33:44:55:66");
		found(other);
		found(other);
		// The bonded device found again and the other device found twice give only one new row, so
		// there are two rows in all.
		assertEquals(2, list.getAdapter().getCount());
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		idle();
		// After discovery finishes, the button shows 重新搜索 and can be pressed again.
		assertEquals("重新搜索", search.getText().toString());
		assertTrue(search.isEnabled());

		connectRow(screen, 0);
		idle();
		// The progress dialog is up while the connect runs in the background.
		assertEquals("正在连接设备...", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
		waitFor(() -> screen.isFinishing());
		assertTrue(ShadowToast.showedToast("连接成功,开始尝试读取数据."));
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		// The caller receives the connected device under the "dev" extra.
		assertEquals(dev, shadowOf(screen).getResultIntent().getParcelableExtra("dev"));
		assertTrue(BTClientMgr.getInstance().connected());
	}

	@Test
	public void noBondedDeviceAndFailedConnect() throws Exception {
		// The adapter is on but has no bonded devices, so the list starts empty and a toast says
		// so.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		OBDBluetoothSettingActivity screen = start(OBDBluetoothSettingActivity.class);
		assertTrue(ShadowToast.showedToast("未查找到配对设备"));

		BluetoothDevice dead = ShadowBluetoothDevice.newInstance("11:22:33:44:55:66");
		// Robolectric gives every device one socket; closed, it refuses to connect
		dead.createRfcommSocketToServiceRecord(UUID.randomUUID()).close();
		// With nothing bonded, the dead device is row 0.
		found(dead);
		connectRow(screen, 0);
		waitFor(() -> ShadowToast.showedToast("连接失败，您可以重试此设备或者选择其他设备"));
		// A failed connect keeps the screen open so another device or a retry can be chosen.
		assertFalse(screen.isFinishing());
		assertFalse(BTClientMgr.getInstance().connected());
	}
}
