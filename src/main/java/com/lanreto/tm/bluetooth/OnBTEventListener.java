package com.lanreto.tm.bluetooth;

/**
 * Callbacks for connect success or failure, each received chunk and I/O errors; they run on
 * whichever thread is connecting or reading.
 */
public interface OnBTEventListener {
	public void onConnected(AsyncBTClient client);
	public void onConnectFailed(Exception e);
	public void handleReadMsg(byte[] msgReaded, int bytes);
	public void handleReadException(Exception re);
}
