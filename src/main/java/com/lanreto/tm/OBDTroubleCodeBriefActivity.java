/*
 * Shows details for one trouble code passed in by the launching intent, loading them from the
 * server while a progress dialog is up. onCreate binds an empty list to a SimpleAdapter and then
 * calls showDialog(0). onPrepareDialog answers by starting a worker thread that runs initData.
 * initData fetches the rows through Pub.GetObjList and hands each one to mHandler, which adds it
 * to mListData on the UI thread, refreshes the list and finally closes the dialog.
 */
package com.lanreto.tm;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.lanreto.tm.comm.Pub;
import com.lanreto.tm.obj.Obj_TroubleCodeInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OBDTroubleCodeBriefActivity extends Activity {
	private ListView mListView;
	private SimpleAdapter mAdapter = null;
	private List<Map<String, String>> mListData = new ArrayList<Map<String, String>>();
	private Button mBtnBack = null;
	/**
	 * P0000 is the value initData treats as nothing to look up: for it no request is made and only
	 * the dialog is closed.
	 */
	private String mTroubleCode = "P0000";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.obd_trouble_code_brief_activity);

		mBtnBack = (Button) findViewById(R.id.btn_back);
		mBtnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		mListData.clear();
		mListView = (ListView) findViewById(R.id.trouble_list);
		// The key and id arrays pair up by position, so trouble_type is shown in the trouble_code
		// view and trouble_brief in the trouble_brief view.
		mAdapter = new SimpleAdapter(this, mListData,
				R.layout.obd_trouble_code_item, new String[] { "trouble_type",
						"trouble_name_cn", "trouble_name_en", "trouble_brief" },
				new int[] { R.id.trouble_code, R.id.trouble_name_cn,
						R.id.trouble_name_en, R.id.trouble_brief });
		mListView.setAdapter(mAdapter);

		Intent intent = getIntent();
		if (intent != null) {
			mTroubleCode = intent.getStringExtra("trouble_code");
		}
		showDialog(0);
	}

	private void initData() {// 获取数据

		if (mTroubleCode.compareTo("P0000") != 0) {
			// For code P0301 this gives Pub/kanche?action=obd&code=P0301; the code is appended as
			// received, without encoding.
			String url = "Pub/kanche?action=obd&code=" + mTroubleCode;
			List<Obj_TroubleCodeInfo> troubleItem = Pub.GetObjList(url,
					Obj_TroubleCodeInfo.class);
			if (troubleItem != null && troubleItem.size() > 0) {
				for (int i = 0; i < troubleItem.size(); i++) {
					Map<String, String> map = new HashMap<String, String>();
					map.put("trouble_type", troubleItem.get(i)
							.getTrouble_type());
					map.put("trouble_name_cn", troubleItem.get(i)
							.getTrouble_name_cn());
					map.put("trouble_name_en", troubleItem.get(i)
							.getTrouble_name_en());
					map.put("trouble_brief", troubleItem.get(i)
							.getTrouble_brief());

					// Message 1 carries one row map; message 2, after the rows, closes the
					// progress dialog.
					mHandler.obtainMessage(1, 0, -1, map).sendToTarget();
				}
			}
		}
		// Sent on every path, also when the lookup returns null or no rows, so the progress dialog
		// is closed in each case.
		mHandler.sendEmptyMessage(2);
	}

	/**
	 * Created on the UI thread, so its messages run there; mListData is changed only on the UI
	 * thread, never by the worker.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				Map<String, String> map = (Map<String, String>) msg.obj;
				mListData.add(map);
				mAdapter.notifyDataSetChanged();
				break;
			case 2:
				// removeDialog also drops the cached dialog, so a later showDialog(0) calls
				// onCreateDialog again.
				removeDialog(0);
				break;
			default:
				break;
			}
		}
	};

	protected Dialog onCreateDialog(int id) {
		ProgressDialog ad = new ProgressDialog(this);
		ad.setMessage("正在检测...");
		return ad;
	}

	/**
	 * Runs on every showDialog(id), so each show of dialog 0 starts one fetch thread, and the
	 * fetch begins only once the dialog exists.
	 */
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 0:
			new Thread(new Runnable() {
				@Override
				public void run() {
					initData();
				}
			}).start();

			break;
		}
	}

}
