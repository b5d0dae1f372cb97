/*
 * Tests the trend tab. It shows one page per group of a day's night plus the neighbouring days,
 * with heart and breath wave charts. It fetches from the monitor when the monitor still records
 * that day, refreshes calendar marks from local files and opens the per-group report popup. login
 * fills the shared calendar and date fields, and loginConnected also hooks the monitor and waits
 * for link state 12. held reads /proc/self/fd, so that check works only on Linux.
 */
package com.bridezo.healthmonitor_md004;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.exina.android.calendar.CalendarView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import standin.MonitorStandIn;

@RunWith(RobolectricTestRunner.class)
public class TrendTest {
	private MainActivity mMain;
	private CalendarView mCalendar;
	private int mYear;
	private int mMonth;
	private int mDay;

	@Before
	public void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void tearDown() {
		if (mMain != null) {
			Harness.stopMain(mMain);
		}
	}

	/** Logs in and notes the shown month and a day of it that is not today (1..27). */
	private void login(String name) {
		mMain = Harness.login(name);
		mCalendar = TabTrend.mCalendarView;
		mYear = mCalendar.getYear();
		mMonth = mCalendar.getMonth();
		// For example, today 27 gives 1 and today 5 gives 6; the result stays in 1..27, so mDay +
		// 1 is in the same month.
		mDay = mCalendar.getDay() % 27 + 1;
	}

	/** Logs in a user bound to the monitor stand-in and waits for discovery to connect it. */
	private MonitorStandIn loginConnected(String name) throws Exception {
		MonitorStandIn monitor = new MonitorStandIn(Harness.DEVICE_ID);
		BluetoothDevice device = Harness.hookMonitor(monitor);
		Harness.addUser(name, null, Harness.DEVICE_ID, Harness.MONITOR_ADDRESS);
		login(name);
		mMain.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		Harness.waitFor("the link", () -> Harness.bluetooth().getState() == 12, 10000);
		return monitor;
	}

	private void pickDay(int day) {
		Nights.pickDay(mMain.findViewById(R.id.layout_calendar).findViewById(R.id.calendar_text), mCalendar, day);
	}

	private MyViewPager pager() {
		return (MyViewPager) mMain.findViewById(R.id.trend_viewpager);
	}

	/** A chart of the page shown. */
	private WaveChartViewer chart(int id) {
		return (WaveChartViewer) Nights.shownPage(pager()).findViewById(id);
	}

