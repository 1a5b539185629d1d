/*
 * Shows a table of live vehicle readings and keeps it refreshed while a Bluetooth client is read.
 * onCreate builds the rows from the parallel name and range arrays, clears the stop flag on the
 * shared parameter manager and posts START_MONITOR. monitor then either opens the Bluetooth
 * settings screen for a result or starts a worker thread that calls mParamMgr.process(client).
 * While process runs, a Timer posts REFRESH_DATA, and setParam copies the manager's values into
 * rows 1 to 21 on the UI thread. When process returns, the timer is cancelled and END_MONITOR sets
 * the stop flag again, as onDestroy also does.
 */
package com.lanreto.tm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanreto.tm.bluetooth.BTClient;
import com.lanreto.tm.bluetooth.BTClientMgr;
import com.lanreto.tm.parser.NormalInstantaneousParamMgr2;
import com.lanreto.tm.util.BrightnessMgr;
import com.lanreto.tm.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class OBDCarMonitorActivity extends Activity {

	private Button btn_back;
	private ListView listVeiw;
	/**
	 * Shared singleton: the worker thread passes it the client in threadFun, and the UI thread
	 * reads values back from it in setParam.
	 */
	NormalInstantaneousParamMgr2 mParamMgr = NormalInstantaneousParamMgr2
			.getInstance();
	/**
	 * Sent with the settings activity in monitor and matched again in onActivityResult.
	 */
	private int REQUEST_CODE_BLUETOOTH = 100;
	/**
	 * Message codes for mHandler; each is posted from another thread or callback and handled on
	 * the UI thread.
	 */
	private final int MSG_TYPE_START_MONITOR = 3;
	private final int MSG_TYPE_END_MONITOR = 2;
	private final int MSG_TYPE_REFRESH_DATA = 1;
	private OBDCarMonitorAdapter adapter;
	/**
	 * Labels for list rows; index 0 is the header row and the last row is the OBD standard row.
	 * Each index must line up with proRangeList and with the slots set in setParam.
	 */
	private String proNameList[] = { "数据项", "故障数量", "故障后行驶里程(Km)",
			"百公里油耗(L/100Km)", "行驶里程(Km)", "剩余油量(%)", "电瓶电压(V)", "当前车速(Km/h)",
			"发动机转速(Rpm)", "发送机运行时间(s)", "发动机水温(℃)", "车外环境温度(℃)",
			"车外大气压力(kPa)", "进气压力(kPa)", "进气温度(℃)", "燃油压力(kPa)", "空气流量(g/s)",
			"节气门位置(%)", "油门踏板位置(%)", "发动机负载(%)", "长期燃油修正(%)", "点火提前角(°)",
			"OBD标准" };
	/**
	 * One range label per row, aligned by index with proNameList. loadData reads proRangeList[i]
	 * for every index of proNameList, so this array must be at least as long. The last entry is
	 * stored but never shown, because getView blanks the range text of the last row.
	 */
	private String proRangeList[] = { "", "", "0～99999", "3～50", "", "0～100",
			"11.5～15.0", "0～255", "0～5000", "0～86400", "-4～110", "-40～60",
			"50～105", "0～255", "-40～80", "0～450", "0～655", "0～100",
			"0～100", "0～100", "0～200", "-64～64", "EOBD" };
	/**
	 * Row models; the adapter holds this same list instance, so setParam's in-place edits show
	 * after notifyDataSetChanged.
	 */
	private List<Obj_data> list = new ArrayList<Obj_data>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.obd_car_monitor_activity);

		Log.d("------------------------------------------------------------------");
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		listVeiw = (ListView) findViewById(R.id.listVeiw);
		// Must run before monitoring starts, because setParam indexes rows 1 to 21 of list and
		// calls notifyDataSetChanged on the adapter built here.
		loadData();
		// Cleared before the first START_MONITOR so a flag left set by an earlier screen does not
		// carry over.
		mParamMgr.setStopFlag(false);
		// 开始监控
		mHandler.sendEmptyMessage(MSG_TYPE_START_MONITOR);
	}

	/**
	 * Runs only on the UI thread, from REFRESH_DATA. Row 0, the header, and row 22, the OBD
	 * standard row, are left untouched; each other row gets the manager value for its fixed type
	 * constant.
	 */
	private void setParam() {
		list.get(1).value = mParamMgr.getValue(NormalInstantaneousParamMgr2.TYPE_0101);
		list.get(2).value = mParamMgr.getValue(NormalInstantaneousParamMgr2.TYPE_0131);
		list.get(3).value = mParamMgr.getValue(NormalInstantaneousParamMgr2.TYPE_0144);
		list.get(4).value = mParamMgr.getValue(NormalInstantaneousParamMgr2.TYPE_0103);
		list.get(5).value = mParamMgr.getValue(NormalInstantaneousParamMgr2.TYPE_012F);
		list.get(6).value = mParamMgr.getValue(NormalInstantaneousParamMgr2.TYPE_0142);
		list.get(7).value = mParamMgr.getValue(NormalInstantaneousParamMgr2.TYPE_010D);
		list.get(8).value = mParamMgr.getValue(NormalInstantaneousParamMgr2.TYPE_010C);
		list.get(9).value = mParamMgr.getValue(NormalInstantaneousParamMgr2.TYPE_011F);
		list.get(10).value = mParamMgr.getValue(NormalInstantaneousParamMgr2.TYPE_0105);
		list.get(11).value = mParamMgr.getValue(NormalInstantaneousParamMgr2.TYPE_0146);
		list.get(12).value = mParamMgr.getValue(NormalInstantaneousParamMgr2.TYPE_0133);
		list.get(13).value = mParamMgr.getValue(NormalInstantaneousParamMgr2.TYPE_010B);
		list.get(14).value = mParamMgr.getValue(NormalInstantaneousParamMgr2.TYPE_010F);
		list.get(15).value = mParamMgr.getValue(NormalInstantaneousParamMgr2.TYPE_0123);
		list.get(16).value = mParamMgr.getValue(NormalInstantaneousParamMgr2.TYPE_0110);
		list.get(17).value = mParamMgr.getValue(NormalInstantaneousParamMgr2.TYPE_0111);
		list.get(18).value = mParamMgr.getValue(NormalInstantaneousParamMgr2.TYPE_0149);
		list.get(19).value = mParamMgr.getValue(NormalInstantaneousParamMgr2.TYPE_0104);
		list.get(20).value = mParamMgr.getValue(NormalInstantaneousParamMgr2.TYPE_0107);
		list.get(21).value = mParamMgr.getValue(NormalInstantaneousParamMgr2.TYPE_010E);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Created while the activity is constructed on the main thread, so it handles messages there;
	 * the Timer and the worker thread post to it instead of touching views.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_TYPE_START_MONITOR:
				monitor();
				break;
			case MSG_TYPE_END_MONITOR:
				// Only sets the flag; the timer has already been cancelled by threadFun before
				// this is posted.
				mParamMgr.setStopFlag(true);
				break;
			case MSG_TYPE_REFRESH_DATA:
				setParam();
				break;
			}
		}
	};

	/**
	 * Each call made while connected starts a new worker thread. When not connected, the result of
	 * the settings screen returns through onActivityResult with REQUEST_CODE_BLUETOOTH.
	 */
	private void monitor() {
		BTClientMgr mgr = BTClientMgr.getInstance();
		if (mgr.connected() == false) {
			// 蓝牙未连接
			Toast.makeText(this, "未设置蓝牙连接", 3000).show();

			// 打开蓝牙设置界面
			Intent intent = new Intent(this, OBDBluetoothSettingActivity.class);
			startActivityForResult(intent, REQUEST_CODE_BLUETOOTH);
		} else {
			// 开始监控
			new Thread(mOBDTestThread).start();
		} // end if (mgr.connected() == false)
	}

	/**
	 * Runs on the worker thread started by monitor.
	 */
	private void threadFun() {
		Log.d("Reading status ...");

		BTClient client = BTClientMgr.getInstance().getClient();
		// With no client, no timer is started and END_MONITOR is not posted.
		if (client != null) {

			// 处理正常状态，包括实时数据和故障码
			Timer timer = new Timer();
			// timer.cancel() below ends the periodic refresh.
			timer.schedule(new MyTimerTask(), 1000, 100);
			// Runs on this thread; meanwhile the timer posts a refresh 1000 ms after scheduling
			// and then every 100 ms. For example, a 5 s run gives refreshes at 1.0 s, 1.1 s and so
			// on up to 5.0 s, about 41 in all.
			mParamMgr.process(client);
			timer.cancel();
			// After cancel no new refresh is posted, but messages already queued on mHandler are
			// still handled before END_MONITOR.
			mHandler.sendEmptyMessage(MSG_TYPE_END_MONITOR);
			Log.d("Reading status ... Done.");
		} // end if (client != null)
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Sets the same stop flag that END_MONITOR sets.
		mParamMgr.setStopFlag(true);
		BrightnessMgr.restoreBrightness(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// resultCode is not checked; the branch depends only on whether the manager reports a
		// connection now.
		if (requestCode == REQUEST_CODE_BLUETOOTH) {
			if (BTClientMgr.getInstance().connected()) {
				// 蓝牙连接成功
				Toast.makeText(this, "开始与行车电脑通信", 3000).show();

				// 开始检测
				mHandler.sendEmptyMessage(MSG_TYPE_START_MONITOR);
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("蓝牙未连接");
				builder.setMessage("蓝牙未连接，是否重试？");
				builder.setPositiveButton("是",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Retry goes back through monitor, which opens the settings screen
								// again if there is still no connection.
								mHandler.sendEmptyMessage(MSG_TYPE_START_MONITOR);
							}
						});
				builder.setNegativeButton("否",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// nothing
							}
						});
				builder.show();
			} // end if (BTClientMgr.getInstance().connected())
		} // end if (requestCode == REQUEST_CODE_BLUETOOTH)
	}

	// 蓝牙检测线程
	private Runnable mOBDTestThread = new Runnable() {
		public void run() {
			threadFun();
		}
	}; // end new Runnable

	/**
	 * Builds one row per name. Row 0 gets fixed header texts for its value and range columns.
	 * Every other row keeps an empty value until setParam fills it, so it first shows "--".
	 */
	private void loadData() {

		for (int i = 0; i < proNameList.length; i++) {
			Obj_data obj_data = new Obj_data();
			if (i == 0) {
				obj_data.name = proNameList[i];
				obj_data.value = "当前值";
				obj_data.range = "范围";
				list.add(obj_data);
			} else {
				obj_data.name = proNameList[i];
				obj_data.range = proRangeList[i];
				list.add(obj_data);
			}
		}
		adapter = new OBDCarMonitorAdapter(this, list);
		listVeiw.setAdapter(adapter);// 适配器
	}

	/**
	 * List adapter over the activity's row list; it renders by position only.
	 */
	class OBDCarMonitorAdapter extends BaseAdapter {
		private LayoutInflater listContainer;
		private List<Obj_data> listItems;

		public OBDCarMonitorAdapter(Context context, List<Obj_data> listItems) {
			listContainer = LayoutInflater.from(context);
			this.listItems = listItems;
		}

		@Override
		public int getCount() {
			return listItems.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ListItemView listItemView;
			// Inflates a row layout once and caches its child views in the tag, so recycled rows
			// skip findViewById.
			if (convertView == null) {
				listItemView = new ListItemView();
				convertView = listContainer.inflate(
						R.layout.obd_car_monitor_list_item, null);
				listItemView.nametxt = (TextView) convertView
						.findViewById(R.id.nametxt);
				listItemView.valuetxt = (TextView) convertView
						.findViewById(R.id.valuetxt);
				listItemView.rangetxt = (TextView) convertView
						.findViewById(R.id.rangetxt);
				listItemView.middleView = convertView
						.findViewById(R.id.middleView);
				listItemView.topView = convertView.findViewById(R.id.topView);
				convertView.setTag(listItemView);
			} else {
				listItemView = (ListItemView) convertView.getTag();
			}

			// Only the header row's top view is made transparent.
			if (position == 0)
				listItemView.topView.setBackgroundColor(Color.TRANSPARENT);

			// Row 1 and the last row get a white middle view and the others grey; with 23 rows
			// that is positions 1 and 22.
			if (position == 1 || position == (listItems.size() - 1)) {
				listItemView.middleView.setBackgroundColor(Color.WHITE);
			} else {
				listItemView.middleView
						.setBackgroundColor(0xFFB7B7B7);
			}

			listItemView.nametxt.setText(listItems.get(position).name);
			// An empty value is shown as "--", so a row with no reading yet still shows a
			// placeholder.
			if (listItems.get(position).value.equals("")) {
				listItemView.valuetxt.setText("--");
			} else {
				listItemView.valuetxt.setText(listItems.get(position).value);
			}
			listItemView.rangetxt.setText(listItems.get(position).range);
			
			// The last row always shows "EOBD" as its value with a blank range, whatever its model
			// holds.
			if (position == (listItems.size() - 1)) {
				listItemView.valuetxt.setText("EOBD");
				listItemView.rangetxt.setText("");
			}
			
			return convertView;
		}

		/**
		 * Holder for one row's views, stored as the row view's tag.
		 */
		public final class ListItemView { // 自定义控件集合
			public TextView nametxt;
			public TextView valuetxt;
			public TextView rangetxt;
			public View middleView;
			public View topView;
		}

	}

	/**
	 * Row model; all strings start empty, which is the case getView checks for to show "--".
	 */
	class Obj_data {
		String name;
		String value;
		String range;
		boolean flag;

		public Obj_data() {
			name = "";
			value = "";
			range = "";
			flag = false;
		}
	}

	/**
	 * Runs on the Timer's own thread, so it only posts REFRESH_DATA and leaves the view work to
	 * mHandler.
	 */
	class MyTimerTask extends TimerTask {
		public void run() {
			mHandler.sendEmptyMessage(MSG_TYPE_REFRESH_DATA);
		}
	}
}
