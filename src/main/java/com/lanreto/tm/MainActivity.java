/*
 * Test console for a Bluetooth serial link. The user picks a device through
 * OBDBluetoothSettingActivity, connects with AsyncBTClient, sends a fixed batch of status queries
 * and reads the replies in a scrolling text view. Client callbacks arrive through
 * mBTEventListener, which only posts messages to mHandler; mHandler then updates the views on the
 * UI thread. Connecting needs a device to have been picked first, and sending queries needs a
 * client created by a connect press.
 */
package com.lanreto.tm;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lanreto.tm.bluetooth.AsyncBTClient;
import com.lanreto.tm.bluetooth.OnBTEventListener;
import com.lanreto.tm.util.Log;
import com.lanreto.tm.util.Util;

import java.io.IOException;

public class MainActivity extends Activity {
	private AsyncBTClient mBTClient = null;
	private Button mBtnConnDev = null;
	private Button mBtnDisConnDev = null;
	private Button mBtnClearText;
	private BluetoothDevice mBTDevice = null;
	final int ACT_LIST_DEV = 1;    
	private String mDevName = "";
	private String mDevAddr = "";
	private TextView mDevInfo = null;
	private TextView mTVOutput = null;
	private EditText mETCmd = null;
	private Button mBtnSendCmd;
	
