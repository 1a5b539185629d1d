/*
 * Turns one reply string from an ELM327-style adapter into a ParserResult that holds a PID number
 * and its scaled value. decode first cuts the text down to upper-case hex digits with format, then
 * reads the PID from digits 2-3 with getType, then hands the string to the helper that the switch
 * picks for that PID. Each helper checks the length, reads its data bytes from index 8 onward and
 * applies that PID's scaling. A string that is too short leaves the helper's default of 0 or 0.0,
 * and an unknown PID makes decode return null.
 */
package com.lanreto.tm.parser;

import com.lanreto.tm.util.Log;

public class ELM327J1979Parser extends Parser {
	
	/**
	 * Returns null when no case matches, including the 999999 that getType gives for fewer than
	 * four digits, so callers must check for null before reading type or value.
	 */
	@Override
	public ParserResult decode(String src) {
		// Must run before getType, because its fixed offsets only hold once spaces, prompts and
		// other non-hex characters are gone.
		src = format(src);
		int type = getType(src);
		ParserResult result = null;
		Log.d("decode cmd:[" + src + "]");
		// The switch key is the PID, e.g. "0C" gives PID_0C_ENGINE_RPM. The same PID comes back
		// as ParserResult.type.
		switch (type) {
		case OBDDefine.PID_01_MONITOR_STATUS:
			result = get01FaultCount(src);
			break;
		case OBDDefine.PID_0C_ENGINE_RPM:
			result = getEngineRPM(src);
			break;
		case OBDDefine.PID_05_ECT:
			result = getECT(src);
			break;
		case OBDDefine.PID_0D_SPEED_SENSOR:
			result = getVehicleSpeed(src);
			break;
		case OBDDefine.PID_44_FUEL_CER:
			result = get44CER(src);
			break;
		case OBDDefine.PID_10_MAF:
			result = get10MAF(src);
			break;
		case OBDDefine.PID_46_OUTSIDE_TMP:
			result = get46(src);
			break;
		case OBDDefine.PID_03_FUEL_SYSTEM:
			result = get03(src);
			break;
		case OBDDefine.PID_0B_INTAKE_MANIFOLD_ABS_PRESSURE:
			result = get0B(src);
			break;
		case OBDDefine.PID_04_CALCULATED_LOAD:
			result = get04(src);
			break;
		case OBDDefine.PID_07_LONG_TERM_FUEL_B1:
			result = get07(src);
			break;
		case OBDDefine.PID_0E_IGNITION_TIMING:
			result = get0E(src);
			break;
		case OBDDefine.PID_0F_INTAKE_AIR_TEMPERATURE:
			result = get0F(src);
			break;
		case OBDDefine.PID_11_ABS_THROTTLE_POSITION:
			result = getATP(src);
			break;
		case OBDDefine.PID_1F_TIME_SINCE_START:
			result = get1F(src);
			break;
		case OBDDefine.PID_23_RANYOU_KP:
			result = get23(src);
			break;
		case OBDDefine.PID_2F_INNAGE:
			result = get2F(src);
			break;
		case OBDDefine.PID_31_GUZHANG_KM:
			result = get31(src);
			break;
		case OBDDefine.PID_33_OUTSIDE_KP:
			result = get33(src);
			break;
		case OBDDefine.PID_42_BATTERY_VOLTAGE:
			result = getBattVoltage(src);
			break;
		case OBDDefine.PID_49_ACCELERATOR_PEDAL:
			result = get49(src);
			break;
		default:
		}

		return result;
	}

	/**
	 * Keeps only 0-9 and A-F after upper-casing, so "41 0c 1a f8\r>" becomes "410C1AF8"; hex
	 * letters that sit inside words of a text reply are kept as well.
	 */
	public String format(String src) {
		char[] array = src.toUpperCase().toCharArray();
		StringBuilder str = new StringBuilder(100);
		for (int i = 0; i < array.length; ++i) {
			switch (array[i]) {
			case '0':
			case '1':
			case '2':
			case '3':
			case '4':
			case '5':
			case '6':
			case '7':
			case '8':
			case '9':
			case 'A':
			case 'B':
			case 'C':
			case 'D':
			case 'E':
			case 'F':
				str.append(array[i]);
				break;
			}
		}
		return str.toString();
	}

	/**
	 * Reads digits 2-3 as one hex byte, so "010C410C1AF8" gives 0x0C = 12. The helpers take their
	 * data from index 8, so they expect four digits ahead of the "41xx" header, as in that
	 * example.
	 */
	private int getType(String src) {
		if (src.length() < 4) {
			return 999999;
		}
		return Integer.parseInt(src.substring(2, 4), 16);
	}

	/**
	 * Needs more than ten digits and returns the whole first data byte (digits 8-9); any bit
	 * masking is left to the caller.
	 */
	private ParserResult get01FaultCount(String src) {//故障码数
		ParserResult ret = new ParserResult();
		ret.type = OBDDefine.PID_01_MONITOR_STATUS;
		ret.value = 0;
		if (src.length() > 10) {
			ret.value = Integer.parseInt(src.substring(8, 10), 16);
		}
		return ret;
	}
	
