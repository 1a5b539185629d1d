package com.lanreto.tm.parser;

import com.lanreto.tm.util.Log;

/**
 * Works on the hex text of one response line. Byte n of the cleaned string sits at characters
 * 2n..2n+1, so "41 0C 1A F8" becomes "410C1AF8" and its PID is at characters 2-4.
 */
public class ELM327J1979Parser extends Parser {
	
	@Override
	public ParserResult decode(String src) {
		// Everything that is not a hex digit is dropped first, so spaces, prompts and line breaks
		// never shift the character offsets the decoders rely on.
		src = format(src);
		int type = getType(src);
		ParserResult result = null;
		Log.d("decode cmd:[" + src + "]");
		// The switch key is the PID as a decimal int, e.g. "0C" gives 12 and "44" gives 68. The
		// same numbers come back as ParserResult.type.
		switch (type) {
		case 1:
			result = get01FaultCount(src);
			break;
		case 12:
			result = getEngineRPM(src);
			break;
		case 5:
			result = getECT(src);
			break;
		case 13:
			result = getVehicleSpeed(src);
			break;
		case 68:
			result = get44CER(src);
			break;
		case 16:
			result = get10MAF(src);
			break;
		case 70:
			result = get46(src);
			break;
		case 3:
			result = get03(src);
			break;
		case 11:
			result = get0B(src);
			break;
		case 4:
			result = get04(src);
			break;
		case 7:
			result = get07(src);
			break;
		case 14:
			result = get0E(src);
			break;
		case 15:
			result = get0F(src);
			break;
		case 17:
			result = getATP(src);
			break;
		case 31:
			result = get1F(src);
			break;
		case 35:
			result = get23(src);
			break;
		case 47:
			result = get2F(src);
			break;
		case 49:
			result = get31(src);
			break;
		case 51:
			result = get33(src);
			break;
		case 66:
			result = getBattVoltage(src);
			break;
		case 73:
			result = get49(src);
			break;
		// Unknown PIDs and the short-input marker from getType fall through here and return null,
		// so callers must check for null.
		default:
		}

		return result;
	}

