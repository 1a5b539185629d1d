/*
 * Shows the app's home screen of image buttons and sends each tap to another screen or to the
 * phone dialer. onCreate inflates the layout and wires every button to one shared click listener
 * through initView. It also starts a background thread that constructs an AutoUpdate with this
 * activity. The listener switches on the clicked view's id to choose the target. Back does not
 * leave directly: dispatchKeyEvent consumes the key, and a confirmation dialog decides whether to
 * finish.
 */
package com.lanreto.tm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lanreto.tm.update.AutoUpdate;
import com.lanreto.tm.util.Log;

public class OBDScanMainActivity extends Activity {
	private final int ACT_LIST_DEV = 11;

	private ImageView btn_car_rt_monitor; // 实时监控
	private ImageView btn_block,btn_device_buy; // 更多功能
	private ImageView btn_trouble_knowledge_base; // 故障知识库
	private ImageView mBtnFullCheck; // 智能诊断
	private ImageView mBtnRealtimeCondition; // 实时状态
	private ImageView mBtnBluetoothSetting; // 手机蓝牙设置


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.obd_scan_main);

		Log.d("启动程序");
		// setContentView must come first, because initView looks the buttons up in the inflated
		// layout and would find nothing without it.
		initView();
		// 更新应用（运行启动后台更新程序）
		new Thread() {
			public void run() {
				// The AutoUpdate constructor runs on this worker thread, so whatever it does does
				// not hold up onCreate, which returns without waiting for it.
				new AutoUpdate(OBDScanMainActivity.this, true);
			};
		}.start();
	}

	/**
	 * Each button is found in the obd_scan_main layout and given the same mBtnListener, which
	 * tells the buttons apart by view id, so a new button needs both a lookup here and a case in
	 * that switch.
	 */
	private void initView() {
		mBtnFullCheck = (ImageView) findViewById(R.id.btn_full_check);
		mBtnFullCheck.setOnClickListener(mBtnListener);
		btn_device_buy = (ImageView) findViewById(R.id.btn_device_buy);
		btn_device_buy.setOnClickListener(mBtnListener);
		mBtnRealtimeCondition = (ImageView) findViewById(R.id.btn_realtime_condition);
		mBtnRealtimeCondition.setOnClickListener(mBtnListener);
		btn_car_rt_monitor = (ImageView) findViewById(R.id.btn_car_rt_monitor);
		btn_car_rt_monitor.setOnClickListener(mBtnListener);
		btn_trouble_knowledge_base = (ImageView) findViewById(R.id.btn_trouble_knowledge_base);
		btn_trouble_knowledge_base.setOnClickListener(mBtnListener);
		mBtnBluetoothSetting = (ImageView) findViewById(R.id.btn_setting);
		mBtnBluetoothSetting.setOnClickListener(mBtnListener);
	}

	/**
	 * Each case starts another screen with startActivity and keeps this activity running beneath
	 * it, so leaving that screen returns here; a view id with no case falls to default and nothing
	 * happens.
	 */
	private View.OnClickListener mBtnListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_full_check:
				Intent intent = new Intent(OBDScanMainActivity.this,
						OBDFullTestActivity.class);
				startActivity(intent);
				break;
			case R.id.btn_device_buy:
				// ACTION_DIAL only opens the dialer with the number filled in and leaves placing
				// the call to the user, so no call permission is needed for it.
				Intent dialIntent =  new Intent(Intent.ACTION_DIAL, Uri.parse("tel:4000000000")); 
				startActivity(dialIntent);
				break;
			case R.id.btn_realtime_condition:
				Intent intent1 = new Intent(OBDScanMainActivity.this,
						OBDRealtimeConditionChartActivity.class);
				startActivity(intent1);
				break;
			case R.id.btn_car_rt_monitor:
				Intent intent2 = new Intent(OBDScanMainActivity.this,
						OBDCarMonitorActivity.class);
				startActivity(intent2);
				break;
			case R.id.btn_trouble_knowledge_base:
				Intent intent3 = new Intent(OBDScanMainActivity.this,
						OBDTroubleKnowledgeActivity.class);
				startActivity(intent3);
				break;
			case R.id.btn_setting:
				Intent intent4 = new Intent(OBDScanMainActivity.this,
						FrameSetActivity.class);
				startActivity(intent4);
				break;
			default:
				break;
			}
		}
	};

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the back key's down event is taken here and turned into the exit prompt; returning
		// true marks it handled, while its up event and all other keys go on to the default
		// handling.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			backDialog();
			return true;
		} else {
			return super.dispatchKeyEvent(event);
		}
	}

    /**
     * A new dialog is built on each back press; the positive button finishes this activity, and
     * the negative one closes the dialog and leaves the home screen as it was.
     */
    private void backDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("退出程序");
        dialog.setMessage("确定退出本应用吗？");
        dialog.setPositiveButton("退出", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        dialog.setNegativeButton("返回", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

	private void setParam(int screenWidth, int screenHeight) {
		LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) mBtnFullCheck
				.getLayoutParams();
		param.width = (screenWidth - 25) / 2;
		param.height = (screenWidth - 25) / 2 * 252 / 309;
		mBtnFullCheck.setLayoutParams(param);
		
		LinearLayout.LayoutParams param1 = (LinearLayout.LayoutParams) btn_device_buy
				.getLayoutParams();
		param1.width = (screenWidth - 25) / 2;
		param1.height = (screenWidth - 25) / 2 * 252 / 309;
		btn_device_buy.setLayoutParams(param1);

		LinearLayout.LayoutParams param2 = (LinearLayout.LayoutParams) mBtnRealtimeCondition
				.getLayoutParams();
		param2.width = (screenWidth - 25) / 2;
		param2.height = (screenWidth - 25) / 2 * 252 / 309;
		mBtnRealtimeCondition.setLayoutParams(param2);

		LinearLayout.LayoutParams param3 = (LinearLayout.LayoutParams) btn_car_rt_monitor
				.getLayoutParams();
		param3.width = (screenWidth - 25) / 2;
		param3.height = (screenWidth - 25) / 2 * 252 / 309;
		btn_car_rt_monitor.setLayoutParams(param3);

		LinearLayout.LayoutParams param5 = (LinearLayout.LayoutParams) btn_trouble_knowledge_base
				.getLayoutParams();
		param5.width = screenWidth - 20;
		param5.height = (screenWidth - 20) * 252 / 637;
		btn_trouble_knowledge_base.setLayoutParams(param5);

		LinearLayout.LayoutParams param6 = (LinearLayout.LayoutParams) mBtnBluetoothSetting
				.getLayoutParams();
		param6.width = (screenWidth - 25) / 2;
		param6.height = (screenWidth - 25) / 2 * 252 / 309;
		mBtnBluetoothSetting.setLayoutParams(param6);

		LinearLayout.LayoutParams param7 = (LinearLayout.LayoutParams) btn_block
				.getLayoutParams();
		param7.width = (screenWidth - 25) / 2;
		param7.height = (screenWidth - 25) / 2 * 252 / 309;
		btn_block.setLayoutParams(param7);
	}
}
