/*
 * Blocking request/response wrapper around a connected socket's streams, used by BTClient.
 * readStatus empties stale input, sends a command built by Util.makeELM327Cmd and reads until the
 * '>' prompt. Unlike AsyncBTConnectionMgmt, it throws write and reply-read errors to the caller
 * instead of reporting them to a listener.
 */
package com.lanreto.tm.bluetooth;

import android.bluetooth.BluetoothSocket;

import com.lanreto.tm.util.Log;
import com.lanreto.tm.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BTConnectionMgmt {
	byte[] m_bufferRecv = new byte[1024];
	StringBuilder m_sbRecv = new StringBuilder(256);
	private BluetoothSocket mmSocket;
	private InputStream mmInStream;
    private OutputStream mmOutStream;
    
    public BTConnectionMgmt(BluetoothSocket socket) {
        mmSocket = socket;
        InputStream tmpIn = null;
        OutputStream tmpOut = null;
 
        // A failure to get either stream is dropped and leaves that field null.
        try { 
            tmpIn = socket.getInputStream();
            tmpOut = socket.getOutputStream();
        } 
        catch (IOException e) { }
        mmInStream = tmpIn;
        mmOutStream = tmpOut;
    }
    
    /**
     * Synchronized so concurrent callers each get their own command's reply. An IOException while
     * emptying stale input is only logged. Failures while writing or reading the reply propagate,
     * and BTClient then marks itself disconnected.
     */
    public synchronized String readStatus(String cmd) throws IOException {
        // drain the bt serial
        try {
			while(true) {
				if(mmInStream.available() > 0) {
					mmInStream.read();
				}
				else break;
			}
		}
        catch (IOException e) {
        	Log.d("Skip failed.");
		}
        byte[] buffer_out = Util.makeELM327Cmd(cmd);
        
        String recvStr = "", tmpStr;
        int bytesRead = 0;
		writeOutput(buffer_out, buffer_out.length);

		int counter = 0;
		// Stops at the '>' prompt or after 1000 reads; end of stream throws.
		while (counter++ < 1000) {
		    // m_bufferRecv is shared, but in this class it is touched only inside this
		    // synchronized method.
		    bytesRead = mmInStream.read(m_bufferRecv);
		    if (bytesRead < 0) throw new IOException("end of stream");
		    tmpStr = Util.byte2Str(m_bufferRecv, bytesRead);
		    recvStr += tmpStr;
		    if (tmpStr.contains(">")) break;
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
