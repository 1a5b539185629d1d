/*
 * Tests the ELM327/J1979 parser and the trouble-code manager. The parser reads data only after the
 * echoed command and checks the number of data bytes. The manager is fed canned adapter replies,
 * then reads the fault count, the MIL bit and the decoded code letters.
 */
package com.lanreto.tm.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanreto.tm.bluetooth.BTClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ParserRulesTest {
	private final Parser parser = ParserFactory.getInstance().createParser(ParserType.ELM327J1979);

	private Object value(String reply) {
		return parser.decode(reply).value;
	}

	@Test
	public void decodersReadDataAfterTheEchoAndCheckLength() {
		// 0x1AF8 = 6904, and 6904 / 4 gives 1726 rpm. The same bytes without the echoed command
		// give 0.
		assertEquals(1726, value("010C\r41 0c 1a f8\r\r>"));
		assertEquals(0, value("41 0C 1A F8"));
		// 0x7B = 123, and 123 - 40 gives 83 °C. One extra byte makes the length wrong and gives 0.
		assertEquals(83, value("0105\r41 05 7B\r\r>"));
		assertEquals(0, value("0105\r41 05 7B 00"));
		assertEquals(60, value("010D\r41 0D 3C"));
		assertEquals(0, value("010D\r41 0D"));
		// 0x80 * 100 / 255 = 50.19, kept as the int 50. Voltage 0x30D4 / 1000 gives the double
		// 12.5 and airflow 0x04D2 / 100 gives 12.34; a short reply gives 0.0, not 0.
		assertEquals(50, value("0111\r41 11 80"));
		assertEquals(12.5, value("0142\r41 42 30 D4"));
		assertEquals(0.0, value("0142\r41 42 30"));
		assertEquals(12.34, value("0110\r41 10 04 D2"));
		// PID 01 gives its first data byte, 0x82, and needs all four bytes.
		assertEquals(0x82, value("0101\r41 01 82 07 E5 00"));
		assertEquals(0, value("0101\r41 01 82"));
	}

	@Test
	public void monitorPidsTakeEchoedRepliesAtJ1979Scales() {
		// one data byte
		assertEquals(50, value("0104\r41 04 80"));
		// (0xA0 - 128) * 100 / 128 = 25. Timing 0x94 / 2 - 64 = 10. Pedal 0x33 * 100 / 255 = 20.
		assertEquals(25, value("0107\r41 07 A0"));
		assertEquals(35, value("010B\r41 0B 23"));
		assertEquals(10, value("010E\r41 0E 94"));
		assertEquals(30, value("010F\r41 0F 46"));
		assertEquals(40, value("012F\r41 2F 66"));
		assertEquals(101, value("0133\r41 33 65"));
		assertEquals(20, value("0146\r41 46 3C"));
		assertEquals(20, value("0149\r41 49 33"));
		assertEquals(0, value("0149\r41 49"));
		// two data bytes
		assertEquals(600, value("011F\r41 1F 02 58"));
		// 0x012C = 300, times 10 gives 3000 kPa.
		assertEquals(3000, value("0123\r41 23 01 2C"));
		assertEquals(1234, value("0131\r41 31 04 D2"));
		assertEquals(0, value("0131\r41 31 04"));
	}

	@Test
	public void shortOrUnknownRepliesGiveNull() {
		// Replies with no usable echo and PIDs the parser does not decode give null. An echoed
		// command with NO DATA still gives a result typed by its PID.
		assertNull(parser.decode("NO DATA"));
		assertNull(parser.decode(">"));
		assertNull(parser.decode("0120\r41 20 00 00"));
		assertEquals(OBDDefine.PID_0D_SPEED_SENSOR, parser.decode("010D\rNO DATA\r\r>").type);
	}

	/**
	 * The client answers only the two commands mapped here; any other command reads null. The
	 * manager is a single shared instance, reprocessed on each call.
	 */
	private TroubleCodeMgr check(String count, String codes) throws Exception {
		final Map<String, String> replies = new HashMap<String, String>();
		replies.put("0101", count);
		replies.put("03", codes);
		BTClient client = new BTClient(ShadowBluetoothDevice.newInstance("00:1D:A5:68:98:8B"),
				"00001101-0000-1000-8000-00805F9B34FB") {
			@Override
			public String readStatus(String cmd) {
				return replies.get(cmd);
			}
		};
		TroubleCodeMgr mgr = TroubleCodeMgr.getInstance();
		mgr.process(client);
		return mgr;
	}

	@Test
	public void faultCountMilAndCodeLetters() throws Exception {
		// 0x84 has bit 7 set (MIL on) and a low part of 4 (faults). In each code pair the top two
		// bits pick P, C, B or U and the next two give the first digit: 4A 80 gives C0A80 and C1
		// 00 gives U0100. The 00 00 padding pairs are skipped.
		TroubleCodeMgr mgr = check("0101\r41 01 84 07 E5 00\r\r>",
				"03\r43 01 33 4A 80 80 01\r43 C1 00 00 00 00 00\r\r>");
		assertEquals(4, mgr.getFaultCount());
		assertTrue(mgr.milOn());
		assertEquals(Arrays.asList("P0133", "C0A80", "B0001", "U0100"), mgr.getTroubleList());
		// hasTrouble takes the type numbers of TroubleCodeMapping: P0133 is 0 and U0100 is 9.
		// Anything outside 0 to 9 is false.
		assertTrue(mgr.hasTrouble(0));
		assertTrue(mgr.hasTrouble(9));
		assertFalse(mgr.hasTrouble(2));
		assertFalse(mgr.hasTrouble(-1));
		assertFalse(mgr.hasTrouble(10));

		mgr = check("0101\r41 01 01 07 E5 00\r\r>", "03\r43 03 00 00 00 00 00\r\r>");
		assertEquals(1, mgr.getFaultCount());
		assertFalse(mgr.milOn());
		assertEquals(Arrays.asList("P0300"), mgr.getTroubleList());
		assertTrue(mgr.hasTrouble(2));
		assertFalse(mgr.hasTrouble(0));
	}

	@Test
	public void codesNeedTheModeEchoAndNoFaultsSkipTheList() throws Exception {
		// Codes from a reply without the 03 echo are dropped. A zero count in 0101 leaves the list
		// empty even when the 03 reply holds a code.
		assertTrue(check("0101\r41 01 81 00 00 00", "43 01 33 00 00 00 00").getTroubleList().isEmpty());
		assertTrue(check("0101\r41 01 00 00 00 00", "03\r43 01 33 00 00 00 00").getTroubleList().isEmpty());
	}
}
