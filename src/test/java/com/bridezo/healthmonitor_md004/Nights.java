/*
 * Helpers for the trend and statistics tests. They build night items and raw groups, write them as
 * the logged-in user's day file, read a chart's points, find a ViewPager's shown page, and tap the
 * top bar or a calendar day. file and write go through FileHelper.getPath, so the user's name must
 * be set first.
 */
package com.bridezo.healthmonitor_md004;

import android.graphics.PointF;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import com.exina.android.calendar.CalendarView;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * What the trend and statistics tests share: night items and files, the top bar tap and a tap on
 * a day of the calendar.
 */
final class Nights {
	/**
	 * All eight report values are zero, for nights whose report does not matter.
	 */
	static final int[] NO_REPORT = new int[8];

	private Nights() {
	}

	/** n items of breath, heart, quality. */
	static byte[][] items(int n, int breath, int heart, int quality) {
		byte[][] items = new byte[n][];
		for (int i = 0; i < n; i++) {
			// Values are cast to byte, so anything above 127 wraps negative; the fourth byte is
			// always 0.
			items[i] = new byte[] { (byte) breath, (byte) heart, (byte) quality, 0 };
		}
		return items;
	}

	static byte[][] join(byte[][]... parts) {
		List<byte[]> all = new ArrayList<byte[]>();
		for (byte[][] part : parts) {
			all.addAll(Arrays.asList(part));
		}
		// The parts keep their order, and the inner arrays are the callers' own, not copies.
		return all.toArray(new byte[0][]);
	}

	static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			out.write(part, 0, part.length);
		}
		return out.toByteArray();
	}

	/** yyyymmdd of a zero-based month. */
	static int dateNum(int year, int month, int day) {
		// Month 11, day 31 adds 1200 + 31 = 1231 to year × 10000.
		return year * 10000 + (month + 1) * 100 + day;
	}

	/** The logged-in user's .dat file of that day. */
	static File file(int dateNum) {
		return new File(FileHelper.getPath() + dateNum + ".dat");
	}

	static void write(int dateNum, byte[]... groups) throws Exception {
		FileOutputStream out = new FileOutputStream(file(dateNum));
		out.write(concat(groups));
		out.close();
	}

	/** A chart's points as "x:y" words, e.g. "0:60 1:61". */
	static String points(BaseChartViewer chart) {
		StringBuilder text = new StringBuilder();
		for (PointF point : chart.mValueList) {
			// Coordinates are cut to int, so 60.9 shows as 60.
			text.append(text.length() == 0 ? "" : " ").append((int) point.x).append(':').append((int) point.y);
		}
		return text.toString();
	}

	/** The page the pager shows: the child its item list holds for the current item. */
	static View shownPage(ViewPager pager) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			View child = pager.getChildAt(i);
			// infoForChild is reached by reflection; children with no info are skipped, and if
			// none match, the assertion below fails.
			Object info = ReflectionHelpers.callInstanceMethod(pager, "infoForChild", ClassParameter.from(View.class, child));
			if (info != null && (Integer) ReflectionHelpers.getField(info, "position") == pager.getCurrentItem()) {
				return child;
			}
		}
		throw new AssertionError("no page for item " + pager.getCurrentItem());
	}

	/** Taps the top bar tab at position. */
	static void tab(MainActivity main, int position) {
		GridView grid = (GridView) main.findViewById(R.id.top_bar_grid);
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
		Harness.idle();
	}

	/** Opens the calendar with its date text and taps the day of the shown month. */
	static void pickDay(View calendarText, CalendarView calendar, int day) {
		calendarText.performClick();
		// Laying the calendar out at 700 by 800 makes cells 100 wide, so the tap lands mid-cell.
		// Column 3 gives x = 350, and row 1 gives y = (1 + 2.5) × 100 = 350.
		calendar.layout(0, 0, 700, 800);
		float x = (calendar.getHelper().getColumnOf(day) + 0.5f) * 100;
		float y = (calendar.getHelper().getRowOf(day) + 2.5f) * 100;
		// A DOWN and an UP at the same point, 10 ms apart, make a tap.
		calendar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		calendar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
		Harness.idle();
	}
}
