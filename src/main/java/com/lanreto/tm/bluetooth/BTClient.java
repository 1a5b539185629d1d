/*
 * Blocking counterpart of AsyncBTClient: connect() runs on the caller's thread and throws on
 * failure. Within this class bConnected is set true only by a successful connect(). Any failed
 * write or status read sets it false before rethrowing, so connected() reflects the last I/O
 * outcome.
 */
package com.lanreto.tm.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.lanreto.tm.util.Log;

import java.io.IOException;
import java.util.UUID;

public class BTClient {
	private BluetoothDevice mBTDev = null;
	private BluetoothSocket mBTSocket = null;
	private BluetoothAdapter mAdapter = null;
	private UUID mBTuuid = null;
	private BTConnectionMgmt mConnMgmt = null;
	public boolean bConnected = false;
	
	public BTClient(BluetoothDevice dev, String uuid) {
		mBTDev = dev;
		mBTuuid = UUID.fromString(uuid);
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		try {
			Log.d("创建socket: ...");
			mBTSocket = mBTDev.createRfcommSocketToServiceRecord(mBTuuid);
			Log.d("创建socket: 成功！！！");
		}
		catch (IOException e) {
			mBTSocket = null;
			Log.d("创建socket：失败" + e.getMessage());
		}
	}
	
	public boolean connected() {
		return bConnected;
	}
	
	public void connect() throws IOException {
		mAdapter.cancelDiscovery();
		Log.d("开始建立连接。。。。");
		if (mBTSocket == null) throw new IOException("创建socket失败");
		mBTSocket.connect();
		mConnMgmt = new BTConnectionMgmt(mBTSocket);
		bConnected = true;
		Log.d("链接已经建立。。。开始会话");
	}
	
	public BluetoothSocket getBTSocket() {
		return mBTSocket;
	}
	
	public BTConnectionMgmt getConnMgmt() {
		return mConnMgmt;
	}
	
	public void writeOutput(byte[] buffer, int kBytes2Write) throws IOException {
		// Before a successful connect() there is no manager, and the call silently writes nothing.
		if(mConnMgmt!=null){
		try
		{
		    mConnMgmt.writeOutput(buffer, kBytes2Write);
		
		}
		catch(IOException ie)
		{
		    bConnected = false;
			throw ie;
		}
		}
	}
	
	public String readStatus(String cmd) throws IOException {
		// Returns an empty string rather than throwing when never connected.
		if (mConnMgmt == null) return "";
		try
		{
		    return mConnMgmt.readStatus(cmd);
		
		}
		catch(IOException ie)
		{
		    bConnected = false;
			throw ie;
		}
	}
	
	public void cancel() {
		if (mConnMgmt != null)
			mConnMgmt.cancel();
	}
}
