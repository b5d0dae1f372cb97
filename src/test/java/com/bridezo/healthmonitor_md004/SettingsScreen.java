/*
 * Shared steps that other tests use to reach a settings sub-tab, either plainly or with the
 * monitor already connected; loginConnected comes first when the link must be up.
 */
package com.bridezo.healthmonitor_md004;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import standin.MonitorStandIn;

/**
 * The way to a settings sub-tab with the monitor connected: a user bound to the monitor logs in,
 * discovery finds the monitor (ACTION_FOUND), the top bar's settings tab is tapped and then the
 * sub-tab's button is touched.
 */
final class SettingsScreen {
	private SettingsScreen() {
	}

	/**
	 * Adds user Ann bound to the monitor address, logs in, then announces the device so the app
	 * connects; it returns once link state 12 is seen, waiting up to 10 s.
	 */
	static MainActivity loginConnected(MonitorStandIn monitor) throws Exception {
		Harness.addUser("Ann", null, Harness.DEVICE_ID, Harness.MONITOR_ADDRESS);
		BluetoothDevice device = Harness.hookMonitor(monitor);
		MainActivity main = Harness.login("Ann");
		main.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		Harness.waitFor("the monitor link", () -> Harness.bluetooth().getState() == 12, 10000);
		return main;
	}

	/**
	 * Taps the top bar's settings tab (position 3), then touches the sub-tab button.
	 */
	static void open(MainActivity main, int subTabButton) {
		GridView bar = main.mTopBarGrid;
		bar.performItemClick(bar.getAdapter().getView(3, null, bar), 3, 3);
		View button = main.findViewById(subTabButton);
		// A down and an up event at the same time at (1, 1) in the button's coordinates make a
		// touch rather than a performClick, so the button's touch handling runs.
		long now = SystemClock.uptimeMillis();
		button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
		// Lets the work posted by the tab switch run before the caller looks at the sub-tab.
		Harness.idle();
	}
}
