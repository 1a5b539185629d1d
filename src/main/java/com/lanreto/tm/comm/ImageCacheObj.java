/*
 * Serializable record of a cached image file name with its cache time, stamping CreateTime with
 * the moment it is constructed.
 */
package com.lanreto.tm.comm;

import java.io.Serializable;
import java.util.Date;

/**
 * 图片缓存对象
 */
class ImageCacheObj implements Serializable {
	private static final long serialVersionUID = -1156096161502570515L;
	public int CacheTime = 0;
	public String FileName;
	public Date CreateTime;

	public ImageCacheObj(String filename, int cacheTime) {
		this.FileName = filename;
		this.CacheTime = cacheTime;
		CreateTime = new Date();
	}
}