	/** Whether this process still has the file open. */
	private static boolean held(File file) throws IOException {
		// Each entry is a symbolic link to a file this process has open; one closed between
		// listing and reading throws and is skipped.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			try {
				// Canonical paths, so a path reached through a link still matches.
				if (Files.readSymbolicLink(fd.toPath()).toString().equals(file.getCanonicalPath())) {
					return true;
				}
			} catch (IOException closedMeanwhile) {
			}
		}
		return false;
	}

	private String calendarText() {
		return ((TextView) mMain.findViewById(R.id.layout_calendar).findViewById(R.id.calendar_text)).getText().toString();
	}

	@Test
	public void showsEachGroupOfTheLocalNightAndPagesToTheNeighbourDays() throws Exception {
		Harness.addUser("Lou", null, Harness.DEVICE_ID, "");
		login("Lou");
		Nights.write(Nights.dateNum(mYear, mMonth, mDay),
				MonitorStandIn.night(1000, "Lou", 70, Nights.NO_REPORT, new byte[][] { { 15, 60, 50, 0 }, { 16, 61, 50, 0 }, { 17, 62, 50, 0 } }),
				MonitorStandIn.night(9000, "Lou", 70, Nights.NO_REPORT, new byte[][] { { 20, 70, 50, 0 }, { 21, 71, 50, 0 } }));
		Nights.tab(mMain, 1);
		pickDay(mDay);

		assertEquals(mYear + "-" + (mMonth + 1) + "-" + mDay, calendarText());
		// Two groups give four pages: the previous day, group one, group two and the next day.
		assertEquals(4, pager().getAdapter().getCount());
		// x is the item index; the heart chart takes each item's second byte and the breath chart
		// its first.
		assertEquals("0:60 1:61 2:62", Nights.points(chart(R.id.trend_heart_chart)));
		assertEquals("0:15 1:16 2:17", Nights.points(chart(R.id.trend_breath_chart)));
		assertEquals(17, CalendarView.getOneYearRecord(mYear)[mMonth][mDay - 1]);
		assertFalse("the night's file is closed again", held(Nights.file(Nights.dateNum(mYear, mMonth, mDay))));

		pager().setCurrentItem(2);
		Harness.idle();
		assertEquals("0:70 1:71", Nights.points(chart(R.id.trend_heart_chart)));
		assertEquals("0:20 1:21", Nights.points(chart(R.id.trend_breath_chart)));

		ShadowToast.reset();
		// Item 3 is the next day, which has no file: empty chart, mark 16 and the not-connected
		// toast, since no monitor is linked.
		pager().setCurrentItem(3);
		Harness.idle();
		assertEquals(mYear + "-" + (mMonth + 1) + "-" + (mDay + 1), calendarText());
		assertEquals("", Nights.points(chart(R.id.trend_heart_chart)));
		assertEquals(16, CalendarView.getOneYearRecord(mYear)[mMonth][mDay]);
		assertEquals(mMain.getString(R.string.bluebooth_not_connected), ShadowToast.getTextOfLatestToast());

		// After paging to the next day the pages are rebuilt around it, so item 0 is the original
		// day again.
		pager().setCurrentItem(0);
		Harness.idle();
		assertEquals(mYear + "-" + (mMonth + 1) + "-" + mDay, calendarText());
		assertEquals("0:60 1:61 2:62", Nights.points(chart(R.id.trend_heart_chart)));
	}

	@Test
	public void asksBeforeFetchingTheDayTheMonitorStillRecordsAndSavesOnlyOnYes() throws Exception {
		MonitorStandIn monitor = loginConnected("Meg");
		int dateNum = Nights.dateNum(mYear, mMonth, mDay);
		byte[][] items = { { 14, 58, 60, 0 }, { 15, 59, 60, 0 } };
		// The monitor holds this night, and setRecording marks the day as still being recorded, so
		// picking it asks trend_is_sampling first.
		monitor.recordNight(dateNum, 5000, "Meg", 66, Nights.NO_REPORT, items);
		monitor.setRecording(dateNum);
		Nights.tab(mMain, 1);

		pickDay(mDay);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(mMain.getString(R.string.trend_is_sampling), shadowOf(ask).getMessage().toString());
		// No: the data is shown but no file is written.
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Harness.idle();
		assertEquals("0:58 1:59", Nights.points(chart(R.id.trend_heart_chart)));
		assertFalse(Nights.file(dateNum).exists());

		pickDay(mDay);
		ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(mMain.getString(R.string.trend_is_sampling), shadowOf(ask).getMessage().toString());
		// Yes: the same data is shown and saved byte for byte as the monitor's night.
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Harness.idle();
		assertEquals("0:58 1:59", Nights.points(chart(R.id.trend_heart_chart)));
		assertArrayEquals(MonitorStandIn.night(5000, "Meg", 66, Nights.NO_REPORT, items),
				Files.readAllBytes(Nights.file(dateNum).toPath()));
	}

	@Test
	public void theReportOfAnEdgePageLeftAtTheSamplingQuestionIsEmpty() throws Exception {
		MonitorStandIn monitor = loginConnected("Meg");
		Nights.write(Nights.dateNum(mYear, mMonth, mDay + 1), MonitorStandIn.night(1000, "Meg", 70, Nights.NO_REPORT, Nights.items(3, 15, 60, 50)));
		// The day before is the one being recorded; mDay + 1 has a local file, so picking it asks
		// nothing.
		monitor.setRecording(Nights.dateNum(mYear, mMonth, mDay));
		Nights.tab(mMain, 1);
		pickDay(mDay + 1);

		// paging back to the day still recorded asks first; Back leaves the question
		pager().setCurrentItem(0);
		Harness.idle();
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
		Harness.idle();
		// The report still opens from the page left at the question.
		mMain.findViewById(R.id.trend_report).performClick();
		assertEquals(PopUpReportActivity.class.getName(), shadowOf(mMain).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void refreshMarksTheShownMonthFromTheLocalFiles() throws Exception {
		Harness.addUser("Ned", null, Harness.DEVICE_ID, "");
		login("Ned");
		Nights.tab(mMain, 1);
		// Day 3 is a normal night and day 5 has an item with breath 0; day 7 has no items.
		Nights.write(Nights.dateNum(mYear, mMonth, 3), MonitorStandIn.night(1000, "Ned", 80, Nights.NO_REPORT, Nights.items(4, 15, 60, 50)));
		Nights.write(Nights.dateNum(mYear, mMonth, 5), MonitorStandIn.night(1000, "Ned", 80, Nights.NO_REPORT,
				new byte[][] { { 15, 60, 50, 0 }, { 0, 60, 50, 0 } }));
		Nights.write(Nights.dateNum(mYear, mMonth, 7), MonitorStandIn.night(1000, "Ned", 80, Nights.NO_REPORT, new byte[0][]));
		byte[] marks = CalendarView.getOneYearRecord(mYear)[mMonth];
		Arrays.fill(marks, (byte) 0);

		View button = mMain.findViewById(R.id.layout_calendar).findViewById(R.id.refresh_data_button);
		button.performClick();
		// The progress bar shows right after the click, before the refresh ends.
		assertEquals(View.VISIBLE, mMain.findViewById(R.id.layout_calendar).findViewById(R.id.refresh_data_progressBar).getVisibility());
		Harness.waitFor("the refresh to end", () -> button.getVisibility() == View.VISIBLE, 10000);

		// Normal night → 17, a breath-0 item → 18, no items → 16, and days without a file (1 and
		// 28) → 16 too.
		assertEquals(17, marks[2]);
		assertEquals(18, marks[4]);
		assertEquals(16, marks[6]);
		assertEquals(16, marks[0]);
		assertEquals(16, marks[27]);
	}

	@Test
	public void reportShowsTheDurationsAndCountsOfTheShownGroup() throws Exception {
		Harness.addUser("Pat", null, Harness.DEVICE_ID, "");
		login("Pat");
		// breath high, breath slow, breath stops, breath stop time, heart high, heart slow, heart
		// stops, heart stop time; the stop counts are recounted from the items
		int[] report = { 300, 125, 9, 40, 3725, 0, 9, 20 };
		// The expected values take breath 0 in items 1–2 as one breath stop, heart 0 in item 3 as
		// one heart stop and the two all-zero items as one 2 min stay out of bed; durations come
		// from the report: 300 s → 5 min, 125 s → 2 min 5 s, 3725 s → 1 h 2 min, dropping the
		// seconds once there are hours.
		byte[][] items = { { 15, 60, 50, 0 }, { 0, 60, 50, 0 }, { 0, 61, 50, 0 }, { 15, 0, 50, 0 },
				{ 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 15, 60, 50, 0 } };
		Nights.write(Nights.dateNum(mYear, mMonth, mDay),
				MonitorStandIn.night(1000, "Pat", 70, Nights.NO_REPORT, Nights.items(90, 15, 60, 50)),
				MonitorStandIn.night(9000, "Pat", 70, report, items));
		Nights.tab(mMain, 1);
		pickDay(mDay);
		// Item 2 is the second group, the one carrying the report.
		pager().setCurrentItem(2);
		Harness.idle();

		mMain.findViewById(R.id.trend_report).performClick();
		Intent open = shadowOf(mMain).getNextStartedActivity();
		assertEquals(PopUpReportActivity.class.getName(), open.getComponent().getClassName());
		PopUpReportActivity popup = Robolectric.buildActivity(PopUpReportActivity.class, open).setup().get();

		Object[][] expected = {
				{ "Sleep time: 7 min ", R.id.trend_report_sleep_time },
				{ "Breathing stops: 1 times", R.id.trend_report_breath_stop_times },
				{ "Breathing stopped for: 40 s", R.id.trend_report_breath_stop_long },
				{ "Heartbeat stops: 1 times", R.id.trend_report_heart_stop_time },
				{ "Heartbeat stopped for: 20 s", R.id.trend_report_heart_stop_long },
				{ "Fast breathing for: 5 min ", R.id.trend_report_breath_high_long },
				{ "Slow breathing for: 2 min 5 s", R.id.trend_report_breath_low_long },
				{ "Fast heart rate for: 1 h 2 min ", R.id.trend_report_heart_high_long },
				{ "Slow heart rate for: 0 s", R.id.trend_report_heart_low_long },
				{ "Out of bed: 1 times", R.id.trend_report_leave_times },
				{ "Out of bed for: 2 min ", R.id.trend_report_leave_long } };
		for (Object[] row : expected) {
			assertEquals(row[0], ((TextView) popup.findViewById((Integer) row[1])).getText().toString());
		}
	}

	@Test
	public void pagingToTheNextDayMarksItsNightWhateverTheTappedDaysMark() throws Exception {
		Harness.addUser("Rob", null, Harness.DEVICE_ID, "");
		login("Rob");
		byte[] normal = MonitorStandIn.night(1000, "Rob", 70, Nights.NO_REPORT, Nights.items(3, 15, 60, 50));
		Nights.write(Nights.dateNum(mYear, mMonth, mDay), normal);
		Nights.write(Nights.dateNum(mYear, mMonth, mDay + 1), normal);
		Arrays.fill(CalendarView.getOneYearRecord(mYear)[mMonth], (byte) 0);
		Nights.tab(mMain, 1);
		pickDay(mDay);
		// back on a day seen before: its cell already holds 17 when tapped
		pickDay(mDay);

		// Item 2 is the next day here; its three items each have heart 60.
		pager().setCurrentItem(2);
		Harness.idle();
		assertEquals("0:60 1:60 2:60", Nights.points(chart(R.id.trend_heart_chart)));
		assertEquals(17, CalendarView.getOneYearRecord(mYear)[mMonth][mDay]);
	}
}
