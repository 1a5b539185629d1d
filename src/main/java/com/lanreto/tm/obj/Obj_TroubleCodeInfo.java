/*
 * Plain data record for one trouble code: a numeric index plus the code, a short cause, Chinese
 * and English names, a scope and a type, each with a getter and setter. Every string field starts
 * as "", so a new record returns empty strings rather than null, but the setters store any value
 * they get, null included.
 */
package com.lanreto.tm.obj;

/**
 * 故障码信息
 * 
 * 
 */
public class Obj_TroubleCodeInfo {
	/**
	 * Stays 0 until setId is called, so an unset record looks the same here as one with index 0.
	 */
	private int id;//索引
	private String trouble_brief = "";//故障码成因简述
	private String trouble_code = "";//故障码
	private String trouble_name_cn= "";//故障码中文名
	private String trouble_name_en= "";//故障码英文名
	private String trouble_scope = "";//故障码所属范围
	private String trouble_type = "";//故障码类型
	
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getTrouble_brief() {
		return trouble_brief;
	}
	public void setTrouble_brief(String trouble_brief) {
		this.trouble_brief = trouble_brief;
	}
	public String getTrouble_code() {
		return trouble_code;
	}
	public void setTrouble_code(String trouble_code) {
		this.trouble_code = trouble_code;
	}
	public String getTrouble_name_cn() {
		return trouble_name_cn;
	}
	public void setTrouble_name_cn(String trouble_name_cn) {
		this.trouble_name_cn = trouble_name_cn;
	}
	public String getTrouble_name_en() {
		return trouble_name_en;
	}
	public void setTrouble_name_en(String trouble_name_en) {
		this.trouble_name_en = trouble_name_en;
	}
	public String getTrouble_scope() {
		return trouble_scope;
	}
	public void setTrouble_scope(String trouble_scope) {
		this.trouble_scope = trouble_scope;
	}
	public String getTrouble_type() {
		return trouble_type;
	}
	public void setTrouble_type(String trouble_type) {
		this.trouble_type = trouble_type;
	}
	
	
	
	
	
}
