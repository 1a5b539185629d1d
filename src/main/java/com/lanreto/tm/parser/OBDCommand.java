package com.lanreto.tm.parser;

public class OBDCommand {
	/**
	 * Returns an empty string whatever mode and id are given.
	 */
	public static String getCommand(int mode, int id) {
		String cmd = "";
		return cmd;
	}
	
	/**
	 * get engine rpm command. don't need header.
	 * @return 010C
	 */
	public static String getEngineRPMCmd() {
		return "010C";
	}
	
	/**
	 * get fault count command. don't need header.
	 * @return 0101
	 */
	public static String getTroubleCountCmd() {
		return "0101";
	}
	
	/**
	 * get ect command. don't need header.
	 * @return 0105
	 */
	public static String getECTCmd() {
		return "0105";
	}
	
	/**
	 * get trouble codes command. need header.
	 * @return 03
	 */
	public static String getTroubleCodesCmd() {
		// Mode 03 has no PID byte, unlike the 01xx commands.
		return "03";
	}
	
	/**
	 * get header setting command.
	 * @return ATH1
	 */
	public static String getHeaderSettingCmd() {
		// An adapter setting command, sent as text like the OBD requests; with headers on, replies
		// carry extra leading bytes.
		return "ATH1";
	}
}
