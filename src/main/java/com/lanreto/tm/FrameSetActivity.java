/*
 * Settings screen whose onCreate wires each control to one action. The actions are closing,
 * opening the Bluetooth device picker, clearing stored data after a confirmation, starting an
 * update check, opening the about screen, or passing one of three fixed download addresses to
 * whatever app handles ACTION_VIEW. Clearing data needs the user's confirmation in delDialog. It
 * then runs delUserData on a worker thread behind a progress dialog and posts an empty message to
 * handler, which shows a success toast on the UI thread.
 */
package com.lanreto.tm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lanreto.tm.comm.Pub;
import com.lanreto.tm.update.AutoUpdate;
import com.lanreto.tm.util.FileUtil;
import com.lanreto.tm.util.Log;

import java.io.File;

/**
 * 设置
 */
public class FrameSetActivity extends Activity {

	private Button btn_back, btn_bluetoothset;
	private Button  btnClearCache, btnUpgrade,btnAbout;
	private LinearLayout btnRecommendedApp1, btnRecommendedApp2, btnRecommendedApp3;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("设置");
		setContentView(R.layout.frame_set);
		// 返回
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		// 车身检测绑定
		btn_bluetoothset = (Button) findViewById(R.id.btn_bluetoothset);
		btn_bluetoothset.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(FrameSetActivity.this,OBDBluetoothSettingActivity.class);
				// The picker is opened for a result with request code 11.
				startActivityForResult(intent, 11);
			}
		});
		
		

		// 清除缓存
		btnClearCache = (Button) findViewById(R.id.btn_clear_cache);
		btnClearCache.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Nothing is deleted here; deletion starts only from the confirm button of the
				// dialog that delDialog builds.
				delDialog();
			}
		});

		// 版本升级
		btnUpgrade = (Button) findViewById(R.id.btn_upgrade);
		btnUpgrade.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// AutoUpdate is created on a worker thread so its constructor's work stays off the
				// UI thread.
				new Thread() {
					public void run() {
						@SuppressWarnings("unused")
						AutoUpdate mAutoUpdate = new AutoUpdate(
								FrameSetActivity.this, false);
					}
				}.start();
			}
		});
		
		//about
		btnAbout = (Button)findViewById(R.id.btn_about);
		btnAbout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(FrameSetActivity.this, AboutActivity.class);
				FrameSetActivity.this.startActivity(intent);
			}
		});
		
		//应用推荐
		btnRecommendedApp1 = (LinearLayout)findViewById(R.id.recommended_app_1);
		btnRecommendedApp1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Each recommended-app entry hands a fixed address to ACTION_VIEW, so the system
				// picks the app that opens or downloads it.
				String url = "http://img.vendor.example/update/android/app_4s.apk";
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
			}
		});
		btnRecommendedApp2 = (LinearLayout)findViewById(R.id.recommended_app_2);
		btnRecommendedApp2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				String url = "http://img.vendor.example/update/android/check.apk";
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
			}
		});
		btnRecommendedApp3 = (LinearLayout)findViewById(R.id.recommended_app_3);
		btnRecommendedApp3.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				String url = "http://img.vendor.example/update/android/app.apk";
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
			}
		});
	}

	/**
	 * 删除用户数据
	 */
	private void delUserData() {

		// Deletes four directories in turn: the cache dir, the files dir, the databases folder
		// built from the package name, and the directory from Pub.getBaseDir. Each one is skipped
		// when it does not exist. This runs on the worker thread started in delDialog, so it must
		// not touch any views.
		Log.d("Begin clear");
		// delete cache folder
		File cache = this.getCacheDir();
		if (cache.exists())
			FileUtil.deleteDir(cache);

		// delete data files folder
		File datas = this.getFilesDir();
		if (datas.exists())
			FileUtil.deleteDir(datas);

		// files /data/data/packagename/databases
		File data = new File("/data/data/" + getPackageName().toString()
				+ "/databases");
		if (data.exists())
			FileUtil.deleteDir(data);

		// files in the app's base directory
		String filePath = Pub.getBaseDir();
		File sdFile = new File(filePath);
		if (sdFile.exists())
			FileUtil.deleteDir(sdFile);
	}

	/**
	 * 确定清除缓存
	 */
	private void delDialog() {
		// Only the positive button starts a deletion; the negative button just closes the dialog.
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle("清除缓存");
		dialog.setMessage("清除缓存会导致数据的重新下载，确认清除缓存吗？");
		dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface arg0, int arg1) {
				Log.d("清除缓存");
				// The progress dialog is created and shown on the UI thread before the worker
				// starts, so it is visible for the whole deletion.
				final ProgressDialog progressDialog = new ProgressDialog(
						FrameSetActivity.this);
				progressDialog.setMessage("正在删除");
				progressDialog.show();

				new Thread() {
					public void run() {
						delUserData();// 删除用户数据
						progressDialog.dismiss();
						// The message carries no code or data, and handler treats any message it
						// gets as "clearing finished".
						Message msg = handler.obtainMessage();
						msg.sendToTarget();
					}
				}.start();
			}
		});
		dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Created with the activity on the UI thread, so handleMessage runs there. That lets it show
	 * the toast even though the message is sent from the delete thread.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Toast.makeText(FrameSetActivity.this, "清除成功", Toast.LENGTH_SHORT).show();
		}
	};
}
