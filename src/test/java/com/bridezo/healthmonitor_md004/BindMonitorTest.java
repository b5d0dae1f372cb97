/*
 * Robolectric tests of binding a monitor from MainActivity. After login the app asks whether to
 * bind, the user picks the one paired device in DeviceListActivity, and the app connects and
 * compares the monitor's device id with the user's. A matching id stores the monitor address in
 * the user list. A different id shows the check error, drops the link and leaves the stored
 * address empty. bindThePairedMonitor runs the dialog and device-list steps that both tests share.
 */
package com.bridezo.healthmonitor_md004;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.MonitorStandIn;

@RunWith(RobolectricTestRunner.class)
public class BindMonitorTest {
	private MainActivity mMain;

	@After
	public void tearDown() {
		if (mMain != null) {
			Harness.stopMain(mMain);
		}
	}

	@Test
	public void bindsTheChosenMonitorAndStoresItsAddress() throws Exception {
		// The empty last argument is the user's bound address, which the test later expects to be
		// filled in; the device id matches the monitor's.
		Harness.addUser("Ann", null, Harness.DEVICE_ID, "");
		Harness.hookMonitor(new MonitorStandIn(Harness.DEVICE_ID));
		mMain = Harness.login("Ann");
		bindThePairedMonitor();

		// The address is stored some time after the bind, so the test waits up to 5000 ms for it.
		Harness.waitFor("the stored address", () -> Harness.MONITOR_ADDRESS.equals(
				UserListDataBaseHelper.getUserListFromDB(mMain)[0].boundaddr), 5000);
		assertEquals(12, Harness.bluetooth().getState());
		assertEquals(mMain.getString(R.string.connecting_successed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aMonitorWithAnotherDeviceIdGivesTheCheckErrorAndIsNotBound() throws Exception {
		// This user's device id differs from the one the monitor reports.
		Harness.addUser("Bob", null, "fedcba9876543210", "");
		Harness.hookMonitor(new MonitorStandIn(Harness.DEVICE_ID));
		mMain = Harness.login("Bob");
		bindThePairedMonitor();

		String checkError = mMain.getString(R.string.set_server_check_error);
		// The wait allows up to 10000 ms for the toast, then up to 5000 ms for the link state.
		Harness.waitFor("the check error", () -> checkError.equals(ShadowToast.getTextOfLatestToast()), 10000);
		Harness.waitFor("the link dropped", () -> Harness.bluetooth().getState() == 10, 5000);
		assertTrue(GlobalInfo.mIDCheckError);
		assertEquals("", UserListDataBaseHelper.getUserListFromDB(mMain)[0].boundaddr);
	}

	/**
	 * Confirms the bind dialog, picks the one paired device in DeviceListActivity and hands the
	 * choice back to MainActivity.
	 */
	private void bindThePairedMonitor() {
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(mMain.getString(R.string.are_you_sure_to_bound), shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets the positive button's work run, so the DeviceListActivity intent has been started
		// before it is read.
		Harness.idle();
		Intent pick = shadowOf(mMain).getNextStartedActivity();
		assertEquals(DeviceListActivity.class.getName(), pick.getComponent().getClassName());

		// The picker is built from the exact intent MainActivity started, so it receives the same
		// extras.
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, pick).setup().get();
		ListView paired = (ListView) list.findViewById(R.id.paired_devices);
		assertEquals(1, paired.getAdapter().getCount());
		// shownWhole requires the row to be fully visible, not just present.
		assertTrue(Harness.shownWhole(paired.getChildAt(0)));
		// Clicking position 0 selects the only paired device, as a tap would.
		paired.performItemClick(paired.getAdapter().getView(0, null, paired), 0, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		// The list's result intent is passed to MainActivity with receiveResult, because the two
		// activities run separately here.
		shadowOf(mMain).receiveResult(pick, Activity.RESULT_OK, shadowOf(list).getResultIntent());
	}
}
