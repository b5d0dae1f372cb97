package com.bridezo.healthmonitor_md004;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

import standin.MonitorStandIn;

@RunWith(RobolectricTestRunner.class)
public class SettingsBluetoothTest {
	private MainActivity mMain;

	@After
	public void tearDown() {
		if (mMain != null) {
			Harness.stopMain(mMain);
		}
	}

	@Test
	public void showsTheLinkStateReconnectsAndRebinds() throws Exception {
		Harness.addUser("Ann", null, Harness.DEVICE_ID, Harness.MONITOR_ADDRESS);
		BluetoothDevice device = Harness.hookMonitor(new MonitorStandIn(Harness.DEVICE_ID));
		// The test relies on the socket shadow for this UUID being the one the app connects
		// through, so blockConnect holds the app's attempt until unblockConnect.
		ShadowBluetoothSocket socket = shadowOf(device.createRfcommSocketToServiceRecord(
				UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")));
		socket.blockConnect();
		mMain = Harness.login("Ann");
		GridView topBar = mMain.mTopBarGrid;
		// Position 3 of the top bar is the settings tab, the same tap SettingsScreen.open makes.
		topBar.performItemClick(topBar.getAdapter().getView(3, null, topBar), 3, 3);

		TextView state = (TextView) mMain.findViewById(R.id.more_set_bt_status);
		Button reconnect = (Button) mMain.findViewById(R.id.more_set_bluetooth_connect_button);
		assertEquals(mMain.getString(R.string.more_set_bluetooth_no_connection), state.getText().toString());
		assertTrue(reconnect.isEnabled());
		// Cleared so the toast checked next must come from this click.
		ShadowToast.reset();
		reconnect.performClick();
		assertEquals(mMain.getString(R.string.start_auto_connect), ShadowToast.getTextOfLatestToast());

		// ACTION_FOUND for the bound device starts the connect, which then waits in the blocked
		// socket.
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		String connecting = mMain.getString(R.string.more_set_bluetooth_connecting);
		Harness.waitFor("connecting", () -> connecting.equals(state.getText().toString()), 5000);
		// The reconnect button is disabled while connecting and stays disabled once connected.
		assertFalse(reconnect.isEnabled());
		socket.unblockConnect();
		String connected = mMain.getString(R.string.more_set_bluetooth_connected);
		Harness.waitFor("connected", () -> connected.equals(state.getText().toString()), 5000);
		assertFalse(reconnect.isEnabled());

		mMain.findViewById(R.id.more_set_bluetooth_rebound_button).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(mMain.getString(R.string.are_you_sure_to_rebound), shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the main-looper work queued by the dialog before the database, the started activity
		// and the views are checked.
		Harness.idle();
		// Rebinding leaves the user's bound address as an empty string.
		assertEquals("", UserListDataBaseHelper.getUserListFromDB(mMain)[0].boundaddr);
		assertEquals(DeviceListActivity.class.getName(),
				shadowOf(mMain).getNextStartedActivity().getComponent().getClassName());
		assertEquals(mMain.getString(R.string.more_set_bluetooth_no_connection), state.getText().toString());
		assertTrue(reconnect.isEnabled());
	}

	@Test
	public void rebindingWhileConnectingReportsTheConnectFailed() throws Exception {
		Harness.addUser("Ann", null, Harness.DEVICE_ID, Harness.MONITOR_ADDRESS);
		BluetoothDevice device = Harness.hookMonitor(new MonitorStandIn(Harness.DEVICE_ID));
		shadowOf(device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")))
				.blockConnect();
		mMain = Harness.login("Ann");
		SettingsScreen.open(mMain, R.id.more_set_bluetooth);
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		// Link state 11 is what the helper reports while the connect is still held.
		Harness.waitFor("connecting", () -> Harness.bluetooth().getState() == 11, 5000);

		mMain.findViewById(R.id.more_set_bluetooth_rebound_button).performClick();
		// Confirmed while the connect is still blocked; the pending attempt is expected to end
		// with the connect_fail toast.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		String failed = mMain.getString(R.string.connect_fail);
		Harness.waitFor("the failed connect", () -> failed.equals(ShadowToast.getTextOfLatestToast()), 5000);
	}
}
