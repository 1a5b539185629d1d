/*
 * Checks how getCodeType sorts fault codes into type numbers. B, C and U get 7, 8 and 9. P codes
 * are sorted by their third character, except for listed cooling codes (1) and starting codes (3).
 * Any malformed code gives -1.
 */
package com.lanreto.tm.parser;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TroubleCodeMappingTest {
	private final TroubleCodeMapping mapping = TroubleCodeMapping.getInstance();

	/**
	 * Each code is the assertion message, so a failure names the code.
	 */
	private void assertTypes(int type, String... codes) {
		for (String code : codes) {
			assertEquals(code, type, mapping.getCodeType(code));
		}
	}

	@Test
	public void lettersGiveBodyChassisAndNetwork() {
		assertTypes(7, "B0001", "B1234");
		assertTypes(8, "C0035");
		assertTypes(9, "U0100");
	}

	@Test
	public void powertrainByThirdCharacter() {
		assertTypes(0, "P0133", "P0171", "P0200", "P0420", "P1000");
		assertTypes(2, "P0300", "P0351");
		assertTypes(4, "P0562", "P0500", "P0601");
		assertTypes(5, "P0705", "P0810", "P0900");
		assertTypes(6, "P0A80", "P0B00", "P0C00");
	}

	@Test
	public void coolingAndStartingCodesInsideOtherRanges() {
		assertTypes(1, "P0115", "P0118", "P0119", "P0125", "P0128", "P0217", "P0480", "P0485");
		// Neighbours of the cooling codes stay in their range's type, which pins the edges of each
		// exception.
		assertTypes(0, "P0114", "P0120", "P0124", "P0129", "P0216", "P0479", "P0486");
		assertTypes(3, "P0512", "P0615", "P0617");
		assertTypes(4, "P0511", "P0513", "P0614", "P0618");
	}

	@Test
	public void anythingElseIsUnknown() {
		// Covers null, empty, too short, too long, an unknown letter, D as the third character and
		// a lowercase letter.
		assertTypes(-1, null, "", "P013", "P01333", "X0133", "P0D00", "p0133");
	}
}
