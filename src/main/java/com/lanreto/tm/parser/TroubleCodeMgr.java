/*
 * Reads engine fault status through a BTClient and turns it into trouble code strings. process
 * first sends "0101" and decodes the monitor status with the shared Parser. The low 7 bits become
 * the fault count and bit 7 becomes the MIL flag. Only when the count is positive does it send
 * "03" and slice the reply into 4-hex-digit codes. Afterwards resetTroubleStatus rebuilds
 * per-category flags from TroubleCodeMapping, so hasTrouble follows the latest list. process locks
 * on the singleton, while the getters read the shared fields without that lock.
 */
package com.lanreto.tm.parser;

import com.lanreto.tm.bluetooth.BTClient;
import com.lanreto.tm.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TroubleCodeMgr {
	
	public static final int TYPE_INST_FUEL_ECONOMY = 0;
	
	private static TroubleCodeMgr _instance = new TroubleCodeMgr();
	
	public static TroubleCodeMgr getInstance(){
		return _instance;
	}
	
	
	/**
	 * Cleared at the start of each process call and filled by parserRspCmd_list. getTroubleList
	 * hands out this same list object, so callers see later changes to it.
	 */
	private List<String> mTroubleList = new ArrayList<String>();
	
	/**
	 * One flag per category index 0 to 9, as returned by TroubleCodeMapping.getCodeType. Indexes
	 * outside that range are ignored.
	 */
	private boolean[] mbHasTrouble = new boolean[10];
	
	/**
	 * Set only when a reply decodes as monitor status; otherwise it keeps the value from the
	 * previous call.
	 */
	private int mFaultCount = 0;
	
	private boolean mMilOn = false;
	
	private Parser mParser = null;
	
	private TroubleCodeMgr(){
		// The parser must exist before any process call. At construction the list is empty, so
		// resetTroubleStatus leaves every flag false.
		mParser = ParserFactory.getInstance().createParser(ParserType.ELM327J1979);
		resetTroubleStatus();
	}
	
	public List<String> getTroubleList(){
		return mTroubleList;
	}
	
	/**
	 * Clears all flags, then sets the flag for each code's category. A code whose type falls
	 * outside 0 to 9, such as -1, sets nothing.
	 */
	private void resetTroubleStatus(){
		for(int i = 0; i < mbHasTrouble.length; i ++){
			mbHasTrouble[i] = false;
		}
		for(String code : mTroubleList){
			int type = TroubleCodeMapping.getInstance().getCodeType(code);
			if( (type >=0) && (type < mbHasTrouble.length) )
				mbHasTrouble[type] = true;
		}
	}
	
	public boolean hasTrouble(int type){
		if( (type >=0) && (type < mbHasTrouble.length) )
			return mbHasTrouble[type];
		else
			return false;
	}
	
	public void process(BTClient client) {
		// If readStatus throws IOException, resetTroubleStatus is skipped. The list stays empty
		// while hasTrouble keeps the flags from the previous run.
		synchronized (_instance) {
			mTroubleList.clear();
			try {
				String rsp_cmd = client.readStatus("0101");
				parserRspCmd_count(rsp_cmd);
				// The fault list is requested only when the count decoded on the previous line is
				// above zero.
				if (getFaultCount() > 0) {
					rsp_cmd = client.readStatus("03");
					parserRspCmd_list(rsp_cmd);
				}
				resetTroubleStatus();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public int getFaultCount() {
		return mFaultCount;
	}
	
	public boolean milOn(){
		return mMilOn;
	}
	
	/**
	 * x is the first hex digit (0 to 15), and bits 3 and 2 choose the letter. For example, x = 9
	 * (binary 1001) gives (9>>2)&3 = 2, which is "B". The value is masked to 0 to 3, so the
	 * default branch is never reached.
	 */
	private String getCodeType(int x) {
		int type;

		type = (x >> 2) & 0x3;

		String ty;
		switch (type) {
		case 0:
			ty = "P";
			break;
		case 1:
			ty = "C";
			break;
		case 2:
			ty = "B";
			break;
		case 3:
			ty = "U";
			break;
		default:
			ty = "P";
			break;
		}

		return ty;
	}
	
	
	private void parserRspCmd_count(String src) {
		Log.d("recv rsp:[" + src + "]");

		ParserResult result = mParser.decode(src);
		if (result != null) {
			if (result.type == OBDDefine.PID_01_MONITOR_STATUS) {
				int count = ((Integer) result.value).intValue();
				// For example, a value of 0x83 gives mFaultCount 3 and mMilOn true.
				mFaultCount = count & 0x7F;
				mMilOn = ((count & 0x80) == 0x80);
			}
			System.out.println("ret val:" + mFaultCount +",ret type:" + result.type);
		}

	}
	
	private void parserRspCmd_list(String src) {

		String s = format(src);
		
		Log.d("recv rsp:[" + s + "]");
		
		// The cleaned reply must begin with "03", which is stripped off. Any other reply returns
		// at once and leaves the list empty.
		if(s.startsWith("03")){
			s = s.substring(2);
		} else {
			return;
		}
		
		String tmp;
		// Each 14-character block skips its first 2 characters and holds three 4-digit codes at
		// offsets 2, 6 and 10. A shorter tail is ignored. For example, "4301330000" + "0000"
		// yields only P0133, because "0000" slots are skipped.
		int count = s.length() / 14;
		Log.d("src=[" + s + "],count:" + count);
		for (int i = 0; i < count; i++) {
			tmp = s.substring(i * 14 + 2, i * 14 + 6);
			if (tmp.compareTo("0000") != 0) {
				tmp = getCode(tmp);
				mTroubleList.add(tmp);
			}
			tmp = s.substring(i * 14 + 6, i * 14 + 10);
			if (tmp.compareTo("0000") != 0) {
				tmp = getCode(tmp);
				mTroubleList.add(tmp);
			}
			tmp = s.substring(i * 14 + 10, i * 14 + 14);
			if (tmp.compareTo("0000") != 0) {
				tmp = getCode(tmp);
				mTroubleList.add(tmp);
			}
		}

		printList();
		
		return;
	}
	
	/**
	 * Returns "" for input not exactly 4 long. For example, "C123" gives x = 12, so the letter is
	 * "U" and the digit is 12&3 = 0, giving "U0123".
	 */
	private String getCode(String src){
		String s = "";
		if (src.length() != 4) {
			return s;
		}
		int x = Integer.parseInt(src.substring(0, 1), 16);
		String header = getCodeType(x);
		s = header + "" + (x & 0x3) + "" + src.substring(1, 4);
		return s;
	}
	
	private void printList(){
		
		Log.d("Print Trouble codes:");
		for(String s : mTroubleList){
			Log.d("Trouble code:" + s);
		}
	}

	/**
	 * Uppercases, then keeps only the hex digits 0-9 and A-F, dropping spaces, line breaks and
	 * prompt characters. For example, "41 01 83\r>" becomes "410183".
	 */
	public String format(String src) {
		char[] csrc = src.toUpperCase().toCharArray();
		StringBuilder sb = new StringBuilder(100);
		for (int i = 0; i < csrc.length; i++) {
			switch (csrc[i]) {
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
				sb.append(csrc[i]);
				break;
			}
		}

		return sb.toString();
	}
}
