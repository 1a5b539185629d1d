/*
 * Shows live engine readings as text and toggles a read loop with a start/stop button. The stop
 * flag of the shared NormalInstantaneousParamMgr is the run state: onCreate sets it to stopped,
 * the start button flips it and calls monitor when it becomes false, and back, onDestroy and a
 * missing connection set it back to true. monitor either sends the user to Bluetooth settings or
 * starts threadFun on a new thread, which hands the Bluetooth client to process() while a Timer
 * posts refresh messages every 100 ms. mHandler turns those messages into setParam calls on the UI
 * thread and resets the button when the run ends.
 */
package com.lanreto.tm;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanreto.tm.bluetooth.BTClient;
import com.lanreto.tm.bluetooth.BTClientMgr;
import com.lanreto.tm.parser.NormalInstantaneousParamMgr;
import com.lanreto.tm.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class OBDRealtimeConditionActivity extends Activity {
	private static Object mLock = new Object();

	private Button mBtnBack = null;
	private Button mBtnStart = null;
	
	private TextView mTextRpm = null;
	private TextView mTextECT = null;
	private TextView mTextVehicleSpeed = null;
	private TextView mTextFuelRt = null;
	private TextView mTextBatteryVoltage = null;
	private TextView mTextThrottlePos = null;
	
	private ImageView mImageViewAnalog = null;
	
	/**
	 * Holds the run flag and the latest readings; the worker passes the client to it and setParam
	 * reads values back from it on the UI thread.
	 */
	NormalInstantaneousParamMgr mParamMgr = NormalInstantaneousParamMgr.getInstance();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.obd_realtime_condition_activity);
	
		mBtnBack = (Button) findViewById(R.id.btn_back);
		
		// 退出按钮响应
		mBtnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mParamMgr.setStopFlag(true);
				finish();
			}
		});

		mBtnStart = (Button) findViewById(R.id.btn_start);
		// Starts in the stopped state, so the first press of start flips the flag to false and
		// begins monitoring.
		mParamMgr.setStopFlag(true);
		mBtnStart.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A press while running only sets the flag back to true and starts nothing.
				mParamMgr.setStopFlag(!mParamMgr.getStopFlag());
				if (!mParamMgr.getStopFlag()) {
					monitor();
				}
			}
		});
		
		mTextRpm = (TextView)findViewById(R.id.txt_engine_rpm);
		mTextECT = (TextView)findViewById(R.id.txt_coolant_temperature);
		mTextVehicleSpeed = (TextView)findViewById(R.id.txt_vehicle_speed);
		mTextFuelRt = (TextView)findViewById(R.id.txt_fuel_rt);
		mTextBatteryVoltage = (TextView)findViewById(R.id.txt_battery_voltage);
		mTextThrottlePos = (TextView)findViewById(R.id.txt_throttle_pos);
		
		mImageViewAnalog = (ImageView)findViewById(R.id.imageview_analog);
		
		// Draws the fixed bitmap once; later readings only update the text views.
		refreshBitmap();
	}

	private void refreshBitmap() {
		try {

			Log.d("image size:["+mImageViewAnalog.getLayoutParams()+","+mImageViewAnalog.getHeight()+"]");

			// Fixed 480x200 canvas; createBitmap throws IllegalArgumentException for invalid
			// sizes, which the catch below prints.
			Bitmap newBitmap = Bitmap.createBitmap(480, 200,Bitmap.Config.ARGB_8888);

			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setColor(0xffff0000);
			paint.setStyle(Paint.Style.FILL);
			paint.setStrokeWidth(3);

			Canvas canvas = new Canvas(newBitmap);
			// A filled red block 60 wide and 30 high, from x 90 to 150, touching the bottom edge
			// at y 200.
			canvas.drawRect(90, 170, 150, 200, paint);

			mImageViewAnalog.setImageBitmap(newBitmap);
		} catch (IllegalArgumentException iae) {
			iae.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Leaving by any way, the back key included, ends the worker thread.
		mParamMgr.setStopFlag(true);
	}

	/**
	 * 开始监控车辆运行情况
	 */
	private void monitor() {
		// The label is switched to the running text first and put back below if there is no
		// connection.
		mBtnStart.setText("结束");
		BTClientMgr mgr = BTClientMgr.getInstance();
		if (!mgr.connected()) {
			mBtnStart.setText("开始");
			// 未设置蓝牙连接就跳转到设置界面
			// 更新状态，设置标志，否则子线程无法结束
			mParamMgr.setStopFlag(true);
			Toast.makeText(this, "未设置蓝牙连接", Toast.LENGTH_LONG).show();
			Intent intent = new Intent(this, OBDBluetoothSettingActivity.class);
			// Settings is started without waiting for a result, so monitoring does not resume by
			// itself; the user has to press start again.
			startActivity(intent);
		} else {
			// 启动子线程，读取车辆实时参数
			new Thread(mOBDTestThread).start();
		}
	}

	private Runnable mOBDTestThread = new Runnable() {
		@Override
		public void run() {			
			threadFun();	
		}
	};
		
	/**
	 * Runs on the worker thread and posts to mHandler instead of touching views.
	 */
	private void threadFun() {
		Log.d("Reading status ...");
		
		// 从蓝牙通信对象管理类中取得通信对象
		BTClient client = BTClientMgr.getInstance().getClient();

		// 如果对象为空，就直接返回
		if (client == null) {
			Log.d("Reading status ... Done. no connection");
			// Returns without posting the end message.
			return;
		}

		Timer timer = new Timer();
		// The first refresh comes after 1 s, then every 100 ms, about 10 redraws a second.
		timer.schedule(new MyTimerTask(), 1000, 100);

		// The refresh timer keeps firing for as long as this call runs and is cancelled once it
		// returns.
		mParamMgr.process(client);
		
		timer.cancel();

		// Posted after the timer is cancelled so the button goes back to its start label.
		mHandler.sendEmptyMessage(MSG_TYPE_END_MONITOR);

		Log.d("Reading status ... Done.");
	}

	/**
	 * 检测UI更新消息
	 */
	private static final int MSG_TYPE_REFRESH_DATA = 1;
	private static final int MSG_TYPE_END_MONITOR = 2;

	/**
	 * Created on the UI thread with the activity, so both message types are handled there.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_TYPE_REFRESH_DATA:
				setParam();
				break;
			case 	MSG_TYPE_END_MONITOR:
				// Resets the label so that the next press starts a new run.
				mBtnStart.setText("开始");
				Toast.makeText(OBDRealtimeConditionActivity.this, "已经结束", Toast.LENGTH_LONG).show();
		    	break;	
			}
		}
	};

	
	/**
	 * 按时取数据的定时器
	 */
	class MyTimerTask extends TimerTask {
		@Override
		public void run() {
			// Runs on the Timer's own thread, so it only posts; setParam then reads the latest
			// values on the UI thread.
			mHandler.sendEmptyMessage(MSG_TYPE_REFRESH_DATA);
		}
	}

	/**
	 * 设置参数
	 */
	private void setParam() {
		// Rpm, coolant temperature, speed and battery voltage are shown even when null, as the text
		// "null".
		mTextRpm.setText(mParamMgr.getValue(NormalInstantaneousParamMgr.TYPE_RPM) + " rpm");
		mTextECT.setText(mParamMgr.getValue(NormalInstantaneousParamMgr.TYPE_ECT) + " °");
		mTextVehicleSpeed.setText(mParamMgr.getValue(NormalInstantaneousParamMgr.TYPE_VSS) + " km/h");
		mTextBatteryVoltage.setText(mParamMgr.getValue(NormalInstantaneousParamMgr.TYPE_BATTERY_VOLTAGE) + " V");
		// Fuel economy and throttle keep their previous text when the value is null.
		if (mParamMgr.getValue(NormalInstantaneousParamMgr.TYPE_INST_FUEL_ECONOMY) != null) {
			mTextFuelRt.setText(mParamMgr.getValue(NormalInstantaneousParamMgr.TYPE_INST_FUEL_ECONOMY) + " L/100km");
		}
		if (mParamMgr.getValue(NormalInstantaneousParamMgr.TYPE_THROTTLE_POS) != null) {
		mTextThrottlePos.setText(mParamMgr.getValue(NormalInstantaneousParamMgr.TYPE_THROTTLE_POS) + "%");
		}
	}
}