	/**
	 * Needs exactly 12 digits. The two data bytes run to the end of the string and are divided by
	 * 4 with integer division, e.g. 0x1AF8 = 6904 gives 1726.
	 */
	private ParserResult getEngineRPM(String src) {
		ParserResult ret = new ParserResult();
		ret.type = OBDDefine.PID_0C_ENGINE_RPM;
		ret.value = 0;
		if (src.length() == 12) {
			ret.value = Integer.parseInt(src.substring(8), 16) / 4;
		}
		return ret;
	}

	/**
	 * Needs exactly ten digits, so extra trailing bytes leave 0. The byte is offset by 40, e.g.
	 * 0x5A = 90 gives 50.
	 */
	private ParserResult getECT(String src) {
		ParserResult ret = new ParserResult();
		ret.type = OBDDefine.PID_05_ECT;
		ret.value = 0;
		if (src.length() == 10) {
			ret.value = Integer.parseInt(src.substring(8, 10), 16) - 40;
		}
		return ret;
	}
	private ParserResult getFuelSystem(String src) {
		ParserResult ret = new ParserResult();
		ret.type = OBDDefine.PID_03_FUEL_SYSTEM;
		ret.value = 0;
		if (src.length() == 10) {
			ret.value = Integer.parseInt(src.substring(8), 16) - 40;
		}
		return ret;
	}
	
	/**
	 * Returns the single data byte unscaled, e.g. 0x3C gives 60. The int boxes to Integer, which
	 * the managers cast to when they keep the speed.
	 */
	private ParserResult getVehicleSpeed(String src) {
		ParserResult ret = new ParserResult();
		ret.type = OBDDefine.PID_0D_SPEED_SENSOR;
		ret.value = 0;
		if (src.length() >= 10) {
			ret.value = Integer.parseInt(src.substring(8, 10), 16);
		}
		return ret;
	}
	
	/**
	 * Gives a percent of 255 in integer arithmetic, multiplying before dividing: 0x80 = 128 gives
	 * 50 and 0xFF gives 100.
	 */
	private ParserResult getATP(String src) {
		ParserResult ret = new ParserResult();
		ret.type = OBDDefine.PID_11_ABS_THROTTLE_POSITION;
		ret.value = 0;
		if (src.length() >= 10) {
			int value = Integer.parseInt(src.substring(8, 10), 16);
			value = value * 100 / 255;
			ret.value = value;
		}

		return ret;
	}
	
	private ParserResult get44CER(String src) {
		ParserResult ret = new ParserResult();
		ret.type = OBDDefine.PID_44_FUEL_CER;
		ret.value = 0.0;
		if (src.length() >= 12) {
			double value = Integer.parseInt(src.substring(8, 12), 16) / 100;
		}
		return ret;
	}
	
	private ParserResult get10MAF(String src) {
		ParserResult ret = new ParserResult();
		ret.type = OBDDefine.PID_10_MAF;
		// The 0.0 literal makes the default a Double, which the managers cast to; an int 0 here
		// would fail that cast.
		ret.value = 0.0;
		if (src.length() >= 12) {
			// Hundredths of a gram per second, e.g. 0x04D2 = 1234 gives 12.34.
			ret.value = Integer.parseInt(src.substring(8, 12), 16) / 100.0;
		}
		return ret;
	}
	
	private ParserResult getBattVoltage(String src) {
		ParserResult ret = new ParserResult();
		ret.type = OBDDefine.PID_42_BATTERY_VOLTAGE;
		ret.value = 0.0;
		if (src.length() >= 12) {
			// Millivolts, e.g. 12500 gives 12.5.
			ret.value = Integer.parseInt(src.substring(8, 12), 16) / 1000.0;
		}
		return ret;
	}
	
	private ParserResult getTroubleCount(String src) {
		ParserResult ret = new ParserResult();
		ret.type = 0;
		ret.value = 0;
		if (src.length() == 6) {
			ret.value = Integer.parseInt(src.substring(4, 6)) - 0x80;
		}
		return ret;
	}
	
	/**
	 * Returns the two data bytes (digits 8-11) unscaled, e.g. 0x0102 gives 258.
	 */
	private ParserResult get31(String src) {
		ParserResult ret = new ParserResult();
		ret.type = OBDDefine.PID_31_GUZHANG_KM;
		ret.value = 0;
		if (src.length() >= 12) {
			ret.value = Integer.parseInt(src.substring(8, 12), 16);
		}
		return ret;
	}
	
