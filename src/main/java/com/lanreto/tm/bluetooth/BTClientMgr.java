/*
 * Holds one process-wide BTClient. connect() closes the previous client's connection before
 * building and connecting a new one for the given device. connected() is false until a client
 * exists and has connected.
 */
package com.lanreto.tm.bluetooth;

import android.bluetooth.BluetoothDevice;

import java.io.IOException;

public class BTClientMgr {
	private final String SVC_UUID_STR = "00001101-0000-1000-8000-00805F9B34FB";
	private static BTClientMgr _instance = new BTClientMgr();
	private BTClient mBTClient = null;
	
	private BTClientMgr() {
		
	}
	
	public static BTClientMgr getInstance() {
		return _instance;
	}
	
	public void connect(BluetoothDevice dev) throws IOException {
		if (mBTClient != null) {
			mBTClient.cancel();
		}
		// The new client replaces the old one even if connect() then throws, so getClient() can
		// return an unconnected client.
		mBTClient = new BTClient(dev, SVC_UUID_STR);
		mBTClient.connect();
	}
	
	public BTClient getClient() {
		return mBTClient;
	}
	
	public boolean connected() {
		return (mBTClient == null ? false : mBTClient.connected());
	}
}
