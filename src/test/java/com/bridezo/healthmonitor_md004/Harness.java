/*
 * Shared Robolectric set-up for the app's tests. addUser writes a user straight into the app's
 * user store, and login then drives LoginActivity's list to get the Intent that starts
 * MainActivity. hookMonitor wires a MonitorStandIn to the shadow Bluetooth socket's streams. idle,
 * waitFor and runFor pump the main looper against wall-clock time so that results posted by
 * background threads reach the main thread. Every test that built a MainActivity must end with
 * stopMain, or its threads and the Bluetooth link run on into the next test.
 */
package com.bridezo.healthmonitor_md004;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import standin.MonitorStandIn;

/**
 * What the tests share: users in the app's store, the way from the login list to MainActivity,
 * the monitor stand-in on Robolectric's Bluetooth socket, waiting on the main looper, and
 * stopping the threads MainActivity leaves running.
 */
final class Harness {
	static final String DEVICE_ID = "0123456789abcdef";
	static final String MONITOR_ADDRESS = "00:11:22:33:44:55";

	private Harness() {
	}

	/**
	 * Fills a UserItem with a fixed age of 40 and inserts it through a new UserListDataBaseHelper
	 * on the Robolectric application, so the row is in the store LoginActivity reads. A null
	 * password is stored as given.
	 */
	static DataProtocol.UserItem addUser(String name, String password, String deviceId, String boundaddr) {
		DataProtocol.UserItem user = new DataProtocol.UserItem();
		user.name = name;
		user.password = password;
		user.age = 40;
		user.deviceid = deviceId;
		user.boundaddr = boundaddr;
		new UserListDataBaseHelper(RuntimeEnvironment.getApplication()).insert(user);
		return user;
	}

	/**
	 * Taps the user in LoginActivity's list (no password) and starts the MainActivity it opens.
	 */
	static MainActivity login(String name) {
		// setup() runs the activity through create, start and resume, so the list is filled from
		// the store before it is searched.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		ListView list = (ListView) login.findViewById(R.id.user_list);
		// The index into the store's array is used as the list position, so this relies on the
		// adapter listing users in the same order as getUserListFromDB.
		DataProtocol.UserItem[] users = UserListDataBaseHelper.getUserListFromDB(login);
		for (int i = 0; i < users.length; i++) {
			if (users[i].name.equals(name)) {
				// If no user has the name, nothing is clicked and no Intent is started.
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
			}
		}
		// MainActivity is built from the Intent LoginActivity started, so it gets whatever extras
		// the login passed.
		Intent next = shadowOf(login).getNextStartedActivity();
		return Robolectric.buildActivity(MainActivity.class, next).setup().get();
	}

	/**
	 * Turns Bluetooth on, pairs a device at MONITOR_ADDRESS and puts the monitor stand-in on the
	 * socket that every createRfcommSocketToServiceRecord returns under Robolectric.
	 */
	static BluetoothDevice hookMonitor(MonitorStandIn monitor) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// BLUETOOTH_CONNECT and BLUETOOTH_SCAN are runtime permissions, granted here so the app's
		// Bluetooth calls see them as held.
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice device = adapter.getRemoteDevice(MONITOR_ADDRESS);
		// The device is put in the bonded set so that code looking up paired devices finds it at
		// MONITOR_ADDRESS.
		shadowOf(adapter).setBondedDevices(new HashSet<BluetoothDevice>(Collections.singleton(device)));
		BluetoothSocket socket = device.createRfcommSocketToServiceRecord(
				UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		// mDevice is set by reflection so the socket reports this device as its remote end.
		ReflectionHelpers.setField(socket, "mDevice", device);
		// A Java pipe's reader sees written bytes only on flush (or after up to 1 s), while a real
		// socket sends each write at once; so what the app writes goes through a pipe that flushes.
		PipedInputStream fromApp = new PipedInputStream();
		shadowOf(socket).setOutputStream(new PipedOutputStream(fromApp) {
			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				super.write(b, off, len);
				flush();
			}
		});
		// The monitor reads the app's writes from fromApp and answers through the shadow's input
		// feeder, which the app reads as the socket's input stream.
		monitor.start(fromApp, shadowOf(socket).getInputStreamFeeder());
		return device;
	}

	/** Whether the whole view is on screen, none of it cut off by a parent or the window. */
	static boolean shownWhole(View view) {
		Rect shown = new Rect();
		// getGlobalVisibleRect is false when none of the view is visible. A partly clipped view
		// gives a smaller rect: a 100-high view with 30 cut off shows 70 and fails.
		return view.getGlobalVisibleRect(shown) && shown.width() == view.getWidth() && shown.height() == view.getHeight();
	}

	static void idle() {
		// Runs the main looper's tasks that are due now, so posts from the app's threads take
		// effect.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the main looper until the condition holds, failing after timeoutMs.
	 */
	static void waitFor(String what, BooleanSupplier condition, long timeoutMs) {
		// Wall-clock time is used because the app's own threads run in real time. Because the
		// check comes before the deadline test, a timeoutMs of 0 still tries the condition once
		// before failing.
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			sleep(20);
		}
	}

	/**
	 * Runs the main looper for about ms milliseconds of real time.
	 */
	static void runFor(long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			idle();
			sleep(20);
		}
		// The final idle runs tasks posted during the last sleep.
		idle();
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Interruption is rethrown unchecked so callers need not declare it; the interrupt
			// flag is not set again.
			throw new RuntimeException(e);
		}
	}

	static BlueToothHelper bluetooth() {
		return BlueToothHelper.getDefaultBlueToothHelper();
	}

	/**
	 * Stops what MainActivity started (it can't be destroyed here: its exit path ends the JVM),
	 * and drops the Bluetooth link, so nothing runs on into the next test.
	 */
	static void stopMain(MainActivity main) {
		// Threads are read by field name, and a field that is still null is skipped.
		for (String thread : new String[] { "mHeartBeatRequesterThread", "mConnectThread", "mNetStatusRequesterThread" }) {
			Object running = ReflectionHelpers.getField(main, thread);
			if (running != null) {
				ReflectionHelpers.callInstanceMethod(running, "cancel");
			}
		}
		((TabRealTime) ReflectionHelpers.getField(main, "mTabRealTime")).cancel();
		bluetooth().disconnect();
		// Runs what the cancels and the disconnect posted to the main looper, before the next test
		// starts.
		idle();
	}
}
