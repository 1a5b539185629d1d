/*
 * Static helpers that turn byte arrays into hex or character text, parse hex text into bytes, and
 * build two kinds of command frames: J1979-style frames with a fixed three-byte header and an
 * additive checksum, and ELM327 text commands ending in a carriage return. The frame builder
 * relies on the hex parser and the checksum; the memory logger and file check stand alone.
 */
package com.lanreto.tm.util;

import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.content.Context;

import com.lanreto.tm.OBDChe315TMApplication;

import java.io.File;

public class Util {
	
	public static String byte2hexStr(byte[] buff, int length){
		StringBuilder sb = new StringBuilder(128);

		// Stops at whichever is shorter, the array or length; e.g. {0x0A, 0xF1} gives "0x0a 0xf1 "
		// in lowercase with a trailing space.
		for(int i = 0;i < buff.length && i<length;i++){
			sb.append("0x");
			String tmp = Integer.toHexString(0xFF&buff[i]);
			if(tmp.length() < 2)
				sb.append("0");
			sb.append(tmp);
			sb.append(" ");
		}
		
		
		return sb.toString();
	}
	
	public static String byte2Str(byte[] buff, int length){
		length = Math.min(buff.length, length);
		
		char[] c_buff = new char[length]; 
		StringBuilder sb = new StringBuilder(128);
		
		for(int i=0;i<length;i++)
			c_buff[i] = (char)buff[i];
		
		sb.append(c_buff);
		
		return sb.toString();
	}
	
	public static byte[] string2bytes(String src){
		// Spaces are removed first, so "01 0C" becomes {0x01, 0x0C}; an odd trailing digit is
		// dropped, and a non-hex pair makes Integer.decode throw NumberFormatException.
		String s = src.replaceAll(" ", "");
		int l = s.length()/2;
		byte[] ret = new byte[l];
		int h, m, n;
		String str;
		
		for(int i = 0;i<l;i++){
			
			m = i*2+1;
			n = m+1;
			str = "0x"+s.substring(i*2,m)+s.substring(m,n);
			
			h = Integer.decode(str);
			ret[i] = (byte)(h&0xFF);
		}
		
		return ret;
	}
	
	public static byte checksum(byte [] data, int bytes){
		int max = Math.min(data.length, bytes);
		byte ret = 0;
		
		// Sums every byte of the array, with the byte type wrapping the sum modulo 256.
		for(byte byt: data){
			ret+=byt;
			ret &=0xFF;
		}
		
		
		return ret;
	}
	
	public static byte[] makeJ1979(String src){
		byte[] data_body = Util.string2bytes(src);
		byte[] data = new byte[data_body.length+4];
		
		data[0] = 0x68;
		data[1] = 0x6a;
		data[2] = (byte) 0xf1;
		
		System.arraycopy(data_body, 0, data, 3, data_body.length);
		// The last slot is still zero here, so it adds nothing; for "01 00" the sum is
		// 0x68+0x6A+0xF1+0x01 = 452, stored as 0xC4.
		data[data.length-1] = checksum(data, data.length-1);
		
		return data;
	}
	

	public static byte[] makeELM327Cmd(String src){
		byte[] data_body = src.toUpperCase().getBytes();
		
		byte[] data = new byte[data_body.length+1];
		System.arraycopy(data_body, 0, data, 0, data_body.length);
		// The carriage return ends the command.
		data[data_body.length] = '\r';		
		return data;
	}
	
	// print memory info for android
	public static void printMemoryInfo() {
		ActivityManager am = (ActivityManager) OBDChe315TMApplication
				.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
		MemoryInfo memoryInfo = new MemoryInfo();
		am.getMemoryInfo(memoryInfo);
		// availMem is in bytes; integer division reports whole megabytes, rounded down.
		Log.d("剩余内存(M)：" + memoryInfo.availMem / (1024 * 1024));
	}
	
	
	//file utils {begin}
	/**
	 * 检查文件或文件夹是否存在，传入的参数为一个相对路径或绝对路径
	 * 
	 * @param filename
	 *            文件或文件夹的相对路径或绝对路径
	 * @return true 表示存在，false 表示不存在
	 */
	public static boolean fileExists(String filename) {
		File imgFile = new File(filename);
		return imgFile.exists();
	}

}
