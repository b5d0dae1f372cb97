/*
 * Tests the statistics tab: per-day pages in a view pager, bar and pie charts, sleep time, score
 * and stars, the calendar's day marks, the monthly sleep score report, and pixel-level chart
 * drawing. Nights writes night files built by MonitorStandIn.night and reads charts back as "x:y"
 * words; page condenses a shown page into one line that is compared whole. Days are picked as
 * getDay() % 27 + 1, which lies in 1..27, so the next day also exists in the same month. External
 * storage is marked mounted before each test.
 */
package com.bridezo.healthmonitor_md004;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.util.MonthDisplayHelper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.exina.android.calendar.CalendarView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

import standin.MonitorStandIn;

@RunWith(RobolectricTestRunner.class)
public class StatisTest {
	private MainActivity mMain;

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

	/**
	 * The path goes through the statistics layout because ids such as calendar_text also appear
	 * under the trend tab's layout_calendar.
	 */
	private View statis(int id) {
		return mMain.findViewById(R.id.layout_statis).findViewById(R.id.statis_layout_calendar).findViewById(id);
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	/** How many of the score's stars are lit. */
	private static int stars(ViewGroup pointStar) {
		int lit = 0;
		for (int i = 0; i < pointStar.getChildCount(); i++) {
			// A star counts as lit only when its background was created from star_select.
			if (shadowOf(pointStar.getChildAt(i).getBackground()).getCreatedFromResId() == R.drawable.star_select) {
				lit++;
			}
		}
		return lit;
	}

	/** The statistics page shown: bar points, pie seconds, sleep time, score and stars. */
	private static String page(View page) {
		// The regex keeps the first three words and the last one of the bar points, so "0:20 60:20
		// 120:20 180:20 ... 25440:90" becomes "0:20 60:20 120:20 .. 25440:90"; the pie's
		// mValueList is read by reflection.
		return Nights.points((BarChartViewer) page.findViewById(R.id.statis_bar_chart)).replaceAll("^(\\S+ \\S+ \\S+).* (\\S+)$", "$1 .. $2")
				+ " | " + ReflectionHelpers.getField(page.findViewById(R.id.statis_pie_chart), "mValueList")
				+ " | " + text(page.findViewById(R.id.statis_sleep_time))
				+ " | " + text(page.findViewById(R.id.statis_sleep_point))
				+ " | " + stars((ViewGroup) page.findViewById(R.id.statis_poit_star));
	}

	@Test
	public void showsTheLongestGroupFirstWithQualityBandsTimeScoreAndStars() throws Exception {
		Harness.addUser("Sue", null, Harness.DEVICE_ID, "");
		mMain = Harness.login("Sue");
		Nights.tab(mMain, 2);
		CalendarView calendar = TabStatis.mCalendarView;
		int year = calendar.getYear();
		int month = calendar.getMonth();
		int day = calendar.getDay() % 27 + 1;
		// 60 min awake, 90 low, 120 middle, 155 high: 425 min = 7 h 5 min
		byte[][] longNight = Nights.join(Nights.items(60, 15, 60, 20), Nights.items(90, 15, 60, 50),
				Nights.items(120, 15, 60, 70), Nights.items(155, 15, 60, 90));
		// Two groups for one day: a short one scored 40 with three items and a long one scored 82
		// with 425 items.
		Nights.write(Nights.dateNum(year, month, day),
				MonitorStandIn.night(1000, "Sue", 40, Nights.NO_REPORT, new byte[][] { { 15, 60, 0, 0 }, { 15, 60, 30, 0 }, { 15, 60, 80, 0 } }),
				MonitorStandIn.night(9000, "Sue", 82, Nights.NO_REPORT, longNight));

		Nights.pickDay(statis(R.id.calendar_text), calendar, day);
		MyViewPager pager = (MyViewPager) mMain.findViewById(R.id.statis_viewpager);
		assertEquals(year + "-" + (month + 1) + "-" + day, text(statis(R.id.calendar_text)));
		// Item 2 holds the longest group and item 1 the shorter one; item 0 is the previous day,
		// as the paging below shows.
		assertEquals(2, pager.getCurrentItem());
		// Bar x steps 60 per item, so 425 items end at 424 × 60 = 25440; the pie holds seconds per
		// band (60 min → 3600, 155 min → 9300); score 82 lights 4 stars.
		assertEquals("0:20 60:20 120:20 .. 25440:90 | [3600.0, 5400.0, 7200.0, 9300.0] | Sleep time: 7 h 5 min | Sleep score: 82 | 4",
				page(Nights.shownPage(pager)));
		assertEquals(425, ((BarChartViewer) Nights.shownPage(pager).findViewById(R.id.statis_bar_chart)).mValueList.size());
		// 17 is the mark of a day whose night was read.
		assertEquals(17, CalendarView.getOneYearRecord(year)[month][day - 1]);

		pager.setCurrentItem(1);
		Harness.idle();
		// Three items give 0 h 3 min, and score 40 lights 2 stars.
		assertEquals("0:25 60:30 120:80 | [60.0, 60.0, 0.0, 60.0] | Sleep time: 0 h 3 min | Sleep score: 40 | 2",
				page(Nights.shownPage(pager)));

		byte[] marks = CalendarView.getOneYearRecord(year)[month];
		// Cleared so the refresh has to write the marks again.
		Arrays.fill(marks, (byte) 0);
		View refresh = statis(R.id.refresh_data_button);
		refresh.performClick();
		// The refresh button is hidden while the refresh runs and shown again when it ends.
		Harness.waitFor("the refresh to end", () -> refresh.getVisibility() == View.VISIBLE, 10000);
		assertEquals(17, marks[day - 1]);
		// marks[day % 27] is the day after, except for day 27, where it wraps to day 1; neither
		// has a file, so it gets 16.
		assertEquals(16, marks[day % 27]);

		pager.setCurrentItem(0);
		Harness.idle();
		// Item 0 is the previous day; for day 1, GregorianCalendar rolls day 0 back to the last
		// day of the month before.
		Calendar before = new GregorianCalendar(year, month, day - 1);
		assertEquals(before.get(Calendar.YEAR) + "-" + (before.get(Calendar.MONTH) + 1) + "-" + before.get(Calendar.DAY_OF_MONTH),
				text(statis(R.id.calendar_text)));
		// A day without a file shows an empty chart and score 0.
		assertEquals("", Nights.points((BarChartViewer) Nights.shownPage(pager).findViewById(R.id.statis_bar_chart)));
		assertEquals("Sleep score: 0", text(Nights.shownPage(pager).findViewById(R.id.statis_sleep_point)));
	}

	@Test
	public void pagingToTheNextDayMarksItsNightWhateverTheTappedDaysMark() throws Exception {
		Harness.addUser("Rob", null, Harness.DEVICE_ID, "");
		mMain = Harness.login("Rob");
		Nights.tab(mMain, 2);
		CalendarView calendar = TabStatis.mCalendarView;
		int year = calendar.getYear();
		int month = calendar.getMonth();
		int day = calendar.getDay() % 27 + 1;
		byte[] normal = MonitorStandIn.night(1000, "Rob", 70, Nights.NO_REPORT, Nights.items(3, 15, 60, 50));
		Nights.write(Nights.dateNum(year, month, day), normal);
		Nights.write(Nights.dateNum(year, month, day + 1), normal);
		// Cleared so the later mark can only come from the paging.
		Arrays.fill(CalendarView.getOneYearRecord(year)[month], (byte) 0);
		Nights.pickDay(statis(R.id.calendar_text), calendar, day);
		// back on a day seen before: its cell already holds 17 when tapped
		Nights.pickDay(statis(R.id.calendar_text), calendar, day);

		MyViewPager pager = (MyViewPager) mMain.findViewById(R.id.statis_viewpager);
		// With one group the pages are the previous day, the night and the next day, so item 2 is
		// day + 1, whose 0-based cell is [day].
		pager.setCurrentItem(2);
		Harness.idle();
		assertEquals(17, CalendarView.getOneYearRecord(year)[month][day]);
	}

	@Test
	public void sleepScoreReportChartsEachDaysLongestGroupAndMovesBetweenMonths() throws Exception {
		Harness.addUser("Kim", null, Harness.DEVICE_ID, "");
		mMain = Harness.login("Kim");
		Nights.tab(mMain, 2);
		int year = TabStatis.mCalendarView.getYear();
		int month = TabStatis.mCalendarView.getMonth();
		// January (0) wraps to December (11) of the year before.
		int prevYear = month == 0 ? year - 1 : year;
		int prevMonth = (month + 11) % 12;
		// Three groups on day 3; the report expects 75, the score of the longest group (10 items),
		// not the highest or the last.
		Nights.write(Nights.dateNum(year, month, 3),
				MonitorStandIn.night(1000, "Kim", 60, Nights.NO_REPORT, Nights.items(5, 15, 60, 50)),
				MonitorStandIn.night(9000, "Kim", 75, Nights.NO_REPORT, Nights.items(10, 15, 60, 50)),
				MonitorStandIn.night(19000, "Kim", 20, Nights.NO_REPORT, Nights.items(2, 15, 60, 50)));
		Nights.write(Nights.dateNum(year, month, 9), MonitorStandIn.night(1000, "Kim", 50, Nights.NO_REPORT, Nights.items(5, 15, 60, 50)));
		Nights.write(Nights.dateNum(prevYear, prevMonth, 2), MonitorStandIn.night(1000, "Kim", 33, Nights.NO_REPORT, Nights.items(5, 15, 60, 50)));

		mMain.findViewById(R.id.statis_report).performClick();
		Intent open = shadowOf(mMain).getNextStartedActivity();
		assertEquals(PopUpSleepPoint.class.getName(), open.getComponent().getClassName());
		assertEquals(year, open.getIntExtra("key_year", -1));
		assertEquals(month, open.getIntExtra("key_month", -1));
		PopUpSleepPoint popup = Robolectric.buildActivity(PopUpSleepPoint.class, open).setup().get();
		BarChartViewer chart = (BarChartViewer) popup.findViewById(R.id.popup_sleep_point_chart);
		assertTrue(Harness.shownWhole(chart));

		// Only days 3 and 9 have points; every other day of the month charts 0.
		assertEquals(monthPoints(year, month, 3, 75, 9, 50), Nights.points(chart));

		popup.findViewById(R.id.month_selector_prev).performClick();
		assertEquals(prevYear + "-" + (prevMonth + 1), text(popup.findViewById(R.id.month_selector_text)));
		assertEquals(monthPoints(prevYear, prevMonth, 2, 33), Nights.points(chart));

		popup.findViewById(R.id.month_selector_next).performClick();
		assertEquals(monthPoints(year, month, 3, 75, 9, 50), Nights.points(chart));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aNightInOneBandFillsThePieAndAMixedNightSplitsIt() {
		PieChartViewer pie = new PieChartViewer(RuntimeEnvironment.getApplication());
		pie.layout(0, 0, 200, 200);
		int light = pie.getResources().getColor(R.color.statis_yellow);
		int middle = pie.getResources().getColor(R.color.statis_yellow_green);
		// the pie has radius 50 around (100, 100); the first value starts at 3 o'clock, clockwise
		pie.clear();
		// Values 0 and 2700 put everything in one band, so points left and right of the centre are
		// both light.
		pie.pushOneValue(0);
		pie.pushOneValue(2700);
		assertEquals(light, pixel(pie, 75, 100));
		assertEquals(light, pixel(pie, 125, 100));

		pie.clear();
		// Two equal values split the pie in half; clockwise from 3 o'clock the first half covers
		// the bottom (y 125) and the second the top (y 75).
		pie.pushOneValue(0);
		pie.pushOneValue(1);
		pie.pushOneValue(1);
		assertEquals(light, pixel(pie, 100, 125));
		assertEquals(middle, pixel(pie, 100, 75));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theXScaleTextAtTheRightEndIsDrawnWhole() {
		// Ink at x 100 must be as wide as at 50, within one pixel, so a label at the right end is
		// not clipped.
		assertEquals(textInkWidth(50), textInkWidth(100), 1.0);
	}

	/** How many pixels wide a chart 200 wide draws "05:00" as the x scale text at x of 0..100. */
	private static int textInkWidth(float x) {
		BarChartViewer chart = new BarChartViewer(RuntimeEnvironment.getApplication());
		chart.layout(0, 0, 200, 100);
		chart.setXScaleText(new String[] { "05:00" });
		// out of the range, the tick and its text are left out
		chart.setXScalePosition(new float[] { 1000 });
		// Comparing against the unlabelled drawing isolates the pixels of the tick and its text.
		Bitmap bare = draw(chart);
		chart.setXScalePosition(new float[] { x });
		Bitmap labelled = draw(chart);
		int left = 200;
		int right = -1;
		for (int i = 0; i < 200; i++) {
			for (int j = 0; j < 100; j++) {
				if (bare.getPixel(i, j) != labelled.getPixel(i, j)) {
					left = Math.min(left, i);
					right = Math.max(right, i);
				}
			}
		}
		// The span of the changed columns; if no pixel differs the result is -201.
		return right - left;
	}

	private static int pixel(View view, int x, int y) {
		return draw(view).getPixel(x, y);
	}

	private static Bitmap draw(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** One "10*day:point" word per day of the month, 0 but for the given day, point pairs. */
	private static String monthPoints(int year, int month, int... dayPoints) {
		StringBuilder text = new StringBuilder();
		// MonthDisplayHelper takes the same 0-based month as Calendar.
		for (int day = 1; day <= new MonthDisplayHelper(year, month).getNumberOfDaysInMonth(); day++) {
			int point = 0;
			for (int i = 0; i < dayPoints.length; i += 2) {
				// Every pair is scanned, so a later pair for the same day wins.
				point = dayPoints[i] == day ? dayPoints[i + 1] : point;
			}
			text.append(day == 1 ? "" : " ").append(10 * day).append(':').append(point);
		}
		return text.toString();
	}
}
