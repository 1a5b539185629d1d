package com.lanreto.tm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;

import com.lanreto.tm.comm.Pub;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class SettingsAndUpdateTest extends AppTestBase {
	/** several reads of the download's 1024-byte buffer */
	private static final byte[] APK = new byte[5000];
	static {
		// Bytes cycle through 0 to 255, so misplaced chunks change the content. 5000 bytes is four
		// full 1024-byte reads plus 904.
		for (int i = 0; i < APK.length; i++) {
			APK[i] = (byte) i;
		}
	}

	@Before
	public void mounted() {
		// External storage is mounted so that the base folder under it can be used.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** what the server stand-in serves as the version file and the notes */
	private void serve(String version) throws Exception {
		File dir = new File(www, "hd/cheupdate/and");
		dir.mkdirs();
		// The version file holds a version code, a bar and a url, encoded in GB2312 like the
		// notes.
		Files.write(new File(dir, "app_obd_update.txt").toPath(), version.getBytes("GB2312"));
		Files.write(new File(dir, "app_obd_updata_sum.txt").toPath(), "修复了读取故障码的问题".getBytes("GB2312"));
		Files.write(new File(www, "obd.apk").toPath(), APK);
	}

	private FrameSetActivity checkFromSettings() {
		FrameSetActivity settings = start(FrameSetActivity.class);
		click(settings, R.id.btn_upgrade);
		return settings;
	}

	/** the settings' version check with a newer version served: its dialog */
	private AlertDialog newerVersionOffered() throws Exception {
		startServer();
		// In these tests, 2 is offered as newer and 1 is reported as the latest.
		serve("2|http://update.example/obd.apk");
		checkFromSettings();
		return waitForDialog();
	}

	private AlertDialog waitForDialog() throws Exception {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private File apk() {
		// The downloaded package is saved at this path under the base folder.
		return new File(Pub.getBaseDir() + "upgrade/315che_obd.rar");
	}

	/** the downloaded file as the system reads it: this app's package, signed with its key */
	private void signedLikeThisApp() {
		// The installed package and the archive at the download path get the same signature.
		// Without this call, as in the unsigned download test, no install starts.
		Signature[] key = { new Signature("0a0b0c") };
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		pm.getInternalMutablePackageInfo(app.getPackageName()).signatures = key;
		PackageInfo archive = new PackageInfo();
		archive.packageName = app.getPackageName();
		archive.signatures = key;
		pm.setPackageArchiveInfo(apk().getPath(), archive);
	}

	@Test
	public void settingsButtonsOpenTheirScreens() {
		FrameSetActivity settings = start(FrameSetActivity.class);
		click(settings, R.id.btn_bluetoothset);
		assertEquals(OBDBluetoothSettingActivity.class.getName(), nextStarted().getComponent().getClassName());
		int[] apps = { R.id.recommended_app_1, R.id.recommended_app_2, R.id.recommended_app_3 };
		String[] urls = { "app_4s.apk", "check.apk", "app.apk" };
		for (int i = 0; i < 3; i++) {
			click(settings, apps[i]);
			Intent view = nextStarted();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals("http://img.vendor.example/update/android/" + urls[i], view.getDataString());
		}
		click(settings, R.id.btn_about);
		Intent about = nextStarted();
		assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
		AboutActivity aboutScreen = start(AboutActivity.class, about);
		click(aboutScreen, R.id.btn_back);
		assertTrue(aboutScreen.isFinishing());
		click(settings, R.id.btn_back);
		assertTrue(settings.isFinishing());
	}

	@Test
	public void clearCacheAsksThenDeletes() throws Exception {
		FrameSetActivity settings = start(FrameSetActivity.class);
		File[] files = { new File(settings.getCacheDir(), "c"), new File(settings.getFilesDir(), "f"),
				new File(Pub.getBaseDir(), "b") };
		for (File f : files) {
			assertTrue(f.createNewFile());
		}
		click(settings, R.id.btn_clear_cache);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("清除缓存", shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		for (File f : files) {
			// Declining the dialog leaves every file in place.
			assertTrue(f.exists());
		}

		click(settings, R.id.btn_clear_cache);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> "清除成功".equals(toast()));
		for (File f : files) {
			// The folders themselves are gone, not only their files.
			assertFalse(f.getParentFile().exists());
		}
	}

	@Test
	public void noNewerVersionOrServerDownSaysLatest() throws Exception {
		// No server has been started, so the check fails and still says the app is up to date.
		checkFromSettings();
		waitFor(() -> "当前是最新版本！".equals(toast()));

		ShadowToast.reset();
		startServer();
		serve("1|http://update.example/obd.apk");
		checkFromSettings();
		waitFor(() -> "当前是最新版本！".equals(toast()));
		// Version 1 brings no dialog, only the toast.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void newerVersionAcceptedDownloadsAndInstalls() throws Exception {
		AlertDialog dialog = newerVersionOffered();
		assertEquals("检测到有新版本", shadowOf(dialog).getTitle().toString());
		// The message is the served notes followed by the question.
		assertEquals("修复了读取故障码的问题\n\n是否立即更新?", shadowOf(dialog).getMessage().toString());

		signedLikeThisApp();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// peek leaves the intent in place for nextStarted to take.
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent install = nextStarted();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals("file://" + apk(), install.getDataString());
		// The saved file matches the served bytes exactly.
		assertArrayEquals(APK, Files.readAllBytes(apk().toPath()));
		// the bar follows the bytes read, from the first buffer to full
		List<Integer> steps = new ArrayList<Integer>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(OBDChe315TMApplication.TAG)) {
			if (item.msg.startsWith("progress=")) {
				// The 9 skipped characters are the "progress=" prefix.
				steps.add(Integer.valueOf(item.msg.substring(9)));
			}
		}
		assertTrue(steps.toString(), steps.get(0) > 0 && steps.get(0) < 100);
		assertEquals(100, (int) steps.get(steps.size() - 1));
	}

	@Test
	public void downloadNotSignedLikeThisAppIsNotInstalled() throws Exception {
		newerVersionOffered().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> "更新失败！".equals(toast()));
		// The file is downloaded but not installed, and the failure is toasted.
		assertTrue(apk().exists());
		assertNull(nextStarted());
	}

	@Test
	public void newerVersionDeclinedDownloadsNothing() throws Exception {
		AlertDialog dialog = newerVersionOffered();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(dialog.isShowing());
		// The pause gives any background download time to appear before the checks that nothing
		// was saved.
		Thread.sleep(300);
		idle();
		assertFalse(apk().exists());
		assertNull(nextStarted());
	}

	@Test
	public void homeChecksSilently() throws Exception {
		startServer();
		serve("1|http://update.example/obd.apk");
		start(OBDScanMainActivity.class);
		Thread.sleep(500);
		idle();
		// The home screen's check with version 1 shows neither a toast nor a dialog.
		assertNull(ShadowToast.getLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		serve("2|http://update.example/obd.apk");
		start(OBDScanMainActivity.class);
		// With version 2 served, the home screen offers the same dialog as settings.
		assertEquals("检测到有新版本", shadowOf(waitForDialog()).getTitle().toString());
	}
}
