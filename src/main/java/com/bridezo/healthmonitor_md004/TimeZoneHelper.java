/*
 * Static UTC date conversions used to name day files by date number and to show zone-0 start times
 * on the local clock.
 */
package com.bridezo.healthmonitor_md004;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * The monitor keeps its days in zone 0 (UTC): a day's file is named by the yyyymmdd of its
 * zone-0 date, and a night's start time is a zone-0 time.
 */
public class TimeZoneHelper {
	private static Calendar getZone0Calendar() {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// clear zeroes every field, milliseconds included, so the set below yields an exact
		// midnight.
		cal.clear();
		return cal;
	}

	/**
	 * Milliseconds of the date's midnight in zone 0; month is zero-based.
	 */
	public static long getTimeInZone0Time(int year, int month, int day) {
		Calendar cal = getZone0Calendar();
		cal.set(year, month, day, 0, 0, 0);
		return cal.getTimeInMillis();
	}

	/**
	 * The zone-0 date of a time in seconds, as yyyymmdd.
	 */
	public static int getDateNumFromZone0Time(int seconds) {
		Calendar cal = getZone0Calendar();
		// The long multiply keeps times past about 24.8 days from overflowing int; 0 seconds gives
		// 19700101.
		cal.setTimeInMillis(seconds * 1000L);
		return cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH) + 1) * 100
				+ cal.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * Shifts a zone-0 time by the local raw offset, so a local Date shows the zone-0 clock.
	 */
	public static long changeFromZone0Time(long millis) {
		// The raw offset ignores daylight saving; at UTC+8 eight hours are subtracted, so a Date
		// formatted locally shows the zone-0 clock.
		return millis - TimeZone.getDefault().getRawOffset();
	}
}
