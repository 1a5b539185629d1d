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
		assertEquals(1726, value("010C\r41 0c 1a f8\r\r>"));
		assertEquals(0, value("41 0C 1A F8"));
		assertEquals(83, value("0105\r41 05 7B\r\r>"));
		assertEquals(0, value("0105\r41 05 7B 00"));
		assertEquals(60, value("010D\r41 0D 3C"));
		assertEquals(0, value("010D\r41 0D"));
		assertEquals(50, value("0111\r41 11 80"));
		assertEquals(12.0, value("0142\r41 42 30 D4"));
		assertEquals(0.0, value("0142\r41 42 30"));
		assertEquals(12.0, value("0110\r41 10 04 D2"));
		assertEquals(0x82, value("0101\r41 01 82 07 E5 00"));
		assertEquals(0, value("0101\r41 01 82"));
	}

	@Test
	public void shortOrUnknownRepliesGiveNull() {
		assertNull(parser.decode("NO DATA"));
		assertNull(parser.decode(">"));
		assertNull(parser.decode("0120\r41 20 00 00"));
		assertEquals(13, parser.decode("010D\rNO DATA\r\r>").type);
	}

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
		TroubleCodeMgr mgr = check("0101\r41 01 84 07 E5 00\r\r>",
				"03\r43 01 33 4A 80 80 01\r43 C1 00 00 00 00 00\r\r>");
		assertEquals(4, mgr.getFaultCount());
		assertTrue(mgr.milO());
		assertEquals(Arrays.asList("P0133", "C0A80", "B0001", "U0100"), mgr.getTroubleList());
		assertTrue(mgr.hasTrouble(0));
		assertTrue(mgr.hasTrouble(9));
		assertFalse(mgr.hasTrouble(2));
		assertFalse(mgr.hasTrouble(-1));
		assertFalse(mgr.hasTrouble(10));

		mgr = check("0101\r41 01 01 07 E5 00\r\r>", "03\r43 03 00 00 00 00 00\r\r>");
		assertEquals(1, mgr.getFaultCount());
		assertFalse(mgr.milO());
		assertEquals(Arrays.asList("P0300"), mgr.getTroubleList());
		assertTrue(mgr.hasTrouble(2));
		assertFalse(mgr.hasTrouble(0));
	}

	@Test
	public void codesNeedTheModeEchoAndNoFaultsSkipTheList() throws Exception {
		assertTrue(check("0101\r41 01 81 00 00 00", "43 01 33 00 00 00 00").getTroubleList().isEmpty());
		assertTrue(check("0101\r41 01 00 00 00 00", "03\r43 01 33 00 00 00 00").getTroubleList().isEmpty());
	}
}
