/*
 * Follows night data from bytes to storage. StatisticsHistoryData.parse is run over groups built
 * with MonitorStandIn.night. TimeZoneHelper's zone-0 day arithmetic is checked under two default
 * zones far apart. FileHelper.saveFile must write a night under its date number in the logged-in
 * user's folder and mark the day in CalendarView's year record. Expected counts are traced from
 * the item bytes, so changing an item changes the strings compared.
 */
package com.bridezo.healthmonitor_md004;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.bridezo.healthmonitor_md004.DataProtocol.Filebuffer;
import com.bridezo.healthmonitor_md004.DataProtocol.ReportData;
import com.bridezo.healthmonitor_md004.DataProtocol.StatisticsHistoryData;
import com.exina.android.calendar.CalendarView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Date;
import java.util.TimeZone;

import standin.MonitorStandIn;

@RunWith(RobolectricTestRunner.class)
public class NightDataTest {
	/**
	 * Every night gets this report. The parsed high/slow fields echo its values at indexes 0, 1, 4
	 * and 5 (300, 125, 3725, 0), while the stop and leave counts come from the items.
	 */
	private static final int[] REPORT = { 300, 125, 9, 40, 3725, 0, 9, 20 };
	/** 2015-03-07 00:00 in zone 0, in seconds. */
	private static final int MARCH_7 = 1425686400;

	/**
	 * Joins the report fields into one string so that a mismatch shows all of them at once.
	 */
	private static String counts(ReportData r) {
		return r.mSleepDuration + " breath " + r.mBreathStopTimes + "/" + r.mBreathStopDuration + " heart "
				+ r.mHeartStopTimes + "/" + r.mHeartStopDuration + " leave " + r.mLeaveTimes + "/" + r.mLeaveDuration
				+ " high/slow " + r.mBreathHighDuration + "," + r.mBreathSlowDuration + "," + r.mHeartHighDuration
				+ "," + r.mHeartSlowDuration;
	}

	@Test
	public void parseReadsEachGroupAndCountsStopAndLeaveEpisodesFromTheItems() {
		// Items are breath, heart, quality, 0, and the expected counts trace onto them as follows.
		// Breath is zero in runs 1–2 and 4, giving two breath stops. Only item 5 has heart zero,
		// giving one heart stop. Items 6–7 and 9 are all zero, giving two leave runs of three
		// items in total: 180, at 60 each.
		byte[] episodes = MonitorStandIn.night(MARCH_7, "Ann", 61, REPORT, new byte[][] {
				{ 15, 60, 50, 0 }, { 0, 60, 50, 0 }, { 0, 61, 50, 0 }, { 14, 60, 50, 0 }, { 0, 62, 50, 0 },
				{ 15, 0, 50, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 15, 60, 50, 0 }, { 0, 0, 0, 0 } });
		// A group with no items is dropped: of the three groups only Ann's and Bob's remain.
		byte[] empty = MonitorStandIn.night(MARCH_7 + 4000, "Ann", 0, REPORT, new byte[0][]);
		byte[] calm = MonitorStandIn.night(MARCH_7 + 9000, "Bob", 88, REPORT, Nights.items(3, 15, 60, 50));
		StatisticsHistoryData data = new StatisticsHistoryData();

		assertTrue(data.parse(ByteBuffer.wrap(Nights.concat(episodes, empty, calm))));

		assertEquals(2, data.mGroups.size());
		DataProtocol.StatisticsHistoryDataGroup first = data.mGroups.get(0);
		// Ten items span 600 s from the start time, 60 s each.
		assertEquals("Ann 61 " + MARCH_7 + "-" + (MARCH_7 + 600) + " 10 items", first.mUserName + " " + first.mSleepPoint
				+ " " + first.mStartTime + "-" + first.mEndTime + " " + first.mItems.size() + " items");
		assertEquals(62, first.mItems.get(4).mHeartRate);
		assertEquals("10 breath 2/40 heart 1/20 leave 2/180 high/slow 300,125,3725,0", counts(first.mReport));
		assertEquals("Bob 3 breath 0/0 heart 0/0 leave 0/0 high/slow 300,125,3725,0",
				data.mGroups.get(1).mUserName + " " + counts(data.mGroups.get(1).mReport));
		// A group with stops makes the data not normal; leaveOnly below, with one leave run and no
		// stops, is normal.
		assertFalse(data.IsNormal());

		StatisticsHistoryData leaveOnly = new StatisticsHistoryData();
		leaveOnly.parse(ByteBuffer.wrap(MonitorStandIn.night(MARCH_7, "Ann", 61, REPORT, Nights.items(2, 0, 0, 0))));
		assertEquals("2 breath 0/0 heart 0/0 leave 1/120 high/slow 300,125,3725,0", counts(leaveOnly.mGroups.get(0).mReport));
		assertTrue(leaveOnly.IsNormal());
	}

