/*
 * Wraps a connected socket's streams and offers two ways to read. processInput() loops on the
 * input stream and hands each chunk to the listener. readStatus() sends one command built by
 * Util.makeELM327Cmd and collects the reply up to the '>' prompt. Read failures, and write
 * failures inside readStatus, go to the listener's handleReadException rather than being thrown. A
 * direct writeOutput call still throws. cancel() closes the socket, which makes a blocked read
 * fail and so ends the processInput loop.
 */
package com.lanreto.tm.bluetooth;

import android.bluetooth.BluetoothSocket;

import com.lanreto.tm.util.Log;
import com.lanreto.tm.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AsyncBTConnectionMgmt {
	byte[] m_bufferRecv = new byte[1024];
	StringBuilder m_sbRecv = new StringBuilder(256);
	private BluetoothSocket mmSocket;
	private InputStream mmInStream;
    private OutputStream mmOutStream;
    private OnBTEventListener mHandler;
    
    public AsyncBTConnectionMgmt(BluetoothSocket socket, OnBTEventListener handler) {
        mmSocket = socket;
        InputStream tmpIn = null;
        OutputStream tmpOut = null;
 
        // If either stream cannot be obtained the exception is dropped and that field stays null.
        try { 
            tmpIn = socket.getInputStream();
            tmpOut = socket.getOutputStream();
        } 
        catch (IOException e) { }
        mmInStream = tmpIn;
        mmOutStream = tmpOut;
        mHandler = handler;
    }
    
    public void setOnBTConnectionMgmtListener(OnBTEventListener handler) {
    	mHandler = handler;
    }
    
    /**
     * Blocks the calling thread until the stream fails or ends. The same buffer is reused for
     * every read, so handleReadMsg sees valid data only in the first bytes entries and must copy
     * anything it keeps.
     */
    public void processInput() {
		byte[] buffer = new byte[1024];
		int bytes; 		
		Log.d("开始接收输入流消息。。。");
		while (true) {    	            
		    try { 
		    	// End of stream ends the loop like a broken socket.
		    	bytes = mmInStream.read(buffer, 0, buffer.length);
		    	if (bytes < 0) throw new IOException("end of stream");
		    	Log.d("收到消息:[" + Util.byte2Str(buffer, bytes) + "]");
		    	if (mHandler != null) mHandler.handleReadMsg(buffer, bytes);
		    }
		    catch (IOException e) {
		    	Log.e("socket is broken. exit thread");
		    	if (mHandler != null) mHandler.handleReadException(e);
		        break;
		    }
		}
	}
    
    /**
     * Synchronized so two status queries cannot interleave their commands and replies.
     */
    public synchronized String readStatus(String cmd) {
        // drain the bt serial
        try {
			// Discarding unread bytes first keeps the tail of an earlier reply from being taken as
			// part of this one.
			while (mmInStream.available() > 0) {
				mmInStream.read();
			}
		}
        catch (IOException e) {
        	Log.d("Skip failed.");
		}
        byte[] buffer_out = Util.makeELM327Cmd(cmd);
        
        String recvStr = "";
        try {
			writeOutput(buffer_out, buffer_out.length);
		}
        catch (IOException we) {
        	if (mHandler != null) mHandler.handleReadException(we);
        	return "";
		}
        // read status string
        int counter = 0;
        try {
	        // Example: a reply arriving as "41 0C" and then "1A F8\r>" takes two reads and returns
	        // both parts joined. Without a '>', whatever arrived within 1000 reads is returned. On
	        // an error, the partial text is returned after the listener is notified.
	        while (counter++ < 1000) {
			    int bytesRead = mmInStream.read(m_bufferRecv);
			    if (bytesRead < 0) throw new IOException("end of stream");
			    String tmpStr = Util.byte2Str(m_bufferRecv, bytesRead);
			    recvStr += tmpStr;
			    if (tmpStr.contains(">")) break;
	        }
	        Log.d("got rsp:[" + recvStr + "]." + counter);
        }
        catch (IOException ex) {
		    Log.d("An error occured on recving data from obd.");
		    if (mHandler != null) mHandler.handleReadException(ex);
		}
		return recvStr;
	}
    
    public void writeOutput(byte[] buff, int kBytes2Write) throws IOException {
		mmOutStream.write(buff, 0, kBytes2Write);
	}
    
    public void cancel() {
        try {
			mmSocket.close();
		} 
        catch (IOException e) {
			e.printStackTrace();
		}
	}
}
