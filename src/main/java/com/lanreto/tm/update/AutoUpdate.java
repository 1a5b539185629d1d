/*
 * Checks a remote version file and, when it names a higher version code than the installed one,
 * offers to download and install an update. The constructor does its network reads on the caller's
 * thread: the installed versionCode, a "code|url" line and, if newer, the change text. It then
 * posts the dialog through runOnUiThread, so the context must be an Activity. Accepting starts
 * downloadApkThread, which writes the archive under the upgrade directory and updates the progress
 * bar. On success it calls installApk, which launches the installer only when the archive's
 * signatures match this app's.
 */
package com.lanreto.tm.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.lanreto.tm.R;
import com.lanreto.tm.comm.Pub;
import com.lanreto.tm.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

/**
 * 自动更新类，检查更新信息，通过HTTP下载方式更新
 * 
 */
public class AutoUpdate {
	
	/**
	 * The remote version is fetched before the network check. When offline, getFromVerFile returns
	 * "", the split yields one part, and m_ver keeps its initial version code.
	 */
	public AutoUpdate(Context context, boolean silence){
		mContext = context;
		getCurrentVersion(mContext);
		getNewVersion();
		Log.d("currentVersionCode："+currentVersionCode+"  newVersionCode："+m_ver.getVersionCode());
		if(isNetworkAvailable(mContext)){
			if (currentVersionCode < m_ver.getVersionCode()) {
				final String updatas = getFromVerFile(NewVersionURL);
				Log.d("更新内容："+updatas);
				//将此信息显示之后，提示用户是否在线更新，用户确定之后，才可进行在线更新
				((Activity) context).runOnUiThread(new Runnable() {
					public void run() {
						showUpdateDialog(updatas);
					}
				});
			} else {
				// silence only suppresses the "up to date" toast; no network means no message at
				// all.
				if(!silence){
					((Activity) context).runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(mContext,"当前是最新版本！",Toast.LENGTH_SHORT).show();
						}
					});						
				}
			}
		}
	}
	private ProgressBar mProgress;
	private Dialog mDownloadDialog;
	Context mContext;
	int currentVersionCode;
	
		/**
		 * Built once per instance from Pub.getBaseDir(). File.mkdir creates only the last
		 * directory level, so the base directory must already exist.
		 */
		private String m_upgrade_root_path = Pub.getBaseDir() + "upgrade/";
	
	/**
	 * The same name is used both to write the download and to locate it for installation.
	 */
	private final String APK_FILE_NAME = "315che_obd.rar";
	
	Obj_AndroidVersion m_ver=null;
	/*******
	 * 更新内容文件的url
	 */
	private String NewVersionURL="http://update.example/hd/cheupdate/and/app_obd_updata_sum.txt";
	/******
	 * 最新版本文件的url
	 */
	private String NewVersionInfoURl="http://update.example/hd/cheupdate/and/app_obd_update.txt";

	/**
	 * Any exception while querying connectivity is reported as no network.
	 */
	public boolean isNetworkAvailable(Context context) {
	    try {  
            ConnectivityManager cm =     
                (ConnectivityManager) context.getSystemService(     
                    Context.CONNECTIVITY_SERVICE);     
            NetworkInfo info = cm.getActiveNetworkInfo();     
            return  info != null && info.isConnected();     
        } catch (Exception e) {     
            e.printStackTrace();     
        }
        return false;
	}
	
	public void getCurrentVersion(Context context){
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			currentVersionCode = info.versionCode;
		} catch (Exception e) {
			// With the fallback of 1, any remote code above 1 counts as newer.
			currentVersionCode = 1;
		}		
	}

	public void getNewVersion() {
		m_ver = new Obj_AndroidVersion();
		// 版本信息格式：版本号|下载地址
		String verInfo=getFromVerFile(NewVersionInfoURl);
		String[] verTmp=verInfo.split("\\|");
		Log.d("ver:"+verInfo+"len:"+verTmp.length);
		if (verTmp.length == 2) {
			m_ver.setVersionCode(Integer.parseInt(verTmp[0]));
			m_ver.setUrl(verTmp[1]);
			Log.d("ver,url:"+m_ver.getVersionCode() + "," + m_ver.getUrl());
		}
	}

	/**
	 * Reads the whole body into memory and decodes it as GB2312. Any exception returns "", because
	 * verInfo is assigned only after the full read.
	 */
	private String getFromVerFile(String url) {
		String verInfo = "";

		try {
			URL murl = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) murl.openConnection();
			conn.connect();
				InputStream is = conn.getInputStream();
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				while (true) {
					int numread = is.read(buf);
					if (numread <= 0) {
						break;
					}
					bos.write(buf, 0, numread);
				}
				is.close();
				verInfo = bos.toString("gb2312");
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch(Exception e){
			e.printStackTrace();
		}

		return verInfo;
	}

	/**
	 * 弹出对话框
	 * */
	private void showUpdateDialog(final String updatas) {
		// Runs only on the UI thread, reached through the constructor's runOnUiThread call.
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("检测到有新版本");
		builder.setMessage(updatas+"\n\n是否立即更新?");
		// 更新
		builder.setPositiveButton("是", new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// 显示下载对话框
				showProgressDialog();
			}
		});
		// 稍后更新
		builder.setNegativeButton("否", new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		Dialog noticeDialog = builder.create();
		noticeDialog.show();
	}

	/**
	 * 显示软件下载对话框
	 * */
	private void showProgressDialog() {
		// The dialog and mProgress are created before the thread starts, so the thread never finds
		// them null.
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("正在更新");
		// 给下载对话框增加进度条
		final LayoutInflater inflater = LayoutInflater.from(mContext);
		View v = inflater.inflate(R.layout.softupdate_progress, null);
		mProgress = (ProgressBar) v.findViewById(R.id.update_progress);
		builder.setView(v);
		mDownloadDialog = builder.create();
		mDownloadDialog.show();

		downloadApk();
	}

	/**
	 * 下载APK
	 * */
	private void downloadApk() {
		// 启动新线程下载软件
		new downloadApkThread().start();
	}

	/**
	 * 下载文件线程
	 * */
	private class downloadApkThread extends Thread {
		@Override
		public void run() {
			try {
				// 判断SD卡是否存在，并且是否具有读写权限
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					URL murl = new URL(m_ver.getUrl());
					HttpURLConnection conn = (HttpURLConnection) murl.openConnection();
					conn.connect();
					m_ver.setApklength(conn.getContentLength());
					int length = m_ver.getApklength();
					InputStream is = conn.getInputStream();
					File file = new File(m_upgrade_root_path);
					if (!file.exists()) {
						file.mkdir();
					}
					File apkFile = new File(m_upgrade_root_path, APK_FILE_NAME);
					FileOutputStream fos = new FileOutputStream(apkFile);
					int count = 0;
					byte[] buf = new byte[1024];
					while (true) {
						int numread = is.read(buf);
						Log.d("numread="+numread);
						Log.d("count="+count);
						if (numread <= 0) {
							// The dialog closes at end of stream, before the streams are closed
							// and before the signature check.
							mDownloadDialog.dismiss(); // 下载完成取消对话框
							break;
						}
						count += numread;
						// For example, 51200 bytes read of a 204800-byte content length gives 25.
						progress = (int) ((float) (count * 100) / length);
						
						Log.d("progress="+progress);
						// 更新进度
						mProgress.setProgress(progress);
						fos.write(buf, 0, numread);
					}
					conn.disconnect();
					fos.close();
					is.close();
					//下载完成通知安装
					installApk();
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
				showDownloadFailed();
			} catch (IOException e) {
				e.printStackTrace();
				showDownloadFailed();
			}

		}
	};

	/**
	 * 下载或安装包校验失败：关闭下载对话框并提示
	 * */
	private void showDownloadFailed() {
		mDownloadDialog.dismiss();
		((Activity) mContext).runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(mContext, "更新失败！", Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * 安装APK
	 * */
	private void installApk() {
		// A missing file returns silently, and a signature mismatch shows the failure toast.
		// Otherwise the installer is opened with a file URI and the package-archive MIME type.
		File apkfile = new File(m_upgrade_root_path, APK_FILE_NAME);
		if (!apkfile.exists()) {
			return;
		}
		if (!isSignedLikeThisApp(apkfile)) {
			showDownloadFailed();
			return;
		}
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.parse("file://" + apkfile.toString()), "application/vnd.android.package-archive");
		mContext.startActivity(i);
	}

	/**
	 * 安装包须与本程序签名相同，否则不安装
	 * */
	private boolean isSignedLikeThisApp(File apkfile) {
		PackageManager pm = mContext.getPackageManager();
		PackageInfo apk = pm.getPackageArchiveInfo(apkfile.getPath(), PackageManager.GET_SIGNATURES);
		try {
			Signature[] own = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
			return apk != null && apk.signatures != null && Arrays.equals(own, apk.signatures);
		} catch (NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Last computed download percentage, written by the download thread.
	 */
	private int progress;
}