	@Test
	public void parseKeepsTheGroupsBeforeACutAndReadsOnlyHeadersInHeaderPart() {
		byte[] stops = MonitorStandIn.night(MARCH_7, "Ann", 61, REPORT, new byte[][] { { 0, 60, 50, 0 }, { 15, 0, 50, 0 } });
		byte[] calm = MonitorStandIn.night(MARCH_7 + 9000, "Bob", 88, REPORT, Nights.items(30, 15, 60, 50));
		byte[] both = Nights.concat(stops, calm);

		StatisticsHistoryData cut = new StatisticsHistoryData();
		// Cutting the last 20 bytes spoils only the second group: parse still returns true and
		// keeps the whole first one. 59 bytes hold no group and return false.
		assertTrue(cut.parse(ByteBuffer.wrap(java.util.Arrays.copyOf(both, both.length - 20))));
		assertEquals(1, cut.mGroups.size());
		assertEquals("Ann", cut.mGroups.get(0).mUserName);
		assertFalse(new StatisticsHistoryData().parse(ByteBuffer.wrap(new byte[59])));

		// In header mode the item lists stay empty while header fields are read. The report keeps
		// its sleep duration of 2 but has no stop counts, although the first group's items hold a
		// breath and a heart stop, so IsNormal is true.
		StatisticsHistoryData headers = new StatisticsHistoryData(StatisticsHistoryData.PART_HEADER);
		assertTrue(headers.parse(ByteBuffer.wrap(both)));
		assertEquals(2, headers.mGroups.size());
		assertEquals("0 items, 30 min, point 88", headers.mGroups.get(1).mItems.size() + " items, "
				+ headers.mGroups.get(1).mTotalSleepTime + " min, point " + headers.mGroups.get(1).mSleepPoint);
		assertEquals("2 breath 0/0 heart 0/0 leave 0/0 high/slow 300,125,3725,0", counts(headers.mGroups.get(0).mReport));
		assertTrue(headers.IsNormal());
	}

	@Test
	public void zoneZeroDatesDoNotFollowTheLocalZone() {
		// The default zone is process-wide, so it is restored in finally for later tests.
		TimeZone saved = TimeZone.getDefault();
		try {
			// These zones are UTC+14 and UTC−11, 25 hours apart, so a day that followed the local
			// zone fails in at least one of them.
			for (String zone : new String[] { "Pacific/Kiritimati", "Pacific/Pago_Pago" }) {
				TimeZone.setDefault(TimeZone.getTimeZone(zone));
				// The month is zero-based and the result is in milliseconds.
				assertEquals(MARCH_7 * 1000L, TimeZoneHelper.getTimeInZone0Time(2015, 2, 7));
				assertEquals(20150307, TimeZoneHelper.getDateNumFromZone0Time(MARCH_7));
				// One second before MARCH_7 falls on the previous day, and 86399 s after it is
				// still the same day.
				assertEquals(20150306, TimeZoneHelper.getDateNumFromZone0Time(MARCH_7 - 1));
				assertEquals(20150307, TimeZoneHelper.getDateNumFromZone0Time(MARCH_7 + 86399));
				// changeFromZone0Time must shift the time so that local Date getters show the
				// zone-0 clock, 23:30 on day 7, in either zone.
				Date shown = new Date(TimeZoneHelper.changeFromZone0Time((MARCH_7 + 23 * 3600 + 30 * 60) * 1000L));
				assertEquals(zone, "7 23:30", shown.getDate() + " " + shown.getHours() + ":" + shown.getMinutes());
			}
		} finally {
			TimeZone.setDefault(saved);
		}
	}

	@Test
	public void saveFileWritesTheNightUnderItsDateInTheUsersFolderAndMarksTheDay() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// GlobalInfo is created first so that mServerInformation.mUser exists before its name is
		// set.
		GlobalInfo.getDefaultInstance();
		GlobalInfo.mServerInformation.mUser.name = "Bob";
		String bobs = FileHelper.getPath();
		GlobalInfo.mServerInformation.mUser.name = "Ann";
		String path = FileHelper.getPath();
		// getPath creates the folder, and a second user gets a separate one.
		assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath() + "/hdm/data/Ann/", path);
		assertTrue(new File(path).isDirectory());
		assertFalse(path.equals(bobs));

		byte[] normal = MonitorStandIn.night(MARCH_7, "Ann", 70, REPORT, Nights.items(3, 15, 60, 50));
		byte[] abnormal = MonitorStandIn.night(MARCH_7, "Ann", 70, REPORT, Nights.items(3, 15, 0, 50));
		byte[] none = MonitorStandIn.night(MARCH_7, "Ann", 70, REPORT, new byte[0][]);
		// Each pair is a date number to save and the value expected in the year record. Months and
		// days index from zero there, so [2][6] is the third month's seventh day.
		int[][] days = { { 20150307, 17 }, { 20151231, 18 }, { 20160101, 16 } };
		byte[][] nights = { normal, abnormal, none };
		for (int i = 0; i < 3; i++) {
			// as the monitor's answer holds it: magic, date number, the night, CRC
			byte[] reply = Nights.concat(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 }, nights[i], new byte[] { 9, 9, 9, 9 });
			// Offset 8 and the night's length pick the night out of the reply, so the file must
			// equal nights[i] without the leading 8 or trailing 4 bytes.
			assertTrue(FileHelper.saveFile(new Filebuffer(ByteBuffer.wrap(reply), days[i][0], 8, nights[i].length)));
			assertArrayEquals(nights[i], Files.readAllBytes(new File(path + days[i][0] + ".dat").toPath()));
		}
		assertEquals(17, CalendarView.getOneYearRecord(2015)[2][6]);
		assertEquals(18, CalendarView.getOneYearRecord(2015)[11][30]);
		assertEquals(16, CalendarView.getOneYearRecord(2016)[0][0]);

		// Date number 0 is refused, and no 0.dat file is written.
		assertFalse(FileHelper.saveFile(new Filebuffer(ByteBuffer.wrap(normal), 0, 0, normal.length)));
		assertFalse(new File(path + "0.dat").exists());
	}
}
