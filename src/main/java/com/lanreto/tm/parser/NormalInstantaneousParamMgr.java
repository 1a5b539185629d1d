/*
 * Keeps one shared set of live engine readings as display strings. process loops over a fixed list
 * of mode 01 requests: it sends each one through the BTClient and passes the reply to the
 * ELM327J1979 parser. parserRspCmd then files each decoded value under a TYPE_* index, which
 * getValue reads back. Fuel economy is worked out from the latest airflow, CER and speed rather
 * than read. The stop flag starts true, so setStopFlag(false) must come before process or it
 * returns at once.
 */
package com.lanreto.tm.parser;

import com.lanreto.tm.bluetooth.BTClient;
import com.lanreto.tm.util.Log;

import java.io.IOException;
import java.text.DecimalFormat;

public class NormalInstantaneousParamMgr {
	
	//value type definition
	public final static int TYPE_INST_FUEL_ECONOMY	=	0;
	public final static int TYPE_VSS				=	1;
	public final static int TYPE_ECT				=	2;
	public final static int TYPE_DISTANCE			=	3;
	public final static int TYPE_RPM				=	4;
	public final static int TYPE_BATTERY_VOLTAGE	=	5;
	public final static int TYPE_THROTTLE_POS		=	6;
	
	private static NormalInstantaneousParamMgr _instance = new NormalInstantaneousParamMgr();
	/**
	 * Ten slots, each "0" until a reply fills it; getValue with an index outside 0-9 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private String[] mValueArr = new String[10];
	/**
	 * Speed, MAF and CER are asked for in that order each round, so the economy worked out on the
	 * CER reply uses the speed and airflow from the same round when those requests succeed.
	 */
	private String[] cmdArray = new String[]{
			"0105",//TYPE_ECT
			"010c",//TYPE_RPM
			"0103",//TYPE_DISTANCE
			"0111",//TYPE_THROTTLE_POS
			"010d",//TYPE_VSS
			"0142",//TYPE_BATTERY_VOLTAGE
			"0110",//MAF
			"0144"//CER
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
	
	public static NormalInstantaneousParamMgr getInstance() {
		return _instance;
	}
	
	private NormalInstantaneousParamMgr() {
		mParser = ParserFactory.getInstance().createParser(ParserType.ELM327J1979);
		for (int i = 0; i < mValueArr.length; i++) {
			mValueArr[i] = "0";
		}
	}
	
	/**
	 * get value.
	 * @param type parameter type, see TYPE_*.
	 * @return value string.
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
	
	public boolean getStopFlag() {
		return bStopFlag;
	}
	
	/**
	 * @param client BT client
	 */
	public void process(BTClient client) {
		// Locks the singleton, so a second process call waits until the first loop ends. The flag
		// is checked before each request and each round, so a stop takes effect once the current
		// readStatus returns.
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
						e.printStackTrace();
					}
				}
				try {
					// Pauses 100 ms between rounds; an interrupt is ignored and only the stop flag
					// ends the loop.
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
			}
		}
	}
	
	private void parserRspCmd(String src) {
		ParserResult result = mParser.decode(src);
		if (result != null) {
			switch (result.type) {
			case OBDDefine.PID_0C_ENGINE_RPM:
				mValueArr[TYPE_RPM] = result.value.toString();
				Log.d("params:"+mValueArr[TYPE_RPM]);
				break;
			case OBDDefine.PID_05_ECT:
				mValueArr[TYPE_ECT] = result.value.toString();
				Log.d("params:"+mValueArr[TYPE_ECT]);
				break;
			case OBDDefine.PID_0D_SPEED_SENSOR:
				mValueArr[TYPE_VSS] = result.value.toString();
				Log.d("params:"+mValueArr[TYPE_VSS]);
				mVSS = (Integer)result.value;
				break;
			case OBDDefine.PID_11_ABS_THROTTLE_POSITION:
				mValueArr[TYPE_THROTTLE_POS] = result.value.toString();
				break;
			case OBDDefine.PID_42_BATTERY_VOLTAGE:
				mValueArr[TYPE_BATTERY_VOLTAGE] = mdf.format(result.value);
				Log.d("params:"+mValueArr[TYPE_BATTERY_VOLTAGE]);
				break;
			case OBDDefine.PID_10_MAF:
				mAirFlowRate = (Double) result.value;
				break;				
			case OBDDefine.PID_44_FUEL_CER:
				mfuelCER = (Double)result.value;
				mValueArr[TYPE_INST_FUEL_ECONOMY] = mdf.format(instFuelEconomy());
				break;
				default:
			}
		}
	}
	
	//计算油耗,默认值要检查
	private double instFuelEconomy() {
	    double FuelDensityGramsPerLiter = 720;
	    //获取AirFuelRatio(空燃比)，根据燃油类型的不同来取值
	    /*
	       汽油 14.640000343322754
	       柴油 14.5
	    */
	    double AirFuelRatio = 14.640000343322754;

	    double CommandedEquivalenceRatio = mfuelCER;
	    if (CommandedEquivalenceRatio != 0)
	        AirFuelRatio *= CommandedEquivalenceRatio;

	    double FuelFlowGramsPerSecond = mAirFlowRate / (AirFuelRatio);

	    double FuelFlowLitersPerHour = ((FuelFlowGramsPerSecond / FuelDensityGramsPerLiter) * 3600);
	    if (mVSS <= 0)
	        return 0.0;

	    // E.g. 12.34 g/s of air with CER 0 gives 12.34 / 14.64 = 0.843 g/s, then 4.21 L/h, and at
	    // a speed of 60 gives 7.02, stored as "7.0".
	    return (100 * FuelFlowLitersPerHour / mVSS);
	}
	
}
