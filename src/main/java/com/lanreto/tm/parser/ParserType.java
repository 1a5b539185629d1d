/*
 * Parser type codes for ParserFactory.createParser, with ELM327J1979 equal to 1.
 */
package com.lanreto.tm.parser;

public class ParserType {

	public static int ELM327J1979 = 1;
}
