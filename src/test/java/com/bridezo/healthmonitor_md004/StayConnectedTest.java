/*
 * Checks that the app keeps and loses its monitor link as expected. Discovery of the bound monitor
 * connects and heartbeats start. A silent monitor, or one that stops, ends with the lost toast and
 * state 10. Five failed connects lead to the bound_fail dialog, after which further discoveries do
 * nothing. found broadcasts ACTION_FOUND and idles the main looper, so the receivers have run
 * before the next step.
 */
package com.bridezo.healthmonitor_md004;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

import standin.MonitorStandIn;

@RunWith(RobolectricTestRunner.class)
public class StayConnectedTest {
	private MainActivity mMain;

	@After
	public void tearDown() {
		if (mMain != null) {
			Harness.stopMain(mMain);
		}
	}

	@Test
	public void discoveryReconnectsTheBoundMonitorAndTheHeartbeatDropsItWhenItHangs() throws Exception {
		Harness.addUser("Ann", null, Harness.DEVICE_ID, Harness.MONITOR_ADDRESS);
		MonitorStandIn monitor = new MonitorStandIn(Harness.DEVICE_ID);
		BluetoothDevice device = Harness.hookMonitor(monitor);
		mMain = Harness.login("Ann");
		// Logging in a bound user already shows the auto-connect toast, before any discovery.
		assertEquals(mMain.getString(R.string.start_auto_connect), ShadowToast.getTextOfLatestToast());

		found(device);
		Harness.waitFor("the link", () -> Harness.bluetooth().getState() == 12, 5000);
		Harness.waitFor("a heartbeat", () -> monitor.served(0x84210000) > 0, 10000);

		// A silent monitor stops answering heartbeats; up to 25 s is allowed for the app to give
		// up on the link.
		monitor.setSilent(true);
		String lost = mMain.getString(R.string.bluebooth_connected_lost);
		Harness.waitFor("the lost link", () -> lost.equals(ShadowToast.getTextOfLatestToast()), 25000);
		assertEquals(10, Harness.bluetooth().getState());
	}

	@Test
	public void aMonitorThatDropsTheLinkIsReportedLostAtOnce() throws Exception {
		MonitorStandIn monitor = new MonitorStandIn(Harness.DEVICE_ID);
		mMain = SettingsScreen.loginConnected(monitor);

		// the monitor goes away: its end of the link is gone, well before three missed heartbeats
		monitor.stop();
		String lost = mMain.getString(R.string.bluebooth_connected_lost);
		Harness.waitFor("the lost link", () -> lost.equals(ShadowToast.getTextOfLatestToast()), 6000);
		assertEquals(10, Harness.bluetooth().getState());
	}

	@Test
	public void givesUpAfterFiveFailedTriesWithTheErrorDialog() throws Exception {
		Harness.addUser("Ann", null, Harness.DEVICE_ID, Harness.MONITOR_ADDRESS);
		BluetoothDevice device = Harness.hookMonitor(new MonitorStandIn(Harness.DEVICE_ID));
		// a closed socket fails every connect
		device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")).close();
		mMain = Harness.login("Ann");

		String failed = mMain.getString(R.string.connect_fail);
		// Each of the first five discoveries fails against the closed socket and shows
		// connect_fail.
		for (int i = 1; i <= 5; i++) {
			found(device);
			Harness.waitFor("failed try " + i, () -> failed.equals(ShadowToast.getTextOfLatestToast()), 5000);
		}
		// Counted before the sixth discovery, so the last check can show that no further toast
		// appears.
		int toasts = ShadowToast.shownToastCount();
		found(device);
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(mMain.getString(R.string.bound_fail), shadowOf(error).getMessage().toString());

		found(device);
		Harness.runFor(500);
		assertEquals(toasts, ShadowToast.shownToastCount());
		// The same dialog instance, so the discovery after giving up opened no new one.
		assertSame(error, ShadowAlertDialog.getLatestAlertDialog());
	}

	private static void found(BluetoothDevice device) {
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		Harness.idle();
	}
}
