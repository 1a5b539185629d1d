/*
 * Polls a wider set of mode 01 requests and keeps each decoded reply as a string in a slot named
 * after its request. process sends every entry of cmdArray through the BTClient in turn and passes
 * the reply to the ELM327J1979 parser. parserRspCmd stores each value under the matching TYPE_01xx
 * index, which getValue reads back. The slot for 0144 holds a fuel economy worked out from the
 * latest CER, airflow and speed. Polling runs only after setStopFlag(false) and ends when the flag
 * is set again.
 */
package com.lanreto.tm.parser;

import com.lanreto.tm.bluetooth.BTClient;
import com.lanreto.tm.util.Log;

import java.io.IOException;
import java.text.DecimalFormat;

/**
 * 瞬时参数管理类，单例。
 * mValueArr 按 TYPE_01xx 索引存放各 PID 的返回值。
 * 
 */
public class NormalInstantaneousParamMgr2 {
	
	//value type definition
	public final static int TYPE_0101				=	0;
	public final static int TYPE_0103				=	1;
	public final static int TYPE_0104				=	2;
	public final static int TYPE_0105				=	3;
	public final static int TYPE_0107				=	4;
	public final static int TYPE_010B				=	5;
	public final static int TYPE_010C			    =	6;
	public final static int TYPE_010D		        =	7;
	public final static int TYPE_010E			    =	8;
	public final static int TYPE_010F			    =	9;
	public final static int TYPE_0110			    =	10;
	public final static int TYPE_0111			    =	11;
	public final static int TYPE_011F			    =	12;
	public final static int TYPE_0123			    =	13;
	public final static int TYPE_012F			    =	14;
	public final static int TYPE_0131			    =	15;
	public final static int TYPE_0133			    =	16;
	public final static int TYPE_0142			    =	17;
	public final static int TYPE_0146			    =	18;
	public final static int TYPE_0149			    =	19;
	public final static int TYPE_0144			    =	20;
	
	/**
	 * These seven older names reuse the values 0-6, so in this class they point at the slots of
	 * TYPE_0101 through TYPE_010B; getValue(TYPE_VSS), for example, returns the 0103 value.
	 */
	public final static int TYPE_INST_FUEL_ECONOMY	=	0;
	public final static int TYPE_VSS				=	1;
	public final static int TYPE_ECT				=	2;
	public final static int TYPE_DISTANCE			=	3;
	public final static int TYPE_RPM				=	4;
	public final static int TYPE_BATTERY_VOLTAGE	=	5;
	public final static int TYPE_THROTTLE_POS		=	6;
	
	private static NormalInstantaneousParamMgr2 _instance = new NormalInstantaneousParamMgr2();
	/**
	 * 各种瞬时参数的值。
	 */
	private String[] mValueArr = new String[21];
	
	/**
	 * Index i holds the request whose TYPE_01xx constant equals i, from 0101 at 0 to 0144 at 20,
	 * so this array and the constants must change together. 0144 comes after 010d and 0110, so the
	 * economy uses the speed and airflow from that same round.
	 */
	private String[] cmdArray = new String[]{
			"0101","0103","0104","0105","0107","010b","010c",
			"010d","010e","010f","0110","0111","011f","0123",
			"012f","0131","0133","0142","0146","0149","0144"
	};
	
	/**
	 * stop flag. default value is true.
	 * setting it doesn't interrupt a readStatus() that is already running.
	 */
	private volatile boolean bStopFlag = true;
	/**
	 * command parser sign.
	 */
	private Parser mParser = null;
	
	private DecimalFormat mdf = new DecimalFormat("#0.0"); 
	private double mAirFlowRate = 0.0;//PID 0x10
	private double mfuelCER = 0.0;//PID 0x44
	private int mVSS = 0;
	
	/**
	 * 获取该类唯一实例
	 * @return NormalInstantaneousParamMgr2
	 */
	public static NormalInstantaneousParamMgr2 getInstance() {
		return _instance;
	}
	
	/**
	 * private constructor function.
	 */
	private NormalInstantaneousParamMgr2() {
		mParser = ParserFactory.getInstance().createParser(ParserType.ELM327J1979);
		for (int i = 0; i < mValueArr.length; i++) {
			mValueArr[i] = "0";
		}
	}
	
