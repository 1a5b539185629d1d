package com.lanreto.tm.stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the ELM327 Bluetooth OBD adapter and the car behind it, for runs under
 * Robolectric. It answers the socket that the app opens to the stand-in device as an ELM327 with
 * echo on: each command up to '\r' is echoed, then '\r', the reply computed from the car's current
 * values below, and "\r\r>". A value left null answers NO DATA.
 */
public class Elm327Adapter {
	public volatile Integer rpm, coolant, speed, throttle;
	/** volts, grams per second */
	public volatile Double battery, airflow;
	public volatile boolean milOn;
	/** stored trouble codes, e.g. "P0133" */
	public final List<String> codes = new CopyOnWriteArrayList<String>();

	private final InputStream mFromApp;
	private final OutputStream mToApp;
	private volatile boolean mStopped = false;

	public Elm327Adapter(BluetoothDevice device) throws IOException {
		// Robolectric hands every device and UUID the same socket within a run.
		BluetoothSocket socket = device.createRfcommSocketToServiceRecord(
				UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		ShadowBluetoothSocket shadow = Shadow.extract(socket);
		mFromApp = shadow.getOutputStreamSink();
		mToApp = shadow.getInputStreamFeeder();
		Thread thread = new Thread(new Runnable() {
			public void run() {
				serve();
			}
		}, "elm327");
		thread.setDaemon(true);
		thread.start();
	}

	public void stop() {
		mStopped = true;
	}

	private void serve() {
		StringBuilder cmd = new StringBuilder();
		while (!mStopped) {
			int c;
			try {
				// The app writes without flushing, so a blocking read would wait a second a byte.
				if (mFromApp.available() == 0) {
					pause();
					continue;
				}
				c = mFromApp.read();
			} catch (IOException e) {
				return;
			}
			if (c != '\r') {
				cmd.append((char) c);
				continue;
			}
			String echo = cmd.toString();
			cmd.setLength(0);
			send(echo + "\r" + reply(echo.replace(" ", "").toUpperCase(Locale.US)) + "\r\r>");
		}
	}

	private void send(String text) {
		byte[] bytes = text.getBytes();
		for (int tries = 0; tries < 500 && !mStopped; tries++) {
			try {
				mToApp.write(bytes);
				mToApp.flush();
				return;
			} catch (IOException e) {
				// The app's last reader thread has ended; its next reader is about to start.
				pause();
			}
		}
	}

	private void pause() {
		try {
			Thread.sleep(1);
		} catch (InterruptedException e) {
			mStopped = true;
		}
	}

	String reply(String cmd) {
		if (cmd.equals("03")) {
			return storedCodes();
		}
		Integer value = null;
		int bytes = 1;
		if (cmd.equals("0101")) {
			return String.format(Locale.US, "41 01 %02X 00 00 00", codes.size() | (milOn ? 0x80 : 0));
		} else if (cmd.equals("010C") && rpm != null) {
			value = rpm * 4;
			bytes = 2;
		} else if (cmd.equals("0105") && coolant != null) {
			value = coolant + 40;
		} else if (cmd.equals("010D") && speed != null) {
			value = speed;
		} else if (cmd.equals("0111") && throttle != null) {
			value = Math.round(throttle * 255 / 100f);
		} else if (cmd.equals("0142") && battery != null) {
			value = (int) Math.round(battery * 1000);
			bytes = 2;
		} else if (cmd.equals("0110") && airflow != null) {
			value = (int) Math.round(airflow * 100);
			bytes = 2;
		}
		if (value == null) {
			return "NO DATA";
		}
		String data = bytes == 2 ? String.format(Locale.US, "%02X %02X", value >> 8, value & 0xFF)
				: String.format(Locale.US, "%02X", value);
		return "41 " + cmd.substring(2) + " " + data;
	}

	/** SAE J2012: two bits of letter and the first digit, then three hex digits; three to a frame. */
	private String storedCodes() {
		StringBuilder sb = new StringBuilder();
		int i = 0;
		do {
			sb.append(sb.length() == 0 ? "43" : "\r43");
			for (int k = 0; k < 3; k++, i++) {
				String hex = "0000";
				if (i < codes.size()) {
					String code = codes.get(i);
					int first = ("PCBU".indexOf(code.charAt(0)) << 2) | (code.charAt(1) - '0');
					hex = Integer.toHexString(first).toUpperCase(Locale.US) + code.substring(2);
				}
				sb.append(' ').append(hex, 0, 2).append(' ').append(hex, 2, 4);
			}
		} while (i < codes.size());
		return sb.toString();
	}
}
