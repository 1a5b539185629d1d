/*
 * Provides getDescription, which returns an empty string for every code passed in.
 */
package com.lanreto.tm.parser;

public class TroubleCodes {

	public static String getDescription(String code){
		String s = "";
		
		return s;
	}
	
	
}
