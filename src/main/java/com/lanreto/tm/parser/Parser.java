/*
 * Abstract decoder that turns one raw adapter reply string into a ParserResult.
 */
package com.lanreto.tm.parser;

public abstract class Parser {
		
	public abstract ParserResult decode(String src);
	
}
