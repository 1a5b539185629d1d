package com.lanreto.tm;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.lanreto.tm.bluetooth.BTClient;
import com.lanreto.tm.bluetooth.BTClientMgr;
import com.lanreto.tm.comm.CheDatabase;
import com.lanreto.tm.parser.NormalInstantaneousParamMgr;
import com.lanreto.tm.parser.NormalInstantaneousParamMgr2;
import com.lanreto.tm.stubs.Elm327Adapter;
import com.lanreto.tm.stubs.TroubleCodeServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Runs the app under Robolectric; the app's singletons outlive a test, so each test starts with
 * no connection and leaves no polling behind.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected final Application app = RuntimeEnvironment.getApplication();
	protected TroubleCodeServer server;
	protected File www;
	protected Elm327Adapter car;
	private final List<ActivityController<?>> mControllers = new ArrayList<ActivityController<?>>();

	@Before
	public void disconnect() {
		BTClient client = BTClientMgr.getInstance().getClient();
		if (client != null) {
			// Clearing the flag directly means a connection left over from an earlier test is not
			// seen as live.
			client.bConnected = false;
		}
	}

	@After
	public void tearDown() {
		// close removes the controller it is given, so this loop shrinks the list each time and
		// ends.
		while (!mControllers.isEmpty()) {
			close(mControllers.get(0).get());
		}
		// The flags are set first so the loops can end; the empty synchronized blocks then wait
		// for each loop to release its lock.
		NormalInstantaneousParamMgr.getInstance().setStopFlag(true);
		NormalInstantaneousParamMgr2.getInstance().setStopFlag(true);
		// The polling loops hold these locks until they end.
		synchronized (NormalInstantaneousParamMgr.getInstance()) {
		}
		synchronized (NormalInstantaneousParamMgr2.getInstance()) {
		}
		// car and server exist only when the test paired a device or started the server.
		if (car != null) {
			car.stop();
		}
		if (server != null) {
			server.stop();
		}
		// The database is a singleton that outlives the test, so it is closed here.
		CheDatabase.getInstance(app).close();
	}

	protected void startServer() throws Exception {
		www = Files.createTempDirectory("www").toFile();
		server = new TroubleCodeServer(www);
	}

	/** A bonded stand-in adapter, the only paired device. */
	protected BluetoothDevice pairCar() throws Exception {
		BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:1D:A5:68:98:8B");
		shadowOf(device).setName("OBDII");
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// The adapter is enabled, and this device becomes its only bonded device.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
		car = new Elm327Adapter(device);
		return device;
	}

	/** Paired and connected through the app's own manager. */
	protected void connectCar() throws Exception {
		// Screens started after this call find the manager already connected.
		BTClientMgr.getInstance().connect(pairCar());
	}

	protected <T extends Activity> T start(Class<T> cls, Intent intent) {
		// The controller is recorded so that close and tearDown can later drive its pause, stop
		// and destroy. setup brings the activity to resumed and visible.
		ActivityController<T> c = Robolectric.buildActivity(cls, intent);
		mControllers.add(c);
		return c.setup().get();
	}

	protected <T extends Activity> T start(Class<T> cls) {
		return start(cls, new Intent(app, cls));
	}

	/** Leaves the activity as the system does: pause, stop, destroy. */
	protected void close(Activity activity) {
		// An activity that is not tracked, for example one already closed, is ignored. The method
		// returns straight after removing an entry, so the list is never changed while the loop is
		// still walking it.
		for (ActivityController<?> c : mControllers) {
			if (c.get() == activity) {
				mControllers.remove(c);
				c.pause().stop().destroy();
				return;
			}
		}
	}

	protected void idle() {
		// Runs the tasks queued on the main looper, including work that background threads post
		// back to it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds; fails after 10 s. */
	protected void waitFor(Callable<Boolean> condition) throws Exception {
		// 500 rounds with a 20 ms sleep is about 10 s, plus the time taken by idle and by the
		// condition.
		for (int i = 0; i < 500; i++) {
			idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out");
	}

	/** the text of view id in the list's row at position, as its adapter binds it */
	protected static String text(ListView list, int position, int id) {
		// A null convertView builds a new row, so the text is what the adapter binds for that
		// position now.
		TextView view = (TextView) list.getAdapter().getView(position, null, list).findViewById(id);
		return view.getText().toString();
	}

	protected String toast() {
		// String.valueOf turns "no toast" into the string "null", so equals checks against it do
		// not throw.
		return String.valueOf(ShadowToast.getTextOfLatestToast());
	}

	protected Intent nextStarted() {
		// Consumes the next started intent, or returns null when none was started.
		return shadowOf(app).getNextStartedActivity();
	}

	protected void click(Activity activity, int id) {
		// Idling after the click lets work that the click posted run before the test checks
		// anything.
		activity.findViewById(id).performClick();
		idle();
	}
}
