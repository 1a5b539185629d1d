/*
 * Checks that a written preference reads back, and that after removal a read returns the default
 * the caller passes.
 */
package com.lanreto.tm;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AppPreferencesTest extends AppTestBase {

	@Test
	public void sharedPreferencesRoundTrip() {
		OBDChe315TMApplication.writeSharedPreferences("device", "00:1D:A5:68:98:8B");
		assertEquals("00:1D:A5:68:98:8B", OBDChe315TMApplication.readSharedPreferences("device", ""));
		OBDChe315TMApplication.removeSharedPreferences("device");
		assertEquals("none", OBDChe315TMApplication.readSharedPreferences("device", "none"));
	}
}
