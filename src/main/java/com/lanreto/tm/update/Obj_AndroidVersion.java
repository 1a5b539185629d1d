/*
 * Holds the server's version record: a version code for comparison, a download url and the package
 * length. Each is read and written through a plain getter and setter.
 */
package com.lanreto.tm.update;

/**
 * 服务器上的版本信息
 */
public class Obj_AndroidVersion {
	private int versionCode;
	private String url;
	private int apklength;

	public int getVersionCode() {
		return versionCode;
	}
	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public int getApklength() {
		return apklength;
	}
	public void setApklength(int apklength) {
		this.apklength = apklength;
	}
}
