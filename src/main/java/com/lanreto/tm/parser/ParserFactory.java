/*
 * Singleton factory in which every type value, ParserType.ELM327J1979 included, yields a new
 * ELM327J1979Parser.
 */
package com.lanreto.tm.parser;

public class ParserFactory {

	private static ParserFactory _instance = new ParserFactory();
	
	public static ParserFactory getInstance(){
		return _instance;
	}
	
	public Parser createParser(int ParserType){
		switch (ParserType) {
		case 1:
			return new ELM327J1979Parser();
		default:
			return new ELM327J1979Parser();
		}
	}
}
