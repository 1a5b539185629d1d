/*
 * Opens a Bluetooth RFCOMM connection to one device on its own thread and reports the result
 * through an OnBTEventListener. The constructor creates the socket, run() connects it and wraps it
 * in an AsyncBTConnectionMgmt, and the write, status and cancel methods then forward to that
 * manager. Until run() succeeds those methods write nothing, readStatus returns an empty string
 * and cancel does nothing.
 */
package com.lanreto.tm.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.lanreto.tm.util.Log;

import java.io.IOException;
import java.util.UUID;

public class AsyncBTClient extends Thread {
	private BluetoothDevice mBTDev = null;
	private BluetoothSocket mBTSocket = null;
	private BluetoothAdapter mAdapter = null;
	private UUID mBTuuid = null;
	private OnBTEventListener mListener = null;
	private AsyncBTConnectionMgmt mConnMgmt = null;
	
	public AsyncBTClient(BluetoothDevice dev, String uuid, OnBTEventListener handler) {
		mBTDev = dev;
		mBTuuid = UUID.fromString(uuid);
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		mListener = handler;
		try {
			Log.d("创建socket: ...");
			// If socket creation fails the socket stays null, and run() reports a failed connect.
			mBTSocket = mBTDev.createRfcommSocketToServiceRecord(mBTuuid);
			Log.d("创建socket: 成功！！！");
		}
		catch (IOException e) {
			mBTSocket = null;
			Log.d("创建socket：失败" + e.getMessage());
		}
	}
	
	@Override
	public void run() {
		try {
			// An ongoing device discovery slows down connect(), so it is stopped first.
			mAdapter.cancelDiscovery();
			Log.d("开始建立连接。。。。");
			if (mBTSocket == null) throw new IOException("创建socket失败");
			mBTSocket.connect();
			// The manager is built before onConnected fires, so the listener can call
			// getConnMgmt() or readStatus() inside the callback and get a live connection.
			mConnMgmt = new AsyncBTConnectionMgmt(mBTSocket, mListener);
			mListener.onConnected(this);
			Log.d("链接已经建立。。。开始会话");
		}
		catch (IOException e) {
			Log.d("连接建立失败:" + e.getMessage());
			mListener.onConnectFailed(e);
			try {
				// The socket is null here when creation failed in the constructor, so close is
				// guarded.
				if (mBTSocket != null) mBTSocket.close();
			} 
			catch (IOException e1) {
				e1.printStackTrace();
			}
		}
	}
	
	public BluetoothSocket getBTSocket() {
		return mBTSocket;
	}
	
	public AsyncBTConnectionMgmt getConnMgmt() {
		return mConnMgmt;
	}
	
	public void writeOutput(byte[] buffer, int kBytes2Write) throws IOException {
		if (mConnMgmt != null)
			mConnMgmt.writeOutput(buffer, kBytes2Write);
	}
	
	public String readStatus(String cmd) {
		if (mConnMgmt == null) return "";
		return mConnMgmt.readStatus(cmd);
	}
	
	public void writeOutput(byte[] buffer) throws IOException {
		if (mConnMgmt != null) 
			mConnMgmt.writeOutput(buffer, buffer.length);
	}
	
	public void cancel() {
		if (mConnMgmt != null)
			mConnMgmt.cancel();
	}
}
