/*
 * Serializable cache entry that CacheDataDAO stores whole; ID is the lookup key and AddDate is set
 * when the object is created.
 */
package com.lanreto.tm.comm;

import java.io.Serializable;
import java.util.Date;

/**
 *  缓存对象
 */
public class CacheObj implements Serializable{
	private static final long serialVersionUID = 1L;
	
	public String ID = "";//缓存名称
	
	public int CacheTime = 0;//缓存时间
	
	public Date AddDate = new Date();//创建时间
	
	public Object obj = null;
	
	public CacheObj() {
		
	}
	
	public CacheObj(Object _obj,int _CacheTime){
		obj = _obj;
		CacheTime = _CacheTime;
	}

}
