/*
 * Integer constants for OBD requests: mode numbers 1 to 9 and PID numbers written in hex, so the
 * number in each name matches its value. TroubleCodeMgr compares ParserResult.type against
 * PID_01_MONITOR_STATUS, so these values must agree with what the parser stores in that field.
 */
package com.lanreto.tm.parser;

public class OBDDefine {

	/**
	 * Mode numbers run from 1 to 9 in order, and the digits in each name equal its value.
	 */
	public static final int MOD_01_CURRENT_DATA = 1;
	public static final int MOD_02_FREEZE_DATA = 2;
	public static final int MOD_03_DIAGNOSTIC_CODES = 3;
	public static final int MOD_04_TROUBLE_CODES = 4;
	public static final int MOD_05_OXYGEN = 5;
	public static final int MOD_06_NONCON = 6;
	public static final int MOD_07_PENDING_TROUBLE_CODES = 7;
	public static final int MOD_08_CONTROL_MODE = 8;
	public static final int MOD_09_VEHICLE_INFO = 9;
	
	/**
	 * PIDs 0x00 to 0x1B run without gaps, and each name's hex prefix is its value. For example,
	 * PID_0C_ENGINE_RPM is 0x0C, which is 12.
	 */
	public static final int PID_00_LIST_PIDS = 0x00;
	public static final int PID_01_MONITOR_STATUS = 0x01;
	public static final int PID_02_DTC_FREEZE_FRAME = 0x02;
	public static final int PID_03_FUEL_SYSTEM = 0x03;
	public static final int PID_04_CALCULATED_LOAD = 0x04;
	public static final int PID_05_ECT = 0x05;
	public static final int PID_06_SHORT_TERM_FUEL_B1 = 0x06;
	public static final int PID_07_LONG_TERM_FUEL_B1 = 0x07;
	public static final int PID_08_SHORT_TERM_FUEL_B2 = 0x08;
	public static final int PID_09_LONG_TERM_FUEL_B2 = 0x09;
	public static final int PID_0A_FUEL_RAIL_PRESSURE = 0x0A;
	public static final int PID_0B_INTAKE_MANIFOLD_ABS_PRESSURE = 0x0B;
	public static final int PID_0C_ENGINE_RPM = 0x0C;
	public static final int PID_0D_SPEED_SENSOR = 0x0D;
	public static final int PID_0E_IGNITION_TIMING = 0x0E;
	public static final int PID_0F_INTAKE_AIR_TEMPERATURE = 0x0F;
	public static final int PID_10_MAF = 0x10;
	public static final int PID_11_ABS_THROTTLE_POSITION = 0x11;
	public static final int PID_12_COMMANDED_SEC_AIR_STATUS = 0x12;
	public static final int PID_13_OXYGEN_LOCATION = 0x13;
	public static final int PID_14_BANK1_SENSOR1 = 0x14;
	public static final int PID_15_BANK1_SENSOR2 = 0x15;
	public static final int PID_16_BANK1_SENSOR3 = 0x16;
	public static final int PID_17_BANK1_SENSOR4 = 0x17;
	public static final int PID_18_BANK2_SENSOR1 = 0x18;
	public static final int PID_19_BANK2_SENSOR2 = 0x19;
	public static final int PID_1A_BANK2_SENSOR3 = 0x1A;
	public static final int PID_1B_BANK2_SENSOR4 = 0x1B;

    /**
     * From here the PIDs are sparse, from 0x1F to 0x49. PID_21_GUZHANG_KM and PID_31_GUZHANG_KM
     * share a suffix but hold different values, 0x21 and 0x31.
     */
    public static final int PID_1F_TIME_SINCE_START = 0x1F;
    public static final int PID_21_GUZHANG_KM = 0x21;
    public static final int PID_23_RANYOU_KP = 0x23;
    public static final int PID_2F_INNAGE = 0x2F;
    public static final int PID_31_GUZHANG_KM = 0x31;
    public static final int PID_33_OUTSIDE_KP = 0x33;
    public static final int PID_42_BATTERY_VOLTAGE = 0x42;
    public static final int PID_44_FUEL_CER = 0x44;
    public static final int PID_46_OUTSIDE_TMP = 0x46;
    public static final int PID_49_ACCELERATOR_PEDAL = 0x49;

    /**
     * 0x0301 (769) is larger than any one-byte PID, so it cannot equal any of the single-byte
     * values above.
     */
    public static final int PID_MOD03_FAULT_LIST = 0x0301;
	
}