	/**
	 * 获取相应索引的参数值
	 * @param type 参数索引
	 * @return 相应索引的参数值
	 */
	public String getValue(int type) {
		return mValueArr[type];
	}
	
	/**
	 * set stop flag.
	 * @param b 
	 */
	public void setStopFlag(boolean b) {
		bStopFlag = b;
	}
	
	/**
	 * 获取该类当前中止标志
	 * @return 当前中止标志，如果为真则是中止状态，否则为继续状态
	 */
	public boolean getStopFlag() {
		return bStopFlag;
	}
	
	/**
	 * @param client BT client
	 */
	public void process(BTClient client) {
		// Locks the singleton, so only one polling loop runs at a time. A stop is seen before the
		// next request, not during one.
		synchronized (_instance) {
			String rsp_cmd = null;
			while (!bStopFlag) {
				for (String cmd : cmdArray) {
					if (bStopFlag) {
						break;
					}
					try {
						rsp_cmd = client.readStatus(cmd);
						parserRspCmd(rsp_cmd);
					} catch (IOException e) {
						// A failed request is printed and the round goes on, and that slot keeps
						// its last value.
						e.printStackTrace();
					}
				}
				try {
					// Pauses 100 ms between rounds; an interrupt is ignored.
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
			}
		}
	}
	
	/**
	 * 解析车辆返回值并存放在mValueArr
	 * @param src 车辆OBD返回值
	 */
	private void parserRspCmd(String src) {
		ParserResult result = mParser.decode(src);
		// Logs every raw reply, including those that decode to null.
		Log.d("----------src----------------------:" + src);
		if (result != null) {
			Log.d("----------result.type----------------------:" + result.type);
			Log.d("----------result.value----------------------:" + result.value);
		}
		if (result != null) {
			// Cases are the decoded PID; each stores value.toString(), except
			// 0x44, which stores the fuel economy from the latest airflow and speed.
			switch (result.type) {
			case OBDDefine.PID_0C_ENGINE_RPM:
				mValueArr[TYPE_010C] = result.value.toString();
				Log.d("12" + "params:" + mValueArr[TYPE_010C]);
				break;
			case OBDDefine.PID_05_ECT:
				mValueArr[TYPE_0105] = result.value.toString();
				Log.d("5" + "params:" + mValueArr[TYPE_0105]);
				break;
			case OBDDefine.PID_0D_SPEED_SENSOR:
				mValueArr[TYPE_010D] = result.value.toString();
				// Also keeps the speed as an int for instFuelEconomy; the cast depends on the
				// parser boxing speed as Integer.
				mVSS = (Integer)result.value;
				Log.d("13" + "params:" + mValueArr[TYPE_010D]);
				break;
			case OBDDefine.PID_11_ABS_THROTTLE_POSITION:
				mValueArr[TYPE_0111] = result.value.toString();
				Log.d("17" + "params:" + mValueArr[TYPE_0111]);
				break;
			case OBDDefine.PID_42_BATTERY_VOLTAGE:
				// Stored with toString rather than mdf, so 12.5 shows as "12.5" and 12.345 as
				// "12.345".
				mValueArr[TYPE_0142] = result.value.toString();
				Log.d("66" + "params:" + mValueArr[TYPE_0142]);
				break;
			case OBDDefine.PID_44_FUEL_CER:
				// Only this reply refreshes slot 20; a new speed or airflow alone leaves it
				// unchanged.
				mfuelCER = (Double)result.value;
				mValueArr[TYPE_0144] = mdf.format(instFuelEconomy());
				Log.d("68" + "params:" + mValueArr[TYPE_0144]);
				break;
			case OBDDefine.PID_31_GUZHANG_KM:
				mValueArr[TYPE_0131] = result.value.toString();
				Log.d("49" + "params:" + mValueArr[TYPE_0131]);
				break;
			case OBDDefine.PID_2F_INNAGE:
				mValueArr[TYPE_012F] = result.value.toString();
				Log.d("47" + "params:" + mValueArr[TYPE_012F]);
				break;
			case OBDDefine.PID_33_OUTSIDE_KP:
				mValueArr[TYPE_0133] = result.value.toString();
				Log.d("51" + "params:" + mValueArr[TYPE_0133]);
				break;
			case OBDDefine.PID_07_LONG_TERM_FUEL_B1:
				mValueArr[TYPE_0107] = result.value.toString();
				Log.d("7" + "params:" + mValueArr[TYPE_0107]);
				break;
			case OBDDefine.PID_01_MONITOR_STATUS:
				// The parser returns the whole first data byte, and the mask keeps its low seven
				// bits, e.g. 0x83 gives "3".
				mValueArr[TYPE_0101] = String.valueOf(((Integer) result.value).intValue() & 0x7F);
				Log.d("1" + "params:" + mValueArr[TYPE_0101]);
				break;
			case OBDDefine.PID_03_FUEL_SYSTEM:
				mValueArr[TYPE_0103] = result.value.toString();
				Log.d("3" + "params:" + mValueArr[TYPE_0103]);
				break;
			case OBDDefine.PID_04_CALCULATED_LOAD:
				mValueArr[TYPE_0104] = result.value.toString();
				Log.d("4" + "params:" + mValueArr[TYPE_0104]);
				break;
			case OBDDefine.PID_0E_IGNITION_TIMING:
				mValueArr[TYPE_010E] = result.value.toString();
				Log.d("14" + "params:" + mValueArr[TYPE_010E]);
				break;
			case OBDDefine.PID_0B_INTAKE_MANIFOLD_ABS_PRESSURE:
				mValueArr[TYPE_010B] = result.value.toString();
				Log.d("11" + "params:" + mValueArr[TYPE_010B]);
				break;
			case OBDDefine.PID_10_MAF:
				mValueArr[TYPE_0110] = result.value.toString();
				// Also kept as a double, so the next 0x44 reply can use it.
				mAirFlowRate = (Double) result.value;
				Log.d("16" + "params:" + mValueArr[TYPE_0110]);
				break;
			case OBDDefine.PID_0F_INTAKE_AIR_TEMPERATURE:
				mValueArr[TYPE_010F] = result.value.toString();
				Log.d("15" + "params:" + mValueArr[TYPE_010F]);
				break;
			case OBDDefine.PID_1F_TIME_SINCE_START:
				mValueArr[TYPE_011F] = result.value.toString();
				Log.d("31" + "params:" + mValueArr[TYPE_011F]);
				break;
			case OBDDefine.PID_23_RANYOU_KP:
				mValueArr[TYPE_0123] = result.value.toString();
				Log.d("35" + "params:" + mValueArr[TYPE_0123]);
				break;
			case OBDDefine.PID_49_ACCELERATOR_PEDAL:
				mValueArr[TYPE_0149] = result.value.toString();
				Log.d("73" + "params:" + mValueArr[TYPE_0149]);
				break;
			case OBDDefine.PID_46_OUTSIDE_TMP:
				mValueArr[TYPE_0146] = result.value.toString();
				Log.d("70" + "params:" + mValueArr[TYPE_0146]);
				break;
				default:
			}
		}
	}
	
	/**
	 * Same formula as in the other manager: litres per 100 km from the airflow and speed that
	 * parserRspCmd keeps; 0.0 at a standstill.
	 */
	private double instFuelEconomy() {
	    double FuelDensityGramsPerLiter = 720;
	    //获取AirFuelRatio(空燃比)，根据燃油类型的不同来取值
	    /*
	       汽油 14.640000343322754
	       柴油 14.5
	    */
	    double AirFuelRatio = 14.640000343322754;

	    double CommandedEquivalenceRatio = mfuelCER;
	    // A CER of 0, which is the parser's default, leaves the ratio at the petrol value.
	    if (CommandedEquivalenceRatio != 0)
	        AirFuelRatio *= CommandedEquivalenceRatio;

	    double FuelFlowGramsPerSecond = mAirFlowRate / (AirFuelRatio);

	    // E.g. 20.0 g/s of air, CER 0 and a speed of 100 give 20 / 14.64 = 1.366 g/s, then 6.83
	    // L/h, and finally 6.83, stored as "6.8".
	    double FuelFlowLitersPerHour = ((FuelFlowGramsPerSecond / FuelDensityGramsPerLiter) * 3600);
	    if (mVSS <= 0)
	        return 0.0;

	    return (100 * FuelFlowLitersPerHour / mVSS);
	}
	
}
