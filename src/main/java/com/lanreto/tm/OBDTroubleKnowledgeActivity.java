/*
 * Lets the user type a trouble code, look it up on the server and see the matching entries in a
 * list. The query button refuses empty input with a toast and otherwise shows progress dialog 0.
 * onPrepareDialog then starts a worker thread that calls getData and posts the result to handler
 * as message 0. On the UI thread the handler closes the dialog and then either lists the rows
 * through showData or shows a not-found toast. A query with results replaces the previous adapter,
 * while one without results leaves the old rows on screen.
 */
package com.lanreto.tm;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanreto.tm.comm.Pub;
import com.lanreto.tm.obj.Obj_TroubleCodeInfo;
import com.lanreto.tm.util.Log;

import java.util.List;

public class OBDTroubleKnowledgeActivity extends Activity{
	private Button btn_back = null;
	private EditText editTxtContent = null;
	private Button query_btn = null;
	private ListView lstview = null;
	
	/**
	 * Rebuilt by showData for each non-empty result, and null until the first one arrives.
	 */
	private OBDTroubleKnowledgeAdapter adapter;
	
	 @Override  
	    public void onCreate(Bundle savedInstanceState) {  
	        super.onCreate(savedInstanceState);  
	        setContentView(R.layout.obd_trouble_knowledge_activity);  
	        initView();
	 }  
	 
	 private void initView(){
		 btn_back  = (Button)findViewById(R.id.btn_back);
		 btn_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				OBDTroubleKnowledgeActivity.this.finish();
			}
		});
		 
		 editTxtContent = (EditText)findViewById(R.id.editTxtContent);
		 
		 query_btn = (Button)findViewById(R.id.query_btn);
		 query_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only the exact empty string is refused; input made only of spaces passes and is
				// sent encoded.
				if(editTxtContent.getText().toString().equals("")){
					Toast.makeText(OBDTroubleKnowledgeActivity.this, "请输入故障码", Toast.LENGTH_LONG).show();
				}else{
					showDialog(0);
				}
			}
		});
		 
		 lstview = (ListView)findViewById(R.id.lstview);
	 }
	 
		/**
		 * Called once per id until removeDialog(0) discards the instance; handler does that after
		 * every query, so each query gets a new ProgressDialog.
		 */
		protected Dialog onCreateDialog(int id) {
			ProgressDialog ad = new ProgressDialog(this);
			ad.setMessage("正在获取信息...");
			return ad;
		}

		protected void onPrepareDialog(int id, Dialog dialog) {
			super.onPrepareDialog(id, dialog);
			switch (id) {
			case 0:
				// onPrepareDialog runs on every showDialog(0), so each accepted query click starts
				// exactly one worker thread, which hands its result to handler instead of touching
				// views itself.
				new Thread() {
					public void run() {
						List<Obj_TroubleCodeInfo> result = getData();
						Message msg = handler.obtainMessage();
						msg.what = 0;
						msg.obj = result;
						msg.sendToTarget();
					};
				}.start();
				break;
			}

		}

		/**
		 * Created on the UI thread, so handleMessage runs there and may update views; in case 0
		 * the list is null or empty when nothing was found.
		 */
		Handler handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 0:
					removeDialog(0);
					List<Obj_TroubleCodeInfo> proList = (List<Obj_TroubleCodeInfo>) msg.obj;
					if (proList != null && proList.size() > 0) {
						showData(proList);
					}else{
						Toast.makeText(OBDTroubleKnowledgeActivity.this, "未获取到该故障码的相关信息！",Toast.LENGTH_LONG).show();
					}
				default:
					break;
				}
			}
		};
		
		/**
		 * Called from the worker thread and reads the EditText there. The code is URL-encoded
		 * before it is appended.
		 */
		private List<Obj_TroubleCodeInfo> getData() {
			// For input P0301 the url is Pub/kanche?action=obd&code=P0301, and input with a space,
			// such as P 0301, becomes code=P%200301.
			String url = "Pub/kanche?"
					+ "action=obd"
					+ "&code=" + Uri.encode(editTxtContent.getText().toString());
			List<Obj_TroubleCodeInfo> proList = Pub.GetObjList(url,
					Obj_TroubleCodeInfo.class);
			return proList;
		}
		
		private void showData(List<Obj_TroubleCodeInfo> data) {
			Log.d("----------data-----------=" + data);
			// The new adapter keeps the list object it is given, so the rows shown are exactly
			// those the worker returned.
			adapter = new OBDTroubleKnowledgeAdapter(this, data);
			lstview.setAdapter(adapter);
			Log.d("----------data-----------------------------------");
		}

		/**
		 * Backs each row with one Obj_TroubleCodeInfo from the fetched list; getCount reads the
		 * size of that list, which showData passes in only when it is non-null and non-empty.
		 */
		class OBDTroubleKnowledgeAdapter extends BaseAdapter {
			private LayoutInflater listContainer;

			private List<Obj_TroubleCodeInfo> listItems = null;

			public OBDTroubleKnowledgeAdapter(Context context,
					List<Obj_TroubleCodeInfo> listItems) {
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

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

				ListItemView listItemView = null;
				// A recycled row arrives with its ListItemView in the tag, so the six findViewById
				// lookups run once per inflated row, not on every bind.
				if (convertView == null) {
					listItemView = new ListItemView();
					// 获取list_item布局文件的视图
					convertView = listContainer.inflate(
							R.layout.obd_trouble_knowledge_listview_item, null);
					listItemView.titletxt = (TextView) convertView.findViewById(R.id.titletxt);
					listItemView.codetxt = (TextView)convertView.findViewById(R.id.codetxt);
					listItemView.nameCNtxt = (TextView)convertView.findViewById(R.id.nameCNtxt);
					listItemView.nameENtxt = (TextView) convertView.findViewById(R.id.nameENtxt);
					listItemView.rangetxt = (TextView) convertView.findViewById(R.id.rangetxt);
					listItemView.contenttxt = (TextView) convertView.findViewById(R.id.contenttxt);
					convertView.setTag(listItemView);
				} else {
					listItemView = (ListItemView) convertView.getTag();
				}
				 // Every field is set on each call, recycled rows included, so no text from an
				 // earlier position stays visible.
				 listItemView.titletxt.setText(listItems.get(position).getTrouble_type());
				 listItemView.codetxt.setText(listItems.get(position).getTrouble_code());
				 listItemView.nameCNtxt.setText(listItems.get(position).getTrouble_name_cn());
				 listItemView.nameENtxt.setText(listItems.get(position).getTrouble_name_en());
				 listItemView.rangetxt.setText(listItems.get(position).getTrouble_scope());
				 listItemView.contenttxt.setText(listItems.get(position).getTrouble_brief());
				 
				return convertView;
			}

			/**
			 * Holds the six text views of one row, so getView can reach them from the row's tag.
			 */
			public final class ListItemView { // 为列表中显示的每一项添加适配				
				 public TextView titletxt;
				 public TextView codetxt;
				 public TextView nameCNtxt;
                 public TextView nameENtxt; 
                 public TextView rangetxt;
                 public TextView contenttxt;
			}
		}
}
