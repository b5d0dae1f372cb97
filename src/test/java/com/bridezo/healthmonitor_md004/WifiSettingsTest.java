/*
 * Robolectric tests for the monitor's Wi-Fi sub-tab in MainActivity and for the SSID store behind
 * it. A MonitorStandIn is seeded with the monitor's current settings, and
 * SettingsScreen.loginConnected and open bring up the sub-tab. The form is then edited directly or
 * through picker activities, each built from the intent the tab started. What reaches the monitor
 * is checked through getWifiSettings and the served count of a command code. The status line
 * changes off the main thread, so waitForStatus polls for it instead of asserting once.
 */
package com.bridezo.healthmonitor_md004;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.text.InputType;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import standin.MonitorStandIn;

@RunWith(RobolectricTestRunner.class)
public class WifiSettingsTest {
	/**
	 * Command codes counted with monitor.served: no SET_WIFI may arrive while the form refuses
	 * input, and any GET_WIFI_STATUS shows that status polling runs.
	 */
	private static final int SET_WIFI = 0x95270015;
	private static final int GET_WIFI_STATUS = 0x95270011;
	private MainActivity mMain;

	@After
	public void tearDown() {
		if (mMain != null) {
			Harness.stopMain(mMain);
		}
	}

	@Test
	public void setsTheMonitorsWifiFromAScannedNetworkAndTurnsItOnAndOff() throws Exception {
		MonitorStandIn monitor = new MonitorStandIn(Harness.DEVICE_ID);
		// Fields come in the order ssid, pskMode, psk, ipMode, ip, flag, as compared below; the
		// form shows pskMode 2 as WPA/WPA2 and ipMode 0 as DHCP, and flag 17 goes with the
		// disconnected status.
		monitor.setWifiSettings(new MonitorStandIn.WifiSettings("HomeNet", 2, "home-pass", 0, "", 17));
		mMain = SettingsScreen.loginConnected(monitor);
		SettingsScreen.open(mMain, R.id.more_set_wifi);

		assertEquals("HomeNet", text(R.id.more_set_wifi_name));
		assertEquals("WPA/WPA2", text(R.id.more_set_wifi_security_mode));
		assertEquals("home-pass", text(R.id.more_set_wifi_password));
		assertEquals("DHCP", text(R.id.more_set_wifi_ip_mode));
		waitForStatus(R.string.more_set_wifi_disconnect);

		// The scan is set before the search button is tapped; Office's WPA2-PSK capability gives
		// WPA/WPA2, while Cafe has only [ESS].
		shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE))
				.setScanResults(Arrays.asList(scanned("Office", "[WPA2-PSK-CCMP][ESS]"), scanned("Cafe", "[ESS]")));
		pickNetwork(0, "Office");
		assertEquals("Office", text(R.id.more_set_wifi_name));
		assertEquals("WPA/WPA2", text(R.id.more_set_wifi_security_mode));
		// Office is not in the store yet, so its password starts empty.
		assertEquals("", text(R.id.more_set_wifi_password));

		mMain.findViewById(R.id.more_set_wifi_ip_mode).performClick();
		// Row 1 of the IP mode list is Static, which shows the address field.
		pick(WifiIpModeList.class, R.id.wifi_ip_mode_list, 1);
		assertEquals("Static", text(R.id.more_set_wifi_ip_mode));
		assertEquals(View.VISIBLE, mMain.findViewById(R.id.more_set_wifi_ip_addr_layout).getVisibility());

		edit(R.id.more_set_wifi_password, "office-pass");
		TextView password = (TextView) mMain.findViewById(R.id.more_set_wifi_password);
		// The checkbox switches the field between the visible-password and password input types.
		mMain.findViewById(R.id.more_set_wifi_show_psk_checkbox).performClick();
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType());
		mMain.findViewById(R.id.more_set_wifi_show_psk_checkbox).performClick();
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());
		edit(R.id.more_set_wifi_ip_addr, "192.168.1.20");
		mMain.findViewById(R.id.more_set_wifi_on_button).performClick();
		assertEquals(mMain.getString(R.string.more_set_successful), ShadowToast.getTextOfLatestToast());
		MonitorStandIn.WifiSettings sent = monitor.getWifiSettings();
		// Turning Wi-Fi on sends flag 16 where the seeded settings held 17, and ipMode 1 for
		// Static.
		assertEquals(Arrays.asList("Office", 2, "office-pass", 1, "192.168.1.20", 16),
				Arrays.asList(sent.ssid, sent.pskMode, sent.psk, sent.ipMode, sent.ip, sent.flag));
		waitForStatus(R.string.more_set_wifi_connected);

		// Another network resets the form; picking the saved one again fills it from the store.
		pickNetwork(1, "Cafe");
		assertEquals("", text(R.id.more_set_wifi_password));
		assertEquals("DHCP", text(R.id.more_set_wifi_ip_mode));
		pickNetwork(0, "Office");
		assertEquals("office-pass", text(R.id.more_set_wifi_password));
		assertEquals("Static", text(R.id.more_set_wifi_ip_mode));
		assertEquals("192.168.1.20", text(R.id.more_set_wifi_ip_addr));

		// Off sends flag 17 again, and the status returns to disconnected.
		mMain.findViewById(R.id.more_set_wifi_off_button).performClick();
		assertEquals(17, monitor.getWifiSettings().flag);
		waitForStatus(R.string.more_set_wifi_disconnect);

		// Each tap flips GlobalInfo.mUseWifiShowAndDownload and the globalInfo preference
		// together; the last read defaults to true, so a false there was really stored.
		mMain.findViewById(R.id.use_wifi_show_download).performClick();
		assertTrue(GlobalInfo.mUseWifiShowAndDownload);
		assertTrue(mMain.getSharedPreferences("globalInfo", 0).getBoolean("use_wifi_show_download", false));
		mMain.findViewById(R.id.use_wifi_show_download).performClick();
		assertFalse(mMain.getSharedPreferences("globalInfo", 0).getBoolean("use_wifi_show_download", true));
	}

	@Test
	public void wifiOnNeedsAPasswordOfEightAndAValidIpUnlessNoneAndDhcpArePicked() throws Exception {
		MonitorStandIn monitor = new MonitorStandIn(Harness.DEVICE_ID);
		// Static IP (ipMode 1) with WPA/WPA2 and no password or address, so both checks apply.
		monitor.setWifiSettings(new MonitorStandIn.WifiSettings("HomeNet", 2, "", 1, "", 17));
		mMain = SettingsScreen.loginConnected(monitor);
		SettingsScreen.open(mMain, R.id.more_set_wifi);
		waitForStatus(R.string.more_set_wifi_disconnect);
		View on = mMain.findViewById(R.id.more_set_wifi_on_button);

		// Each row holds password, address and expected toast. The password is checked first:
		// empty, then under eight characters. Only then the address: empty, three parts, a
		// trailing dot, a part over 255, a first part of 0 and letters are all refused.
		Object[][] refused = {
				{ "", "", R.string.more_set_wifi_add_psk_null },
				{ "1234567", "", R.string.more_set_wifi_add_psk_short },
				{ "12345678", "", R.string.more_set_wifi_add_ip_null },
				{ "12345678", "192.168.1", R.string.more_set_wifi_add_ip_error },
				{ "12345678", "192.168.1.5.", R.string.more_set_wifi_add_ip_error },
				{ "12345678", "10.0.0.256", R.string.more_set_wifi_add_ip_error },
				{ "12345678", "0.168.1.5", R.string.more_set_wifi_add_ip_error },
				{ "12345678", "a.b.c.d", R.string.more_set_wifi_add_ip_error } };
		for (Object[] form : refused) {
			edit(R.id.more_set_wifi_password, (String) form[0]);
			edit(R.id.more_set_wifi_ip_addr, (String) form[1]);
			on.performClick();
			// The message names the inputs, so a failure shows which row it was.
			assertEquals(form[0] + " / " + form[1], mMain.getString((Integer) form[2]),
					ShadowToast.getTextOfLatestToast());
		}
		// None of the refused taps sent settings to the monitor.
		assertEquals(0, monitor.served(SET_WIFI));

		mMain.findViewById(R.id.more_set_wifi_security_mode).performClick();
		// Row 0 of each picker, sent below as pskMode 0 and ipMode 0, hides the password and
		// address fields, and with both hidden the empty values pass.
		pick(WifiPskModeList.class, R.id.wifi_psk_mode_list, 0);
		mMain.findViewById(R.id.more_set_wifi_ip_mode).performClick();
		pick(WifiIpModeList.class, R.id.wifi_ip_mode_list, 0);
		assertEquals(View.GONE, mMain.findViewById(R.id.more_set_wifi_password_layout).getVisibility());
		assertEquals(View.GONE, mMain.findViewById(R.id.more_set_wifi_ip_addr_layout).getVisibility());
		edit(R.id.more_set_wifi_password, "");
		edit(R.id.more_set_wifi_ip_addr, "");
		on.performClick();
		assertEquals(mMain.getString(R.string.more_set_successful), ShadowToast.getTextOfLatestToast());
		MonitorStandIn.WifiSettings sent = monitor.getWifiSettings();
		// The SSID is still the seeded HomeNet; the password and address are left out of the
		// check.
		assertEquals(Arrays.asList("HomeNet", 0, 0, 16), Arrays.asList(sent.ssid, sent.pskMode, sent.ipMode, sent.flag));
	}

	@Test
	public void statusPollingStartsWhenTheMonitorConnectsAfterTheSubTabOpened() throws Exception {
		MonitorStandIn monitor = new MonitorStandIn(Harness.DEVICE_ID);
		Harness.addUser("Ann", null, Harness.DEVICE_ID, Harness.MONITOR_ADDRESS);
		BluetoothDevice device = Harness.hookMonitor(monitor);
		mMain = Harness.login("Ann");
		SettingsScreen.open(mMain, R.id.more_set_wifi);
		// The sub-tab opens while the monitor is not yet connected, so the status reads as not
		// available.
		assertEquals(mMain.getString(R.string.more_set_wifi_can_not_get), text(R.id.more_set_wifi_status));
		// the status poller finds no link and ends
		Harness.runFor(200);

		// A found broadcast for the hooked device leads to the connection the test waits for
		// below.
		mMain.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		Harness.idle();
		// the link is up before the main thread takes its state broadcasts, as when it is busy
		long end = System.currentTimeMillis() + 10000;
		// Busy-waits for up to 10 seconds, without idling the main looper, until
		// Harness.bluetooth() reports state 12.
		while (Harness.bluetooth().getState() != 12 && System.currentTimeMillis() < end) {
			Harness.sleep(20);
		}
		// Status polls must start within 5 seconds, even though the sub-tab opened before the link
		// existed.
		Harness.waitFor("the status polls", () -> monitor.served(GET_WIFI_STATUS) > 0, 5000);
	}

	@Test
	public void theWifiStoreKeepsOneRowPerSsid() {
		WifiListDataBaseHelper store = new WifiListDataBaseHelper(RuntimeEnvironment.getApplication());
		// A new SSID gives a positive result; the same SSID again gives -1, even with other
		// values.
		assertTrue(store.insert(new DataProtocol.WifiSettings("Office", 2, "first-pass", 0, "", 0)) > 0);
		assertEquals(-1, store.insert(new DataProtocol.WifiSettings("Office", 1, "other-pass", 0, "", 0)));
		assertEquals(1, store.find("Office"));
		// update matches by SSID, returns 1 and replaces every field, as get shows below.
		assertEquals(1, store.update(new DataProtocol.WifiSettings("Office", 1, "second-pass", 1, "10.0.0.9", 0)));

		DataProtocol.WifiSettings row = store.get("Office");
		assertEquals(Arrays.asList("Office", 1, "second-pass", 1, "10.0.0.9"),
				Arrays.asList(row.mSSID, row.mPSKMode, row.mPSK, row.mIPMode, row.mIP));
		assertEquals(0, store.find("Cafe"));
		// An unknown SSID gives 0 from find and, from get, an object with an empty SSID rather
		// than null.
		assertEquals("", store.get("Cafe").mSSID);
	}

	private static ScanResult scanned(String ssid, String capabilities) {
		// The BSSID ends with the SSID's length, so Office (6) and Cafe (4) get different ones:
		// 00:00:00:00:00:06 and 00:00:00:00:00:04.
		return ShadowScanResult.newInstance(ssid, "00:00:00:00:00:0" + ssid.length(), capabilities, -50, 2412);
	}

	/**
	 * Taps the search button and the row of the phone's scan in the WifiListActivity it opens.
	 */
	private void pickNetwork(int row, String ssid) {
		mMain.findViewById(R.id.more_set_wifi_add_button).performClick();
		ListView list = (ListView) pickerList(WifiListActivity.class, R.id.new_wifi_list);
		// Pending work is run before the row is read and again after the tap, so the sub-tab shows
		// the picked network when this returns.
		Harness.idle();
		assertEquals(ssid, list.getAdapter().getItem(row));
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		Harness.idle();
	}

	private void pick(Class<? extends Activity> picker, int listId, int row) {
		ListView list = pickerList(picker, listId);
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		Harness.idle();
	}

	private ListView pickerList(Class<? extends Activity> picker, int listId) {
		// getNextStartedActivity takes the intent off the queue, so each picker is taken once and
		// asserted to be the expected class.
		Intent started = shadowOf(mMain).getNextStartedActivity();
		assertEquals(picker.getName(), started.getComponent().getClassName());
		return (ListView) Robolectric.buildActivity(picker, started).setup().get().findViewById(listId);
	}

	private void waitForStatus(int status) {
		String wanted = mMain.getString(status);
		// Both the status text and an enabled off button must be seen, within 10 seconds.
		Harness.waitFor(wanted, () -> wanted.equals(text(R.id.more_set_wifi_status))
				&& mMain.findViewById(R.id.more_set_wifi_off_button).isEnabled(), 10000);
	}

	private String text(int id) {
		return ((TextView) mMain.findViewById(id)).getText().toString();
	}

	private void edit(int id, String text) {
		((TextView) mMain.findViewById(id)).setText(text);
	}
}