	public String format(String src) {
		// Upper-casing before filtering keeps lower-case hex digits; without it "0c" would lose
		// its 'c'.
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

	private int getType(String src) {
		// Fewer than 4 hex characters leaves no PID byte, so a value that no case matches is
		// returned and decode gives null.
		if (src.length() < 4) {
			return 999999;
		}
		// Characters 2-4 hold the second byte. For "410C..." this parses "0C" to 12.
		return Integer.parseInt(src.substring(2, 4), 16);
	}

	private ParserResult get01FaultCount(String src) {//故障码数
		ParserResult ret = new ParserResult();
		ret.type = 1;
		ret.value = 0;
		// Each decoder reads its data from character 8 on, not 4, so it expects four leading bytes
		// before the data and gives 0 when the length check fails.
		if (src.length() > 10) {
			ret.value = Integer.parseInt(src.substring(8, 10), 16);
		}
		return ret;
	}
	
	private ParserResult getEngineRPM(String src) {
		ParserResult ret = new ParserResult();
		ret.type = 12;
		ret.value = 0;
		// Needs exactly 12 characters. Two data bytes over 4, e.g. "1AF8" = 6904, gives 1726;
		// integer division drops the fraction.
		if (src.length() == 12) {
			ret.value = Integer.parseInt(src.substring(8), 16) / 4;
		}
		return ret;
	}

	private ParserResult getECT(String src) {
		ParserResult ret = new ParserResult();
		ret.type = 5;
		ret.value = 0;
		// Exactly 10 characters, one data byte offset by 40, e.g. 0x7B = 123 gives 83.
		if (src.length() == 10) {
			ret.value = Integer.parseInt(src.substring(8, 10), 16) - 40;
		}
		return ret;
	}
	private ParserResult getFuelSystem(String src) {
		ParserResult ret = new ParserResult();
		ret.type = 3;
		ret.value = 0;
		if (src.length() == 10) {
			ret.value = Integer.parseInt(src.substring(8), 16) - 40;
		}
		return ret;
	}
	
	private ParserResult getVehicleSpeed(String src) {
		ParserResult ret = new ParserResult();
		ret.type = 13;
		ret.value = 0;
		if (src.length() >= 10) {
			ret.value = Integer.parseInt(src.substring(8, 10), 16);
		}
		return ret;
	}
	
	private ParserResult getATP(String src) {
		ParserResult ret = new ParserResult();
		ret.type = 17;
		ret.value = 0;
		if (src.length() >= 10) {
			int value = Integer.parseInt(src.substring(8, 10), 16);
			// Scales 0..255 to 0..100 in int arithmetic, e.g. 0x80 = 128 gives 50; the multiply
			// runs before the divide so the value is not truncated to 0.
			value = value * 100 / 255;
			ret.value = value;
		}

		return ret;
	}
	
	private ParserResult get44CER(String src) {
		ParserResult ret = new ParserResult();
		ret.type = 68;
		ret.value = 0.0;
		if (src.length() >= 12) {
			double value = Integer.parseInt(src.substring(8, 12), 16) / 100;
		}
		return ret;
	}
	
	private ParserResult get10MAF(String src) {
		ParserResult ret = new ParserResult();
		ret.type = 16;
		ret.value = 0.0;
		if (src.length() >= 12) {
			// Hundredths of a gram per second, e.g. 0x04D2 = 1234 gives 12.34.
			ret.value = Integer.parseInt(src.substring(8, 12), 16) / 100.0;
		}
		return ret;
	}
	
	private ParserResult getBattVoltage(String src) {
		ParserResult ret = new ParserResult();
		ret.type = 66;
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
	
	private ParserResult get31(String src) {
		ParserResult ret = new ParserResult();
		ret.type = 49;
		ret.value = 0;
		if (src.length() >= 12) {
			ret.value = Integer.parseInt(src.substring(8, 12), 16);
		}
		return ret;
	}
	
	private ParserResult get03(String src) {
		ParserResult ret = new ParserResult();
		ret.type = 3;
		ret.value = 0;
		if (src.length() > 10) {
			ret.value = Integer.parseInt(src.substring(8, 10), 16);
		}
		return ret;
	}
	private ParserResult get2F(String src) {
		ParserResult ret = new ParserResult();
		ret.type = 47;
		ret.value = 0;
		if (src.length() >= 10) {
			ret.value = Integer.parseInt(src.substring(8, 10), 16) * 100 / 255;
		}
		return ret;
	}
	private ParserResult get1F(String src) {
		ParserResult ret = new ParserResult();
		ret.type = 31;
		ret.value = 0;
		if (src.length() >= 12) {
			ret.value = Integer.parseInt(src.substring(8, 12), 16);
		}
		return ret;
	}
	private ParserResult get46(String src) {
		ParserResult ret = new ParserResult();
		ret.type = 70;
		ret.value = 0;
		if (src.length() >= 10) {
			ret.value = Integer.parseInt(src.substring(8, 10), 16)-40;
		}
		return ret;
	}
	private ParserResult get33(String src) {
		ParserResult ret = new ParserResult();
		ret.type = 51;
		ret.value = 0;
		if (src.length() >= 10) {
			ret.value = Integer.parseInt(src.substring(8, 10), 16);
		}
		return ret;
	}
	private ParserResult get0B(String src) {
		ParserResult ret = new ParserResult();
		ret.type = 11;
		ret.value = 0;
		if (src.length() >= 10) {
			ret.value = Integer.parseInt(src.substring(8, 10), 16);
		}
		return ret;
	}
	private ParserResult get0F(String src) {
		ParserResult ret = new ParserResult();
		ret.type = 15;
		ret.value = 0;
		if (src.length() >= 10) {
			ret.value = Integer.parseInt(src.substring(8, 10), 16)-40;
		}
		return ret;
	}
	private ParserResult get23(String src) {
		ParserResult ret = new ParserResult();
		ret.type = 35;
		ret.value = 0;
		if (src.length() >= 12) {
			// Two data bytes times 10, e.g. 0x0100 = 256 gives 2560.
			ret.value = Integer.parseInt(src.substring(8, 12), 16)*10;
		}
		return ret;
	}
	private ParserResult get49(String src) {
		ParserResult ret = new ParserResult();
		ret.type = 73;
		ret.value = 0;
		if (src.length() >= 10) {
			ret.value = Integer.parseInt(src.substring(8, 10), 16) * 100 / 255;
		}
		return ret;
	}
	private ParserResult get04(String src) {
		ParserResult ret = new ParserResult();
		ret.type = 4;
		ret.value = 0;
		if (src.length() >= 10) {
			ret.value = Integer.parseInt(src.substring(8, 10), 16) * 100 / 255;
		}
		return ret;
	}
	private ParserResult get07(String src) {
		ParserResult ret = new ParserResult();
		ret.type = 7;
		ret.value = 0;
		if (src.length() >= 10) {
			// 128 is no trim, e.g. 0xA0 = 160 gives 25 (%).
			ret.value = (Integer.parseInt(src.substring(8, 10), 16) - 128) * 100 / 128;
		}
		return ret;
	}
	private ParserResult get0E(String src) {
		ParserResult ret = new ParserResult();
		ret.type = 14;
		ret.value = 0;
		if (src.length() >= 10) {
			// Half degrees from -64, e.g. 0x94 = 148 gives 10 and 0x30 = 48 gives -40.
			ret.value =  Integer.parseInt(src.substring(8, 10), 16) / 2 - 64;
		}
		return ret;
	}
}