	/**
	 * Unlike most one-byte helpers, this one needs more than ten digits; it returns the first data
	 * byte raw.
	 */
	private ParserResult get03(String src) {
		ParserResult ret = new ParserResult();
		ret.type = OBDDefine.PID_03_FUEL_SYSTEM;
		ret.value = 0;
		if (src.length() > 10) {
			ret.value = Integer.parseInt(src.substring(8, 10), 16);
		}
		return ret;
	}
	/**
	 * Uses the same percent-of-255 integer scaling as getATP, e.g. 0x40 = 64 gives 25.
	 */
	private ParserResult get2F(String src) {
		ParserResult ret = new ParserResult();
		ret.type = OBDDefine.PID_2F_INNAGE;
		ret.value = 0;
		if (src.length() >= 10) {
			ret.value = Integer.parseInt(src.substring(8, 10), 16) * 100 / 255;
		}
		return ret;
	}
	/**
	 * Returns the two data bytes unscaled, e.g. 0x012C gives 300.
	 */
	private ParserResult get1F(String src) {
		ParserResult ret = new ParserResult();
		ret.type = OBDDefine.PID_1F_TIME_SINCE_START;
		ret.value = 0;
		if (src.length() >= 12) {
			ret.value = Integer.parseInt(src.substring(8, 12), 16);
		}
		return ret;
	}
	/**
	 * Offsets by 40 like getECT but accepts ten or more digits, e.g. 0x14 = 20 gives -20.
	 */
	private ParserResult get46(String src) {
		ParserResult ret = new ParserResult();
		ret.type = OBDDefine.PID_46_OUTSIDE_TMP;
		ret.value = 0;
		if (src.length() >= 10) {
			ret.value = Integer.parseInt(src.substring(8, 10), 16)-40;
		}
		return ret;
	}
	/**
	 * Returns the single data byte as is; get0B below does the same for its PID.
	 */
	private ParserResult get33(String src) {
		ParserResult ret = new ParserResult();
		ret.type = OBDDefine.PID_33_OUTSIDE_KP;
		ret.value = 0;
		if (src.length() >= 10) {
			ret.value = Integer.parseInt(src.substring(8, 10), 16);
		}
		return ret;
	}
	private ParserResult get0B(String src) {
		ParserResult ret = new ParserResult();
		ret.type = OBDDefine.PID_0B_INTAKE_MANIFOLD_ABS_PRESSURE;
		ret.value = 0;
		if (src.length() >= 10) {
			ret.value = Integer.parseInt(src.substring(8, 10), 16);
		}
		return ret;
	}
	/**
	 * Uses the same offset by 40 as get46, e.g. 0x28 gives 0.
	 */
	private ParserResult get0F(String src) {
		ParserResult ret = new ParserResult();
		ret.type = OBDDefine.PID_0F_INTAKE_AIR_TEMPERATURE;
		ret.value = 0;
		if (src.length() >= 10) {
			ret.value = Integer.parseInt(src.substring(8, 10), 16)-40;
		}
		return ret;
	}
	/**
	 * Multiplies the two data bytes by 10, e.g. 0x0064 = 100 gives 1000; the result stays an int.
	 */
	private ParserResult get23(String src) {
		ParserResult ret = new ParserResult();
		ret.type = OBDDefine.PID_23_RANYOU_KP;
		ret.value = 0;
		if (src.length() >= 12) {
			ret.value = Integer.parseInt(src.substring(8, 12), 16)*10;
		}
		return ret;
	}
	/**
	 * Uses percent-of-255 scaling like getATP; get04 below does the same.
	 */
	private ParserResult get49(String src) {
		ParserResult ret = new ParserResult();
		ret.type = OBDDefine.PID_49_ACCELERATOR_PEDAL;
		ret.value = 0;
		if (src.length() >= 10) {
			ret.value = Integer.parseInt(src.substring(8, 10), 16) * 100 / 255;
		}
		return ret;
	}
	private ParserResult get04(String src) {
		ParserResult ret = new ParserResult();
		ret.type = OBDDefine.PID_04_CALCULATED_LOAD;
		ret.value = 0;
		if (src.length() >= 10) {
			ret.value = Integer.parseInt(src.substring(8, 10), 16) * 100 / 255;
		}
		return ret;
	}
	private ParserResult get07(String src) {
		ParserResult ret = new ParserResult();
		ret.type = OBDDefine.PID_07_LONG_TERM_FUEL_B1;
		ret.value = 0;
		if (src.length() >= 10) {
			// 128 is no trim, e.g. 0xA0 = 160 gives 25 (%).
			ret.value = (Integer.parseInt(src.substring(8, 10), 16) - 128) * 100 / 128;
		}
		return ret;
	}
	private ParserResult get0E(String src) {
		ParserResult ret = new ParserResult();
		ret.type = OBDDefine.PID_0E_IGNITION_TIMING;
		ret.value = 0;
		if (src.length() >= 10) {
			// Half degrees from -64, e.g. 0x94 = 148 gives 10 and 0x30 = 48 gives -40.
			ret.value =  Integer.parseInt(src.substring(8, 10), 16) / 2 - 64;
		}
		return ret;
	}
}