	/**
	 * The standard Serial Port Profile UUID; the remote device must offer this service for the
	 * connect to succeed.
	 */
	private final String SVC_UUID_STR = "00001101-0000-1000-8000-00805F9B34FB";

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.obd_test_activity);
		Log.d("启动程序");

		// 连接设备
		mBtnConnDev = (Button) findViewById(R.id.btn_conn_dev);
		mBtnConnDev.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (null == mBTDevice) {
					Toast.makeText(MainActivity.this, "请先选择一个设备", 3000).show();
				} else {
					// The connect button stays disabled until MSG_EXCEPTION_RAISED or a failed
					// connect turns it back on.
					mBtnConnDev.setEnabled(false);
					mDevInfo.setText(mDevName + "  连接中...");
					// Each press creates a new client and starts it; the outcome is reported
					// through mBTEventListener.
					mBTClient = new AsyncBTClient(mBTDevice, SVC_UUID_STR,
							mBTEventListener);
					mBTClient.start();
				}
			}
		});
		
		// 绑定设备名称
		mDevInfo = (TextView) findViewById(R.id.tv_dev_info);
		// Name and address are empty strings at first, so the label holds only spaces until a
		// device is picked.
		mDevInfo.setText(mDevName + "    " + mDevAddr);
		
		//长按设组名称时进行蓝牙设置
		mDevInfo.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Intent intent = new Intent(MainActivity.this,OBDBluetoothSettingActivity.class);
				// The chosen device comes back in onActivityResult under ACT_LIST_DEV.
				startActivityForResult(intent, ACT_LIST_DEV);
				return false;
			}
		});

		// 返回数据显示 
		mTVOutput = (TextView)findViewById(R.id.tv_output);
		mTVOutput.setMovementMethod(ScrollingMovementMethod.getInstance());
		mDevInfo.requestFocus();
		
		//输入待发送至设备数据 
		mETCmd = (EditText)findViewById(R.id.et_cmd_to_send);
		mETCmd.clearFocus();
		
		//读取状态 
		mBtnSendCmd = (Button)findViewById(R.id.btn_send_cmd);
		mBtnSendCmd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Queries are sent only after a connect press has created a client. The 400
				// readStatus calls run on a new thread so they stay off the UI thread.
				if (null != mBTClient) {
					Log.d("Creating status reading thread.");
					Thread tmp_thread = new Thread(mThreadReadStatus);
					tmp_thread.start();
				}
			}
		});
		
		mBtnDisConnDev = (Button)findViewById(R.id.btn_disconn_dev);
		mBtnDisConnDev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (null != mBTClient) 
					mBTClient.cancel();
			}
		});
		
		//清除显示文本 
		mBtnClearText = (Button)findViewById(R.id.btn_clear_text);
		mBtnClearText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
			    mTVOutput.setText("");
			}
		});
	}

  private Runnable mThreadReadStatus = new Runnable() {
		@Override
		public void run() {
			Log.d("Reading status ...");
			// 100 rounds of the same four queries, 400 readStatus calls in total. Each reply is
			// posted as MSG_READ_DATA in the order the queries were sent.
			for (int i = 0; i < 100; i++) {
				String cmdArray[] = { "0100", "0105", "010c", "0103" };
				for (String cmd : cmdArray) {
				    String rsp_cmd = mBTClient.readStatus(cmd);
					mHandler.obtainMessage(MSG_READ_DATA, -1, -1, rsp_cmd).sendToTarget();	
				}
			}
			Log.d("Reading status ... Done.");
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Leaving the screen closes the connection it opened.
		if (null != mBTClient)
			mBTClient.cancel();
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result from the picker is used; the device arrives as the "dev" extra that
		// OBDBluetoothSettingActivity sets.
		if (ACT_LIST_DEV == requestCode && resultCode == RESULT_OK) {
			mBTDevice = data.getParcelableExtra("dev");
			if (mBTDevice != null) {
				mDevName = mBTDevice.getName();
				mDevAddr = mBTDevice.getAddress();
				mDevInfo.setText(mDevName + "\n\t" + mDevAddr);
			}
		}
	}
	
	/**
	 * These codes are local to this handler; the matching values in OBDBluetoothSettingActivity go
	 * to a separate handler.
	 */
	final private int MSG_READ_DATA = 1;
	final private int MSG_EXCEPTION_RAISED = 2;
	final private int MSG_CONNECTED = 3;
	final private int MSG_CONNECTE_FAILED = 4;

	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_READ_DATA:
				String tmp = (String)msg.obj;
				// Replies longer than 40 characters are cut: a 55-character reply shows only its
				// first 40. Every reply line starts with "<<  ".
				if (tmp.length() > 40) {
					mTVOutput.append("<<  " + tmp.substring(0, 40) + "\n");
				} else {
					mTVOutput.append("<<  " + tmp + "\n");
				}
				break;
			// A read failure is shown as a disconnect, and the connect button is enabled again so
			// the user can reconnect.
			case MSG_EXCEPTION_RAISED:
				mDevInfo.setText(mDevName + "   连接断开.");
				mBtnConnDev.setEnabled(true);
				Log.d("msg:" + ((IOException) msg.obj).getMessage());
				break;
			case MSG_CONNECTED:
				mDevInfo.setText(mDevName + "   已连接");
				break;
			case MSG_CONNECTE_FAILED:
				mDevInfo.setText(mDevName + "   连接失败.");
				mBtnConnDev.setEnabled(true);
				break;
			default:
				Log.d("msg:" + msg.what);
				break;
			}
		}
	};
	
	/**
	 * Each callback only forwards its result to mHandler and never touches views itself.
	 */
	OnBTEventListener mBTEventListener = new OnBTEventListener() {
		public void onConnected(AsyncBTClient btClient) {
			mHandler.obtainMessage(MSG_CONNECTED, 0, -1, null).sendToTarget();
		}

		
		public void onConnectFailed(Exception ex) {
			mHandler.obtainMessage(MSG_CONNECTE_FAILED, 0, -1, null)
					.sendToTarget();
		}

		public void handleReadMsg(byte[] msg, int len) {
			// Converts the first len bytes to a String with Util.byte2Str, so the handler receives
			// text and not the raw buffer.
			mHandler.obtainMessage(MSG_READ_DATA, len, -1, Util.byte2Str(msg, len)).sendToTarget();
		}

		
		public void handleReadException(Exception ex) {
			mHandler.obtainMessage(MSG_EXCEPTION_RAISED, 0, -1, ex)
					.sendToTarget();
		}
	};
	
}
