/*
 * Lists the stored trouble codes of one system type, given by the "troubleType" extra, each with a
 * name looked up through Pub.GetObjList and an alarm icon, or a single all-normal row when none
 * match. onCreate binds the list to a SimpleAdapter and calls showDialog(0), and onPrepareDialog
 * then starts a worker thread that runs initData. initData never touches the list itself: it posts
 * each row and then an end message to mHandler, which adds the rows on the UI thread and removes
 * the progress dialog. Tapping a row opens the brief page for its code, except the placeholder
 * row.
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.lanreto.tm.comm.Pub;
import com.lanreto.tm.obj.Obj_TroubleCodeInfo;
import com.lanreto.tm.parser.TroubleCodeMapping;
import com.lanreto.tm.parser.TroubleCodeMgr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OBDFullTestDetailActivity extends Activity {

	private ListView mListView;
	private SimpleAdapter mAdapter = null;
	/**
	 * Row maps backing the adapter, keyed trouble_code, trouble_name and item_status; rows are
	 * added only in mHandler on the UI thread.
	 */
	private List<Map<String, Object>> mListData = new ArrayList<Map<String, Object>>();
	private Button mBtnBack = null;
	/**
	 * Requested system type; stays -1 when the extra is absent, and then initData posts nothing at
	 * all.
	 */
	private int mTroubleType = -1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.obd_full_test_detail_activity);
	
		mBtnBack = (Button) findViewById(R.id.btn_back);
		mBtnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		mListData.clear();

		mListView = (ListView)findViewById(R.id.full_test_list); 
		// Only trouble_name and item_status are bound to views; trouble_code stays in each map so
		// the click handler can read it.
		mAdapter = new SimpleAdapter(this, mListData, 
				R.layout.obd_full_test_detail_item,
				new String[] { "trouble_name", "item_status"},  
				new int[] {	R.id.fault_name, R.id.item_status});
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    @Override
		    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		        String code = (String)mListData.get(position).get("trouble_code");
		        // P0000 marks the all-normal placeholder row, which has no details page, so taps
		        // on it are ignored.
		        if (code.compareTo("P0000") != 0) {
			        Intent intent = new Intent(OBDFullTestDetailActivity.this, OBDTroubleCodeBriefActivity.class);
					intent.putExtra("trouble_code", code);
					startActivity(intent);
		        }
		    }
		});

		Intent intent = getIntent();
		if (intent != null) {
			mTroubleType = intent.getIntExtra("troubleType", -1);
		}
		
		// Shows the progress dialog; onPrepareDialog for id 0 is what starts the worker that fills
		// the list.
		showDialog(0);
	}

	/**
	 * Runs on a worker thread, so it may block on lookups; each matching code costs one
	 * Pub.GetObjList call, and a code whose lookup returns null or an empty list gets no row.
	 */
	private void initData() {
		if (mTroubleType != -1) {
			// found items are added on the UI thread, so they are counted here
			boolean found = false;
			List<String> troubleCodes = TroubleCodeMgr.getInstance().getTroubleList();
			for (int i = 0;i < troubleCodes.size();i++) {
				Map<String, Object> map = new HashMap<String, Object>();
				String code = troubleCodes.get(i);
				// Keeps only codes whose mapped type equals the requested one; with mTroubleType
				// 2, for example, codes mapped to any other type are skipped without a lookup.
				if (TroubleCodeMapping.getInstance().getCodeType(code) == mTroubleType) {
					map.put("trouble_code", code);
					String url = "Pub/kanche?action=obd&code="+code;
					List<Obj_TroubleCodeInfo> troubleItem = Pub.GetObjList(url, Obj_TroubleCodeInfo.class);
					if (troubleItem != null && troubleItem.size()>0) {
						// Only the first returned item's name is used for the row.
						map.put("trouble_name", troubleItem.get(0).getTrouble_name_cn());
						map.put("item_status", R.drawable.obd_ft_alarm);
						found = true;
						mHandler.obtainMessage(MSG_TYPE_REFRESH_LIST, 0, -1, map).sendToTarget();
					}
				}
			}
			
			// mListData is usually still empty here because queued rows may not have been added
			// yet, so "found" is what shows whether any row was sent. The placeholder row goes to
			// the handler like the found rows.
			if (!found && mListData.size() == 0) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("trouble_code", "P0000");
				map.put("trouble_name", "该系统完全正常");
				map.put("item_status", R.drawable.obd_ft_ok);
				mHandler.obtainMessage(MSG_TYPE_REFRESH_LIST, 0, -1, map).sendToTarget();
			}
			// Sent after all row messages; the handler takes them in order, so the dialog is
			// removed only once every row is in the list.
			mHandler.sendEmptyMessage(MSG_TYPE_END_MONITOR);
			
		}
	}
	
	/**
	 * 检测UI更新消息
	 */
	private static final int MSG_TYPE_REFRESH_LIST = 1;
	private static final int MSG_TYPE_END_MONITOR = 2;
	
    /**
     * Created on the UI thread along with the activity, so handleMessage runs there and is the one
     * place rows are added.
     */
    Handler mHandler = new Handler() {
		@Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
			case 	MSG_TYPE_REFRESH_LIST:
				@SuppressWarnings("unchecked")
				Map<String, Object> map = (Map<String, Object>)msg.obj;
				mListData.add(map);
				mAdapter.notifyDataSetChanged();
	            break;
			case MSG_TYPE_END_MONITOR:
				removeDialog(0);
				break;
            }
        }
    };

	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage("正在检测...");
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case 0:
			// The lookups run off the UI thread; a new thread is started each time dialog 0 is
			// prepared.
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
