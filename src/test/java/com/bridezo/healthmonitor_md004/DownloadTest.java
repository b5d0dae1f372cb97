package com.bridezo.healthmonitor_md004;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.CloudStandIn;
import standin.MonitorStandIn;

/**
 * The settings tab's download page fetches the month's missing or longer days from the
 * monitor or, in Wi-Fi mode, from the cloud, and clears the user's files.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	/**
	 * The command code passed to monitor.served to count how many day files the monitor sent.
	 */
	private static final int GET_FILE = 0x9527000E;
	private static CloudStandIn sCloud;
	private MainActivity mMain;

	@BeforeClass
	public static void startCloud() throws Exception {
		sCloud = new CloudStandIn();
		sCloud.start();
		System.setProperty("md004.server", sCloud.getAddress());
	}

	@AfterClass
	public static void stopCloud() {
		sCloud.stop();
	}

	@After
	public void tearDown() {
		if (mMain != null) {
			Harness.stopMain(mMain);
		}
	}

	/** yyyymmdd of a day in the month the download page shows, the current one. */
	private static int day(int dayOfMonth) {
		Calendar now = Calendar.getInstance();
		// Calendar.MONTH is zero-based, hence the +1; for example, day 7 of the fourth month gives
		// year*10000 + 400 + 7.
		return now.get(Calendar.YEAR) * 10000 + (now.get(Calendar.MONTH) + 1) * 100 + dayOfMonth;
	}

	private static byte[][] items(int minutes, int heartRate) {
		byte[][] items = new byte[minutes][];
		for (int i = 0; i < minutes; i++) {
			// Every minute gets the same four bytes, with heartRate second; the byte cast wraps
			// values above 127.
			items[i] = new byte[] { 16, (byte) heartRate, 2, 0 };
		}
		return items;
	}

	/** A night of `minutes` one-minute items as a .dat file holds it. */
	private static byte[] night(int minutes, int heartRate) {
		// Uses the same header arguments that connectedMonitorWithThreeNights records, so a
		// downloaded day matches a night of the same length byte for byte.
		return MonitorStandIn.night(1700000000, "Ann", 10, new int[8], items(minutes, heartRate));
	}

	private static File file(int dateNum) {
		return new File(FileHelper.getPath() + dateNum + ".dat");
	}

	private static void write(int dateNum, byte[] bytes) throws Exception {
		Files.write(file(dateNum).toPath(), bytes);
	}

	private static byte[] read(int dateNum) throws Exception {
		return Files.readAllBytes(file(dateNum).toPath());
	}

	private static String message(AlertDialog dialog) {
		// A null dialog reads as empty text, so waitFor can keep checking before any dialog
		// appears.
		return dialog == null ? "" : String.valueOf(shadowOf(dialog).getMessage());
	}

	private static AlertDialog waitForDialog(String message) {
		Harness.waitFor("a dialog saying " + message,
				() -> message(ShadowAlertDialog.getLatestAlertDialog()).equals(message), 15000);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void ok(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Harness.idle();
	}

	private String total(int days) {
		return mMain.getString(R.string.diag_total) + " " + days + " " + mMain.getString(R.string.diag_data_day_show);
	}

	private String asked(int days, int bytes) {
		// Example: 2 days and 1234 bytes gives the total text, then " 1234.0 B ", then the
		// to-be-downloaded string.
		return total(days) + String.format(" %.1f B ", bytes / 1.0) + mMain.getString(R.string.diag_data_to_be_download);
	}

	private String result(int days, int saved) {
		return total(days) + "\n" + mMain.getString(R.string.diag_data_success) + " " + saved + " "
				+ mMain.getString(R.string.diag_data_day_show);
	}

	/** A monitor holding nights on days 3, 5 and 7, bound and connected; the download page open. */
	private MonitorStandIn connectedMonitorWithThreeNights() throws Exception {
		MonitorStandIn monitor = new MonitorStandIn(Harness.DEVICE_ID);
		for (int dayOfMonth : new int[] { 3, 5, 7 }) {
			// Each day's night is dayOfMonth minutes long, so day 3 holds 3 items and day 7 holds
			// 7.
			monitor.recordNight(day(dayOfMonth), 1700000000, "Ann", 10, new int[8], items(dayOfMonth, 60));
		}
		mMain = SettingsScreen.loginConnected(monitor);
		SettingsScreen.open(mMain, R.id.more_set_download);
		return monitor;
	}

	@Test
	public void bluetoothFetchesTheMissingAndLongerDaysOfTheMonth() throws Exception {
		MonitorStandIn monitor = connectedMonitorWithThreeNights();
		assertEquals(mMain.getString(R.string.more_download_title),
				((TextView) mMain.findViewById(R.id.more_download_title_text)).getText().toString());
		// day 5 is here at full length, day 7 only in part, day 3 not at all
		byte[] ownDay5 = night(5, 99);
		// A day already stored at full length is skipped, so this copy with heart rate 99 must
		// survive the download.
		write(day(5), ownDay5);
		// This 2-minute copy is shorter than the monitor's 7 minutes, so day 7 is fetched again.
		write(day(7), night(2, 60));

		mMain.findViewById(R.id.more_download_button).performClick();
		// Two days are offered, and the size is the sum of the monitor's day 3 and day 7 files.
		ok(waitForDialog(asked(2, night(3, 60).length + night(7, 60).length)));
		ProgressDialog progress = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
		// The progress bar counts days, so its maximum is 2.
		assertEquals(2, progress.getMax());
		assertEquals(mMain.getString(R.string.cancel), progress.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		waitForDialog(result(2, 2));

		assertArrayEquals(night(3, 60), read(day(3)));
		assertArrayEquals(night(7, 60), read(day(7)));
		assertArrayEquals(ownDay5, read(day(5)));
		// Two requests went out, none of them for day 5.
		assertEquals(2, monitor.served(GET_FILE));
	}

	@Test
	public void cancelStopsTheDownloadAfterTheDayInHand() throws Exception {
		MonitorStandIn monitor = connectedMonitorWithThreeNights();
		// Day 5 matches the monitor exactly, so days 3 and 7 remain to fetch.
		write(day(5), night(5, 60));

		mMain.findViewById(R.id.more_download_button).performClick();
		AlertDialog ask = waitForDialog(asked(2, night(3, 60).length + night(7, 60).length));
		// the monitor stops answering, so the first day hangs until its time-out
		monitor.setSilent(true);
		ok(ask);
		ProgressDialog progress = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
		progress.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Harness.idle();
		// The result shows 2 days asked for and 0 saved, because the day in hand never completed.
		waitForDialog(result(2, 0));

		// Only one request went out, so cancel stopped the loop before day 7 and nothing was
		// written.
		assertEquals(1, monitor.served(GET_FILE));
		assertFalse(file(day(3)).exists());
		assertFalse(file(day(7)).exists());
	}

	@Test
	public void wifiModeFetchesTheDaysFromTheCloud() throws Exception {
		WifiMode.turnOn();
		sCloud.addDevice(Harness.DEVICE_ID);
		sCloud.putNight(Harness.DEVICE_ID, day(2), night(30, 61));
		Harness.addUser("Ann", null, Harness.DEVICE_ID, Harness.MONITOR_ADDRESS);
		mMain = Harness.login("Ann");
		SettingsScreen.open(mMain, R.id.more_set_download);
		// In this mode the page shows the cloud storage title instead of the download title.
		assertEquals(mMain.getString(R.string.more_download_cloud_storage_title),
				((TextView) mMain.findViewById(R.id.more_download_title_text)).getText().toString());

		mMain.findViewById(R.id.more_download_button).performClick();
		ok(waitForDialog(asked(1, night(30, 61).length)));
		waitForDialog(result(1, 1));

		assertArrayEquals(night(30, 61), read(day(2)));
	}

	@Test
	public void clearAsksThenDeletesOnlyTheUsersFiles() throws Exception {
		Harness.addUser("Ann", null, Harness.DEVICE_ID, Harness.MONITOR_ADDRESS);
		mMain = Harness.login("Ann");
		SettingsScreen.open(mMain, R.id.more_set_download);
		View clear = mMain.findViewById(R.id.more_clear);
		assertTrue(Harness.shownWhole(mMain.findViewById(R.id.month_selector_next)));

		clear.performClick();
		// With no files stored, the dialog only says there is nothing to clear.
		ok(waitForDialog("Ann :\n" + mMain.getString(R.string.nothing_to_clear)));

		write(day(3), new byte[600]);
		write(day(4), new byte[424]);
		// Bob's file sits in a sibling folder of Ann's data folder and must survive Ann's clear.
		File bobs = new File(new File(FileHelper.getPath()).getParentFile(), "Bob/" + day(3) + ".dat");
		assertTrue(bobs.getParentFile().mkdirs());
		Files.write(bobs.toPath(), new byte[10]);
		clear.performClick();
		// 600 and 424 bytes add up to 1024, which the dialog shows as 1.0 KB.
		ok(waitForDialog("Ann :\n" + mMain.getString(R.string.diag_sure_to_clear) + "\n"
				+ mMain.getString(R.string.diag_total) + ": 1.0 KB "));

		// The files are deleted after the dialog closes, so the test waits up to 5000 ms for them
		// to go.
		Harness.waitFor("the files to go", () -> !file(day(3)).exists() && !file(day(4)).exists(), 5000);
		assertTrue(bobs.exists());
	}
}
