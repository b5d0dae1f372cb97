/*
 * Plain JUnit with no Android runner; every test calls DataProtocol's types directly. point()
 * builds a CurrentPoint with a range and then a rate of the given type, which all the timing tests
 * start from. The numbers rest on the live view's 60 ms tick, so 1000 ticks make a minute.
 */
package com.bridezo.healthmonitor_md004;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The rules the live view and the downloads rest on: how a rate becomes a wave (CurrentPoint), how
 * the monitor's fixed-width strings are read (CString) and what a file length means
 * (FileDescription).
 */
public class ProtocolRulesTest {

	private static DataProtocol.CurrentPoint point(int range, int rate, int type) {
		DataProtocol.CurrentPoint point = new DataProtocol.CurrentPoint();
		point.setRange((char) range);
		point.setRate((char) rate, type);
		return point;
	}

	@Test
	public void aRateSetsTheTicksBetweenPeaks() {
		// The offset is ticks per minute over the rate: 1000 / 100 = 10 and 1000 / 20 = 50. For
		// 0xff, 1000 / 15 comes out as 67 and 1000 / 80 = 12.5 as 13. A rate of 0 gives 0.
		assertEquals(10, point(200, 100, DataProtocol.CurrentPoint.HEART).mOffset);
		assertEquals(50, point(200, 20, DataProtocol.CurrentPoint.BREATH).mOffset);
		// 0xff is "no reading": breath then uses 15 a second, heart 80
		assertEquals(67, point(200, 0xff, DataProtocol.CurrentPoint.BREATH).mOffset);
		assertEquals(13, point(200, 0xff, DataProtocol.CurrentPoint.HEART).mOffset);
		assertEquals(0, point(200, 0, DataProtocol.CurrentPoint.HEART).mOffset);
	}

	@Test
	public void aRateOf100PeaksEvery10TicksOr100TimesAMinute() {
		DataProtocol.CurrentPoint heart = point(200, 100, DataProtocol.CurrentPoint.HEART);
		List<Integer> peaks = new ArrayList<Integer>();
		// the live view takes one point per 60 ms tick: 1000 ticks are a minute
		for (int tick = 0; tick < 1000; tick++) {
			// Each call takes one step: 200, the range, at a peak, and 127 everywhere else.
			char value = heart.getPoint();
			if (value == 200) {
				peaks.add(tick);
			} else {
				assertEquals(127, value);
			}
		}
		assertEquals(Arrays.asList(0, 10, 20), peaks.subList(0, 3));
		// 100 peaks in 1000 ticks: one at tick 0 and every 10th tick after.
		assertEquals(100, peaks.size());

		// no rate or no range: a flat line
		DataProtocol.CurrentPoint noRate = point(200, 0, DataProtocol.CurrentPoint.HEART);
		DataProtocol.CurrentPoint noRange = point(0, 100, DataProtocol.CurrentPoint.HEART);
		for (int tick = 0; tick < 20; tick++) {
			assertEquals(127, noRate.getPoint());
			// A range of 0 or a rate of 0 keeps the baseline 127 on every tick.
			assertEquals(127, noRange.getPoint());
		}
	}

	@Test
	public void aShownPointGivesWayAtTheEndOfItsCycleOrAtTheNewPointsStep() {
		// A point with no rate always gives way.
		assertTrue(new DataProtocol.CurrentPoint().cmpPoint(10));

		DataProtocol.CurrentPoint shown = point(200, 100, DataProtocol.CurrentPoint.HEART);
		assertFalse(shown.cmpPoint(10));
		// With offset 10 and no ticks taken, a new step of 1 wins but 10 does not. After 4 ticks,
		// 5 wins and 10 still does not. After 9, the cycle's last tick, even 50 wins.
		assertTrue(shown.cmpPoint(1));
		for (int tick = 0; tick < 4; tick++) {
			shown.getPoint();
		}
		assertFalse(shown.cmpPoint(10));
		assertTrue(shown.cmpPoint(5));
		for (int tick = 4; tick < 9; tick++) {
			shown.getPoint();
		}
		assertTrue(shown.cmpPoint(50));
	}

	@Test
	public void cStringsEndAtTheFirstZeroOrFillTheField() {
		// Reading stops at the first zero byte; bytes after it, like 'x', are dropped.
		assertEquals("ab", DataProtocol.CString.getString(new byte[] { 'a', 'b', 0, 'x' }));
		byte[] ssid = "ABCDEFGHIJKLMNOPQRSTUVWXYZ012345".getBytes(StandardCharsets.US_ASCII);
		assertEquals(32, ssid.length);
		// A field with no zero byte is read in full, here all 32 bytes.
		assertEquals("ABCDEFGHIJKLMNOPQRSTUVWXYZ012345", DataProtocol.CString.getString(ssid));
		// A zero first byte or a null array gives null, not an empty string.
		assertNull(DataProtocol.CString.getString(new byte[] { 0, 'a', 'b' }));
		assertNull(DataProtocol.CString.getString(null));
	}

	@Test
	public void aFileLengthTellsSamplingMissingOrPresent() {
		DataProtocol.FileDescription file = new DataProtocol.FileDescription();
		// SAMPLING_LENGTH marks a file still being sampled, which does not count as existing.
		file.set(DataProtocol.FileDescription.SAMPLING_LENGTH);
		assertTrue(file.isSampling);
		assertFalse(file.isFileExists);

		// Length 0 means no file.
		file.set(0);
		assertFalse(file.isSampling);
		assertFalse(file.isFileExists);

		// Any other length is a present file, and its length is kept.
		file.set(336);
		assertFalse(file.isSampling);
		assertTrue(file.isFileExists);
		assertEquals(336, file.fileLength);
	}
}
