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
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the ELM327 Bluetooth OBD adapter and the car behind it, for runs under
 * Robolectric. It answers the socket that the app opens to the stand-in device as an ELM327 with
 * echo on: each command up to '\r' is echoed, then '\r', the reply computed from the car's current
 * values, and "\r\r>". A PID without a value answers NO DATA.
 */
public class Elm327Adapter {
	/** the car's values by mode 01 command in SAE J1979's units, e.g. "010C" to 2400.0 rpm */
	public final Map<String, Double> values = new ConcurrentHashMap<String, Double>();
	public volatile boolean milOn;
	/** stored trouble codes, e.g. "P0133" */
	public final List<String> codes = new CopyOnWriteArrayList<String>();

	/** SAE J1979 mode 01: PID, data bytes, offset, times, over; (value + offset) * times / over */
	private static final int[][] PIDS = {
		{ 0x03, 2, 0, 256, 1 },		// fuel system 1 status, in A
		{ 0x04, 1, 0, 255, 100 },	// engine load %
		{ 0x05, 1, 40, 1, 1 },		// coolant °C
		{ 0x07, 1, 100, 128, 100 },	// long term fuel trim %
		{ 0x0B, 1, 0, 1, 1 },		// intake manifold pressure kPa
		{ 0x0C, 2, 0, 4, 1 },		// rpm
		{ 0x0D, 1, 0, 1, 1 },		// speed km/h
		{ 0x0E, 1, 64, 2, 1 },		// timing advance °
		{ 0x0F, 1, 40, 1, 1 },		// intake air °C
		{ 0x10, 2, 0, 100, 1 },		// airflow g/s
		{ 0x11, 1, 0, 255, 100 },	// throttle %
		{ 0x1F, 2, 0, 1, 1 },		// run time s
		{ 0x23, 2, 0, 1, 10 },		// fuel rail pressure kPa
		{ 0x2F, 1, 0, 255, 100 },	// fuel level %
		{ 0x31, 2, 0, 1, 1 },		// km since codes cleared
		{ 0x33, 1, 0, 1, 1 },		// barometric pressure kPa
		{ 0x42, 2, 0, 1000, 1 },	// battery V
		{ 0x44, 2, 0, 32768, 1 },	// commanded equivalence ratio
		{ 0x46, 1, 40, 1, 1 },		// ambient air °C
		{ 0x49, 1, 0, 255, 100 },	// accelerator pedal %
	};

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

	/**
	 * Every command without a value, AT commands included, answers NO DATA. A real ELM327 answers
	 * AT commands itself, for example with OK. After ATS0 it also drops the spaces this stub
	 * always sends.
	 */
	String reply(String cmd) {
		if (cmd.equals("03")) {
			return storedCodes();
		} else if (cmd.equals("0101")) {
			return "41 01 " + data(codes.size() | (milOn ? 0x80 : 0), 1) + " 00 00 00";
		} else if (cmd.equals("0100")) {
			// PIDs 01 to 20 supported, one bit each from the top: 01 and each one with a value
			long bits = 1L << 31;
			for (String key : values.keySet()) {
				int pid = Integer.parseInt(key.substring(2), 16);
				bits |= pid <= 0x20 ? 1L << (32 - pid) : 0;
			}
			return "41 00 " + data(bits, 4);
		}
		Double value = values.get(cmd);
		for (int[] pid : PIDS) {
			if (cmd.equals("01" + data(pid[0], 1)) && value != null) {
				long raw = Math.round((value + pid[2]) * pid[3] / pid[4]);
				return "41 " + cmd.substring(2) + " " + data(raw, pid[1]);
			}
		}
		return "NO DATA";
	}

	/** the low bytes of raw in hex, high byte first */
	private static String data(long raw, int bytes) {
		StringBuilder sb = new StringBuilder();
		for (int i = bytes - 1; i >= 0; i--) {
			sb.append(String.format(Locale.US, "%02X", (raw >> (8 * i)) & 0xFF)).append(i > 0 ? " " : "");
		}
		return sb.toString();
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
