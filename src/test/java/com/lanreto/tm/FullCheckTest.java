package com.lanreto.tm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.lanreto.tm.bluetooth.BTClientMgr;
import com.lanreto.tm.parser.TroubleCodeMgr;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Map;

public class FullCheckTest extends AppTestBase {

	/** item_status of each of the ten rows */
	private static Object status(ListView list, int position) {
		// Each adapter item is a map; item_status holds the drawable id that the row's icon shows.
		return ((Map<?, ?>) list.getAdapter().getItem(position)).get("item_status");
	}

	private OBDFullTestActivity check() throws Exception {
		connectCar();
		// Two stored codes with the malfunction light on.
		car.codes.add("P0133");
		car.codes.add("P0300");
		car.milOn = true;
		OBDFullTestActivity check = start(OBDFullTestActivity.class);
		checkAgain(check);
		return check;
	}

	/** exactly the rows at these positions show the alarm icon */
	private static void assertAlarms(ListView list, Integer... rows) {
		// There are always ten rows, one per category, whatever codes were read.
		assertEquals(10, list.getAdapter().getCount());
		for (int i = 0; i < 10; i++) {
			// A row is expected to show the alarm icon exactly when its position is listed; every
			// other row must show OK.
			int expected = Arrays.asList(rows).contains(i) ? R.drawable.obd_ft_alarm : R.drawable.obd_ft_ok;
			assertEquals("row " + i, expected, status(list, i));
		}
	}

	private void checkAgain(OBDFullTestActivity check) throws Exception {
		// The reset makes the wait see this run's end toast rather than one from an earlier run.
		ShadowToast.reset();
		click(check, R.id.btn_full_test);
		waitFor(() -> ShadowToast.showedToast("检测结束，请查看结果"));
	}

	@Test
	public void rowsWithStoredCodesTurnToAlarm() throws Exception {
		OBDFullTestActivity check = check();
		ListView list = (ListView) check.findViewById(R.id.full_test_list);
		// With TroubleCodeMapping, P0133 has '1' as its third character and maps to 0. P0300 has
		// '3' and maps to 2. Those are the two alarm rows.
		assertAlarms(list, 0, 2);
		// The fault count is the number of stored codes read, here two.
		assertEquals(2, TroubleCodeMgr.getInstance().getFaultCount());
		assertTrue(TroubleCodeMgr.getInstance().milOn());

		car.codes.clear();
		car.codes.addAll(Arrays.asList("C0035", "U0100", "P0615", "B0001"));
		checkAgain(check);
		// Rows 0 and 2 are OK again, so a run clears the alarms of the run before it.
		assertAlarms(list, 3, 6, 7, 9);

		// the codes cleared: every row is OK again
		car.codes.clear();
		car.milOn = false;
		checkAgain(check);
		assertAlarms(list);
		// With no codes and the light off, the count drops to zero.
		assertEquals(0, TroubleCodeMgr.getInstance().getFaultCount());
	}

	@Test
	public void withoutConnectionOpensPairingThenChecks() throws Exception {
		OBDFullTestActivity check = start(OBDFullTestActivity.class);
		click(check, R.id.btn_full_test);
		// With no connection, the check does not run; the screen toasts and starts pairing.
		assertEquals("未设置蓝牙连接", toast());
		Intent pairing = nextStarted();
		assertEquals(OBDBluetoothSettingActivity.class.getName(), pairing.getComponent().getClassName());

		// back still unconnected: 是 opens pairing again instead of checking
		shadowOf(check).receiveResult(pairing, Activity.RESULT_CANCELED, null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		pairing = nextStarted();
		assertEquals(OBDBluetoothSettingActivity.class.getName(), pairing.getComponent().getClassName());

		// The connection exists before RESULT_OK arrives, so the returning screen can run the
		// check at once.
		connectCar();
		car.codes.add("U0100");
		shadowOf(check).receiveResult(pairing, Activity.RESULT_OK, null);
		waitFor(() -> ShadowToast.showedToast("检测结束，请查看结果"));
		ListView list = (ListView) check.findViewById(R.id.full_test_list);
		// U0100 starts with 'U', which TroubleCodeMapping maps to 9, network, the last row.
		assertEquals(R.drawable.obd_ft_alarm, status(list, 9));
	}

	@Test
	public void adapterClosingItsStreamEndsTheCheck() throws Exception {
		connectCar();
		// Closing the feeder ends the stream the app reads from. The check still finishes, and the
		// manager afterwards reports no connection.
		shadowOf(BTClientMgr.getInstance().getClient().getBTSocket()).getInputStreamFeeder().close();
		checkAgain(start(OBDFullTestActivity.class));
		assertFalse(BTClientMgr.getInstance().connected());
	}

	@Test
	public void detailNamesCodesOfItsCategory() throws Exception {
		startServer();
		ListView rows = (ListView) check().findViewById(R.id.full_test_list);
		shadowOf(rows).performItemClick(0);
		Intent intent = nextStarted();
		// Tapping row 0 passes its category, 0, as troubleType.
		assertEquals(0, intent.getIntExtra("troubleType", -1));

		OBDFullTestDetailActivity detail = start(OBDFullTestDetailActivity.class, intent);
		final ListView list = (ListView) detail.findViewById(R.id.full_test_list);
		// the ListView's own count: rows it was told of
		waitFor(() -> list.getCount() > 0);
		idle();
		// Only P0133 falls in category 0, so one fault row is listed.
		assertEquals(1, list.getCount());
		assertEquals("氧传感器电路响应过慢（第1排传感器1）", text(list, 0, R.id.fault_name));
		assertEquals(R.drawable.obd_ft_alarm, status(list, 0));
		shadowOf(list).performItemClick(0);
		// Tapping a fault opens a screen for that code, passed as trouble_code.
		assertEquals("P0133", nextStarted().getStringExtra("trouble_code"));

		// the cooling row has no stored code
		detail = start(OBDFullTestDetailActivity.class, intent.putExtra("troubleType", 1));
		final ListView okList = (ListView) detail.findViewById(R.id.full_test_list);
		waitFor(() -> okList.getCount() > 0);
		// Category 1, cooling, holds no stored code. The screen lists one OK row, and tapping that
		// row starts nothing.
		assertEquals("该系统完全正常", text(okList, 0, R.id.fault_name));
		assertEquals(R.drawable.obd_ft_ok, status(okList, 0));
		shadowOf(okList).performItemClick(0);
		assertNull(nextStarted());
	}
}
