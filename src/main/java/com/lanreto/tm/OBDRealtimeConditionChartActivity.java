/*
 * Full-screen dashboard that draws rpm as a quarter-circle arc, coolant temperature as a
 * thermometer bar and throttle as a progress bar, with a HUD mode that shows an upside-down copy
 * of the dashboard. Two views are inflated up front: the real dashboard, and a mirror layout whose
 * image is rebuilt from the real view on every refresh while HUD mode is on. onCreate clears the
 * stop flag and posts a start message, so monitor runs on the UI thread after setup; without a
 * Bluetooth connection it opens settings, and onActivityResult retries. Once running, threadFun
 * passes the client to process() while a Timer posts a refresh every 100 ms, and mHandler applies
 * each one through setParam.
 */
package com.lanreto.tm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanreto.tm.bluetooth.BTClient;
import com.lanreto.tm.bluetooth.BTClientMgr;
import com.lanreto.tm.parser.NormalInstantaneousParamMgr;
import com.lanreto.tm.util.BrightnessMgr;
import com.lanreto.tm.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class OBDRealtimeConditionChartActivity extends Activity {

	private TextView mTextRpm = null;
	private TextView mTextECT = null;
	private TextView mTextVehicleSpeed = null;
	private TextView mTextFuelRt = null;
	private TextView mTextBatteryVoltage = null;
	private TextView mTextThrottlePos = null;

	private ProgressBar mThrottleProg = null;

	private ImageView mImageViewTemperature = null;
	private ImageView mImageViewAnalog = null;
	private ImageView mMirrorImage = null;

	private View mRealView;
	private View mMirrorView;

	private Button mBtnHud = null;

	/**
	 * Set when the HUD button is pressed and not cleared in this class; while true, every refresh
	 * also redraws the mirror.
	 */
	private boolean mHUDFlag = false; 

	/**
	 * Request code matched in onActivityResult to recognise the return from Bluetooth settings.
	 */
	private int REQUEST_CODE_BLUETOOTH = 100;

	NormalInstantaneousParamMgr mParamMgr = NormalInstantaneousParamMgr.getInstance();

	/**
	 * Vertical flip, scale (1, -1), applied when copying the real view; it is set in onCreate,
	 * before any HUD refresh can run.
	 */
	private Matrix mReflectionMatrix = new Matrix();

	/**
	 * Both layouts are inflated here and kept for the activity's life; the text views and gauges
	 * always belong to mRealView, even while mMirrorView is on screen.
	 */
	private void initRealView() {
		LayoutInflater flater = LayoutInflater.from(getApplicationContext());
		mRealView = flater.inflate(R.layout.obd_realtime_condition_chart_activity, null);

		mTextRpm = (TextView)mRealView.findViewById(R.id.txt_engine_rpm);
		mTextECT = (TextView)mRealView.findViewById(R.id.txt_coolant_temperature);
		mTextVehicleSpeed = (TextView)mRealView.findViewById(R.id.txt_vehicle_speed);
		mTextFuelRt = (TextView)mRealView.findViewById(R.id.txt_fuel_rt);
		mTextBatteryVoltage = (TextView)mRealView.findViewById(R.id.txt_battery_voltage);
		mTextThrottlePos = (TextView)mRealView.findViewById(R.id.txt_throttle_pos);
		mThrottleProg = (ProgressBar)mRealView.findViewById(R.id.progressBar1);

		mImageViewTemperature = (ImageView)mRealView.findViewById(R.id.imageview_temperature);
		mImageViewAnalog = (ImageView)mRealView.findViewById(R.id.imageview_analog);
		mBtnHud = (Button)mRealView.findViewById(R.id.btn_hud);
		mBtnHud.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mHUDFlag = true;
				// Swaps the whole content to the mirror layout; the real view is not set as
				// content again afterwards.
				setContentView(mMirrorView);
				mBtnHud.setVisibility(View.INVISIBLE);
				// Raises brightness for the mirror display; onDestroy calls restoreBrightness to
				// undo it.
				BrightnessMgr.setBrightness(OBDRealtimeConditionChartActivity.this, 255);
				refreshMirrorView();
			}
		});
		
		mMirrorView = flater.inflate(R.layout.obd_realtime_condition_chart_mirror_activity, null);
		mMirrorImage = (ImageView)mMirrorView.findViewById(R.id.imageview_mirror);

		setContentView(mRealView);
	}

	
	/**
	 * 刷新显示画面成像到镜子mirror view<br>
	 *
	 */
	private void refreshMirrorView() {
		Log.d("refreshMirrorView was called."+mRealView.getMeasuredWidth()+","+mRealView.getMeasuredHeight());
		// Uses the real view's last measured size; createBitmap throws IllegalArgumentException if
		// either is 0, so the real view must have been laid out, as it has by the time the HUD
		// button can be pressed.
		Bitmap _srcImage = Bitmap.createBitmap(mRealView.getMeasuredWidth(),mRealView.getMeasuredHeight(),Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(_srcImage);
        mRealView.draw(canvas);
        // Copies the whole capture through the flip matrix, turning it upside down.
        Bitmap _shadowImage = Bitmap.createBitmap(_srcImage, 0, 0,_srcImage.getWidth(),_srcImage.getHeight(), mReflectionMatrix, false);
        mMirrorImage.setImageBitmap(_shadowImage);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		initRealView();

		// Draws both gauges once with starting values before any reading arrives; 61 gives a fill
		// 3 pixels high.
		refreshRPM(0);
		refreshTemperature(61);
		
		mReflectionMatrix.preScale(1, -1);

		// 开始监控
		mParamMgr.setStopFlag(false);
		// Posting rather than calling directly makes monitor run after onCreate has returned.
		mHandler.sendEmptyMessage(MSG_TYPE_START_MONITOR);

	}

	/**
	 * Clamps to 60..120 and maps 3 pixels per degree onto a 180-pixel tube from y 20 to 200: deep
	 * = 200 - (t - 60) * 3, so 60 gives 200 (empty), 90 gives 110 and 120 gives 20 (full).
	 */
	private void refreshTemperature(int temperature) {
		if (temperature > 120) {
			temperature = 120;
		}

		if (temperature < 60) {
			temperature = 60;
		}

		Bitmap newBitmap = Bitmap.createBitmap(80, 250,Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(newBitmap);
		Paint paint1 = new Paint();
		paint1.setStrokeWidth(2);
		paint1.setColor(Color.DKGRAY);
		float x = 15;
		float width = 20;
		float y = 20;
		float height = 180;
		float deep = y + height - (temperature - 60) * 3;
		// Dark grey tube first, then the green fill from deep down to the tube bottom on top of
		// it.
		canvas.drawRect(x, y, x + width, y + height, paint1);
		Paint paintCircle = new Paint();
		paintCircle.setAntiAlias(true);
		paintCircle.setColor(0xff00ff00);
		canvas.drawRect(x, deep, x + width, y + height, paintCircle);
		float r = 25;
		// Bulb of radius 25 centred at (25, 222), overlapping the tube bottom by 3 pixels.
		canvas.drawCircle(r, y + height + r - 3, r, paintCircle);

		paintCircle.setTextSize(25);
		// Scale labels to the right of the tube at fixed heights.
		canvas.drawText("120", 37, 40, paintCircle);
		canvas.drawText("90", 37, 120, paintCircle);
		canvas.drawText("60", 37, 200, paintCircle);

		mImageViewTemperature.setImageBitmap(newBitmap);
	}

	/**
	 * Clamps only the top at 6000; the sweep is rpm * 90 / 6000 in whole degrees, so 3000 gives 45
	 * and 4500 gives 67, drawn red because it is above 4000.
	 */
	private void refreshRPM(int rpm) {
		try {

			Log.d("image size:["+mImageViewAnalog.getLayoutParams()+","+mImageViewAnalog.getHeight()+"]");

			if (rpm > 6000) {
				rpm = 6000;
			}

			Bitmap newBitmap = Bitmap.createBitmap(250, 250,Bitmap.Config.ARGB_8888);

			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setColor(0xff00ff00);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(20);

			Canvas canvas = new Canvas(newBitmap);
			// A 480-pixel circle centred at (250, 250), so its upper-left quarter, from 180 to 270
			// degrees, spans the 250x250 bitmap.
			RectF oval = new RectF(10,10,490,490);

			paint.setColor(Color.DKGRAY);
			// The full 90-degree grey track is drawn first so the coloured sweep overlays it.
			canvas.drawArc(oval, 180, 90, false, paint);

			paint.setColor(0xff00ff00);
			if (rpm > 4000) {
				paint.setColor(0xffff0000);
			}
			canvas.drawArc(oval, 180, (rpm * 90) / 6000, false, paint);

			mImageViewAnalog.setImageBitmap(newBitmap);
		} catch (IllegalArgumentException iae) {
			Log.d(iae);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the read loop and restores brightness however the screen is left.
		mParamMgr.setStopFlag(true);
		BrightnessMgr.restoreBrightness(this);
	}

	/**
	 * 开始监控车辆运行情况
	 */
	private void monitor() {
		BTClientMgr mgr = BTClientMgr.getInstance();
		if (!mgr.connected()) {
			// 未设置蓝牙连接就跳转到设置界面
			Toast.makeText(this, "未设置蓝牙连接", Toast.LENGTH_LONG).show();
			Intent intent = new Intent(this, OBDBluetoothSettingActivity.class);
			// Waits for a result so onActivityResult can retry when the user comes back.
			startActivityForResult(intent, REQUEST_CODE_BLUETOOTH);
		} else {
			// 启动子线程，读取车辆实时参数
			new Thread(mOBDTestThread).start();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 处理蓝牙配置结果
		if (requestCode == REQUEST_CODE_BLUETOOTH) {
			// resultCode is not read; the current connection state decides what happens next.
			boolean connectedFlag = BTClientMgr.getInstance().connected();

			if (connectedFlag) {
				Toast.makeText(this, "开始与行车电脑通信", Toast.LENGTH_LONG).show();
				mHandler.sendEmptyMessage(MSG_TYPE_START_MONITOR);
			} else {
				new AlertDialog.Builder(this).setTitle("蓝牙未连接").setMessage("蓝牙未连接，是否重试？").setPositiveButton("是",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Retry posts the start message again, so monitor reopens settings
								// if the connection is still missing.
								mHandler.sendEmptyMessage(MSG_TYPE_START_MONITOR);
							}
						}).setNegativeButton("否", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

							}
						}).show();
			}
		}
	}

	/**
	 * 通信线程
	 */
	private Runnable mOBDTestThread = new Runnable() {
		@Override
		public void run() {
			threadFun();
		}
	};

	/**
	 * Runs on the worker thread; with no client it returns without posting anything, and the stop
	 * flag stays false.
	 */
	private void threadFun() {
		Log.d("Reading status ...");
		BTClient client = BTClientMgr.getInstance().getClient();
		if (client != null) {
			Timer timer = new Timer();
			// The first refresh comes after 1 s, then every 100 ms. Cancelling the timer is what
			// stops the refreshes.
			timer.schedule(new MyTimerTask(), 1000, 100);

			// The timer keeps posting refreshes while this call runs.
			mParamMgr.process(client);

			timer.cancel();

			// The handler sets the stop flag on receiving this, leaving the shared manager stopped
			// after process has returned.
			mHandler.sendEmptyMessage(MSG_TYPE_END_MONITOR);

			Log.d("Reading status ... Done.");
		}
	}

	/**
	 * 检测UI更新消息
	 */
	private final int MSG_TYPE_START_MONITOR = 3;
	/**
	 * Instance constants; the three values only need to be distinct within mHandler.
	 */
	private final int MSG_TYPE_END_MONITOR = 2;
	private final int MSG_TYPE_REFRESH_DATA = 1;

	/**
	 * Created on the UI thread, so monitor, setParam and the mirror redraw all run there.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_TYPE_START_MONITOR:
				monitor();
				break;

			case MSG_TYPE_REFRESH_DATA:
				setParam();
				// In HUD mode the mirror is rebuilt from the real view right after setParam
				// updated it, about ten times a second while the timer runs.
				if (mHUDFlag) {
					refreshMirrorView();
				}
				break;
				
			case MSG_TYPE_END_MONITOR:
				mParamMgr.setStopFlag(true);
				break;
			}
		}
	};

	/**
	 * 设置参数
	 */
	private void setParam() {
		// 发动机转速
		if (mParamMgr.getValue(NormalInstantaneousParamMgr.TYPE_RPM) != null) {
			// Rpm, temperature and throttle go through Integer.parseInt, which needs plain integer
			// strings such as "2500"; each is skipped when null, while speed and voltage are
			// always written.
			mTextRpm.setText(mParamMgr.getValue(NormalInstantaneousParamMgr.TYPE_RPM) + " RPM");
			refreshRPM(Integer.parseInt(mParamMgr.getValue(NormalInstantaneousParamMgr.TYPE_RPM)));
		}

		// 发动机水温
		if (mParamMgr.getValue(NormalInstantaneousParamMgr.TYPE_ECT) != null) {
			// The temperature text gets no unit, unlike the other readings.
			mTextECT.setText(mParamMgr.getValue(NormalInstantaneousParamMgr.TYPE_ECT));
			refreshTemperature(Integer.parseInt(mParamMgr.getValue(NormalInstantaneousParamMgr.TYPE_ECT)));
		}

		// 车速
		mTextVehicleSpeed.setText(mParamMgr.getValue(NormalInstantaneousParamMgr.TYPE_VSS) + " KM/H");
		// 电瓶电压
		mTextBatteryVoltage.setText(mParamMgr.getValue(NormalInstantaneousParamMgr.TYPE_BATTERY_VOLTAGE) + "V");

		// 油耗
		if (mParamMgr.getValue(NormalInstantaneousParamMgr.TYPE_INST_FUEL_ECONOMY) != null) {
			// Fuel economy is shown exactly as returned, without a unit.
			String str = mParamMgr.getValue(NormalInstantaneousParamMgr.TYPE_INST_FUEL_ECONOMY);
			mTextFuelRt.setText(str);
		}

		// 节气门开度
		if (mParamMgr.getValue(NormalInstantaneousParamMgr.TYPE_THROTTLE_POS) != null) {
			mTextThrottlePos.setText(mParamMgr.getValue(NormalInstantaneousParamMgr.TYPE_THROTTLE_POS) + "%");
			// The throttle percentage goes straight into the progress bar as its progress value.
			mThrottleProg.setProgress(Integer.parseInt(mParamMgr.getValue(NormalInstantaneousParamMgr.TYPE_THROTTLE_POS)));
		}
	}

	/**
	 * 按时取数据的定时器
	 */
	class MyTimerTask extends TimerTask {
		/**
		 * Runs on the Timer thread and only posts; the UI work happens in mHandler.
		 */
		public void run() {
			mHandler.sendEmptyMessage(MSG_TYPE_REFRESH_DATA);
		}
	}
}
