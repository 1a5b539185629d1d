package com.lanreto.tm.parser;

/**
 * Maps a trouble code to the full-check category that OBDFullTestActivity's rows name as item_id,
 * by the SAE J2012 ranges.
 */
public class TroubleCodeMapping {

	private static TroubleCodeMapping _instance = new TroubleCodeMapping();

	public static TroubleCodeMapping getInstance() {
		return _instance;
	}

	/**
	 * @return 0 fuel, air and emissions, 1 cooling, 2 ignition, 3 starting, 4 computer and
	 *         auxiliary, 5 transmission, 6 hybrid, 7 body, 8 chassis, 9 network; -1 when unknown
	 */
	public int getCodeType(String code) {
		// A code is a letter and four characters, e.g. P0133; any other length is unknown.
		if (code == null || code.length() != 5) {
			return -1;
		}
		switch (code.charAt(0)) {
		case 'B':
			return 7;
		case 'C':
			return 8;
		case 'U':
			return 9;
		case 'P':
			break;
		default:
			return -1;
		}
		// The cooling and starting codes sit inside the ranges of other systems.
		if (between(code, "P0115", "P0119") || between(code, "P0125", "P0128")
				|| code.equals("P0217") || between(code, "P0480", "P0485")) {
			return 1;
		}
		if (code.equals("P0512") || between(code, "P0615", "P0617")) {
			return 3;
		}
		// The third character picks the subsystem. For example, P0133 has '1' and gives 0, and
		// P0300 has '3' and gives 2.
		switch (code.charAt(2)) {
		case '0':
		case '1':
		case '2':
		case '4':
			return 0;
		case '3':
			return 2;
		case '5':
		case '6':
			return 4;
		case '7':
		case '8':
		case '9':
			return 5;
		case 'A':
		case 'B':
		case 'C':
			return 6;
		default:
			return -1;
		}
	}

	/**
	 * Plain string order works because both sides have the same length and digits sort in order;
	 * for example, P0126 lies between P0125 and P0128.
	 */
	private boolean between(String code, String from, String to) {
		return code.compareTo(from) >= 0 && code.compareTo(to) <= 0;
	}
}
