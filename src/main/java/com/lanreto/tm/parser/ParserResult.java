/*
 * Mutable pair of a decoded PID code in type and its boxed value.
 */
package com.lanreto.tm.parser;

/**
 * OBD信息解析结果
 *
 */
public class ParserResult {
	
	public int type;
	public Object value;
	
}
