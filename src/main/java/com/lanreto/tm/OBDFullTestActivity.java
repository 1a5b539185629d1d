/*
 * Lists ten vehicle system categories and runs a trouble-code check over a Bluetooth client. Each
 * row is a map holding an image, a name, a category id and a status icon, bound by a
 * SimpleAdapter. The check button disables itself and, when connected, shows progress dialog 0;
 * onPrepareDialog then starts a worker thread that runs TroubleCodeMgr.process and posts
 * DETECT_DONE. fullTestFinished, on the UI thread, closes the dialog, re-enables the button and
 * sets each row's icon from hasTrouble for its category id. When not connected, the settings
 * screen is opened for a result. Tapping a row opens the detail screen for that category id.
 */
package com.lanreto.tm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.lanreto.tm.bluetooth.BTClient;
import com.lanreto.tm.bluetooth.BTClientMgr;
import com.lanreto.tm.parser.TroubleCodeMgr;
import com.lanreto.tm.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OBDFullTestActivity extends Activity {

    private ListView mListView = null;
    private SimpleAdapter mAdapter = null;
    /**
     * Row maps with keys item_img, item_name, item_id and item_status; item_id is not bound to a
     * view and is read only by code.
     */
    private List<Map<String,Object>> mListData = new ArrayList<Map<String,Object>>();
    private Button mBtnBack = null;
    private Button mBtnFullTest = null;
    
    /**
     * Used with the settings activity in fullTest and matched in onActivityResult.
     */
    private final int REQUEST_CODE_BLUETOOTH_FOR_FAULT = 200;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.obd_full_test_activity);

		mBtnBack = (Button) findViewById (R.id.btn_back);
		
		mBtnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		mListView = (ListView) findViewById(R.id.full_test_list);
		// Binds three map keys to the three row views in order; the drawable ids stored under
		// item_img and item_status set the two images.
		mAdapter = new SimpleAdapter(this, mListData,
				R.layout.full_test_item,
				new String[] {
						"item_img", "item_name", "item_status"},
				new int[] { R.id.full_test_item_img, R.id.full_test_item_name,
						R.id.full_test_item_status });
		mListView.setAdapter(mAdapter);
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				OBDFullTestActivity.this.onItemClick(position);
			}
		});

		// Runs after mAdapter exists, because initData ends with mAdapter.notifyDataSetChanged.
		initData();
		
		mBtnFullTest = (Button) findViewById(R.id.btn_full_test);
		mBtnFullTest.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				fullTest();
			}
		});
	}
	
	private void fullTest() {
		// The button stays disabled until fullTestFinished, or until the not-connected branch
		// below re-enables it, so a second check cannot start while one runs.
		mBtnFullTest.setEnabled(false);
		mBtnFullTest.setText("正在检测 ...");

		BTClientMgr mgr = BTClientMgr.getInstance();
		// When connected, showDialog(0) indirectly starts the check through onPrepareDialog.
		if (mgr.connected() == false) {
			// 蓝牙未连接
			mBtnFullTest.setEnabled(true);
			mBtnFullTest.setText("开始检测");
			Toast.makeText(this, "未设置蓝牙连接", Toast.LENGTH_LONG). show();

			// 打开蓝牙设置界面
			Intent intent = new Intent (this, OBDBluetoothSettingActivity.class);
			startActivityForResult (intent, REQUEST_CODE_BLUETOOTH_FOR_FAULT);
		} else {
			// 开始检测
			showDialog(0);
		} // end if (mgr.connected() == false)
	}
	
	/**
	 * Runs on the UI thread via DETECT_DONE. Each item shows the alarm icon if its category holds
	 * a stored code and the OK icon otherwise.
	 */
	private void fullTestFinished () {
		mBtnFullTest.setEnabled(true);
		mBtnFullTest.setText("开始检测");
		// Removing the dialog makes the next showDialog(0) build a new one, so onCreateDialog and
		// onPrepareDialog run again.
		removeDialog(0);
		
		Toast.makeText(this, "检测结束，请查看结果", Toast.LENGTH_LONG). show();

		// 更新数据
		for (Map<String,Object> m: mListData) {
			// The status is looked up by category id, not by list position.
			int item_id = (Integer) m.get ("item_id");
			m.remove("item_status");
			m.put("item_status", TroubleCodeMgr.getInstance().hasTrouble(item_id)
					? R.drawable.obd_ft_alarm : R.drawable.obd_ft_ok);
		}
		
		mAdapter.notifyDataSetChanged();
	}

    private void onItemClick(int idx) {
    	Intent intent = new Intent(this, OBDFullTestDetailActivity.class);
    	
        // Category ids do not follow list order: tapping position 6 sends troubleType 7, position
        // 7 sends 8, and position 8 sends 6.
        int type = (Integer) mListData.get(idx).get("item_id");
        
    	intent.putExtra("troubleType", type);
    	startActivity(intent);
    }

	/**
	 * Clears and rebuilds the ten rows; every row starts with the OK icon until a check finishes.
	 */
	private void initData() {
		mListData.clear();

		Map<String, Object> map = new HashMap<String, Object>();
		map.put("item_img", R.drawable.obd_ft_00);
		map.put("item_name", "燃油、空气及排放系统");
		map.put("item_id", 0);
		map.put("item_status", R.drawable.obd_ft_ok);
		mListData.add(map);

		Map<String, Object> map1 = new HashMap<String, Object>();
		map1.put("item_img", R.drawable.obd_ft_01);
		map1.put("item_name", "冷却系统");
		map1.put("item_id", 1);
		map1.put("item_status", R.drawable.obd_ft_ok);
		mListData.add(map1);

		Map<String, Object> map2 = new HashMap<String, Object>();
		map2.put("item_img", R.drawable.obd_ft_02);
		map2.put("item_name", "点火系统");
		map2.put("item_id", 2);
		map2.put("item_status", R.drawable.obd_ft_ok);
		mListData.add(map2);

		Map<String, Object> map3 = new HashMap<String, Object>();
		map3.put("item_img", R.drawable.obd_ft_03);
		map3.put("item_name", "启动系统");
		map3.put("item_id", 3);
		map3.put("item_status", R.drawable.obd_ft_ok);
		mListData.add(map3);

		Map<String, Object> map4 = new HashMap<String, Object>();
		map4.put("item_img", R.drawable.obd_ft_04);
		map4.put("item_name", "行车电脑和辅助系统");
		map4.put("item_id", 4);
		map4.put("item_status", R.drawable.obd_ft_ok);
		mListData.add(map4);

		Map<String, Object> map5 = new HashMap<String, Object>();
		map5.put("item_img", R.drawable.obd_ft_05);
		map5.put("item_name", "变速箱系统");
		map5.put("item_id", 5);
		map5.put("item_status", R.drawable.obd_ft_ok);
		mListData.add(map5);

		Map<String, Object> map6 = new HashMap<String, Object>();
		map6.put("item_img", R.drawable.obd_ft_06);
		map6.put("item_name", "车身系统");
		// From this row on, ids differ from positions: here position 6 carries id 7.
		map6.put("item_id", 7);
		map6.put("item_status", R.drawable.obd_ft_ok);
		mListData.add(map6);

		Map<String, Object> map7 = new HashMap<String, Object>();
		map7.put("item_img", R.drawable.obd_ft_07);
		map7.put("item_name", "底盘悬挂系统");
		map7.put("item_id", 8);
		map7.put("item_status", R.drawable.obd_ft_ok);
		mListData.add(map7);

		Map<String, Object> map8 = new HashMap<String, Object>();
		map8.put("item_img", R.drawable.obd_ft_08);
		map8.put("item_name", "混合动力系统");
		map8.put("item_id", 6);
		map8.put("item_status", R.drawable.obd_ft_ok);
		mListData.add(map8);

		Map<String, Object> map9 = new HashMap<String, Object>();
		map9.put("item_img", R.drawable.obd_ft_09);
		map9.put("item_name", "网络通信系统");
		map9.put("item_id", 9);
		map9.put("item_status", R.drawable.obd_ft_ok);
		mListData.add(map9);

		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Ignores id and always returns a new progress dialog.
	 */
	protected Dialog onCreateDialog (int id) {
		ProgressDialog progress = new ProgressDialog (this);
		progress.setMessage("正在检测...");

		return progress;
	}
	
	/**
	 * Called each time showDialog(0) shows the dialog, so each showing starts one worker thread.
	 */
	protected void onPrepareDialog (int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		switch (id) {
		case 0:
			// Full test
			new Thread (mOBDTestThread).start();
			break;
		}
	}
	
    // 检测线程
    private Runnable mOBDTestThread =  new Runnable() {
        public void run() {
			Log.d("Reading status ...");

			BTClient client = BTClientMgr.getInstance().getClient();
			// With no client nothing is read, and DETECT_DONE still closes the progress dialog.
			if (client != null) {
	
				// 处理全检
				TroubleCodeMgr.getInstance().process(client);
				Log.d("Reading status ... Done.");
			} // end if (client != null)
			// Posted in both branches, so the button and dialog are always restored.
			mHandler.sendEmptyMessage (DETECT_DONE);
        }
    }; // end new Runnable

    private final int DETECT_DONE = 1;

    /**
     * Created on the main thread, so fullTestFinished runs there and may update views.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
        	switch (msg.what) {
        	case DETECT_DONE:
        		fullTestFinished ();
        		break;
        	}
        }
    };

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// A successful connection goes through showDialog(0), which starts the check from
		// onPrepareDialog; a retry goes through fullTest, which opens the settings again.
		if (requestCode == REQUEST_CODE_BLUETOOTH_FOR_FAULT) {
			// resultCode is not checked; only the current connection state decides between
			// starting the check and offering a retry.
			if (BTClientMgr.getInstance().connected()) {
				// 蓝牙连接成功
				Toast.makeText(this, "开始与行车电脑通信", Toast.LENGTH_LONG). show();

				// 开始检测
				showDialog(0);
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("蓝牙未连接");
				builder.setMessage("蓝牙未连接，是否重试？");
				builder.setPositiveButton("是",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								fullTest();
							}
						});
				builder.setNegativeButton("否",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// nothing
							}
						});
				builder.show();
			} // end if (BTClientMgr.getInstance().connected())
		} // end if (requestCode == REQUEST_CODE_BLUETOOTH_FOR_FAULT)
	}	

	private BluetoothDevice mTmpDev = null;
}
