/*
 * Draws one month as a grid from a MonthDisplayHelper that every setCalendar call rebuilds from
 * the given date, with the selected day, today and each day's mark on top. A released tap inside
 * the shown month is reported to the listener along with that day's mark. Marks live in one static
 * table per year, shared by all views and created on first lookup under a lock on the map.
 * onTouchEvent returns true for every event, so the view keeps receiving a gesture through to its
 * ACTION_UP.
 */
package com.exina.android.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.MonthDisplayHelper;
import android.view.MotionEvent;
import android.view.View;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the imported com.exina calendar widget, written for this app from its callers
 * (TabTrend, TabStatis, RefreshDataThread, FileHelper). It shows one month, Sunday first, with
 * today ringed, the selected day filled and each day's mark as a dot (16 no data: grey,
 * 17 normal night: green, 18 abnormal night: red, 0 unknown: none).
 * <p>
 * Geometry: the height is split into 8 equal lines of getHeight() / 8. Line 0 holds month and
 * year, line 1 the weekday names, lines 2..7 the six week rows. Columns are getWidth() / 7.
 * Day d of the shown month sits at row getHelper().getRowOf(d) and column
 * getHelper().getColumnOf(d), so its centre is
 * x = (column + 0.5) * getWidth() / 7, y = (row + 2.5) * getHeight() / 8.
 */
public class CalendarView extends View {

	/** Called when a day of the shown month is tapped, with that day's stored mark. */
	public interface OnDaySelectedListener {
		void onSelected(int year, int month, int day, byte state);
	}

	/** Marks per year: byte[12][31], month zero-based, day - 1. */
	private static final Map<Integer, byte[][]> sRecords = new HashMap<Integer, byte[][]>();

	private final Calendar mSelected = Calendar.getInstance();
	private MonthDisplayHelper mHelper;
	private OnDaySelectedListener mListener;

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CalendarView(Context context) {
		this(context, null);
	}

	public CalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mHelper = new MonthDisplayHelper(getYear(), getMonth());
		mPaint.setTextAlign(Paint.Align.CENTER);
	}

	public int getYear() {
		return mSelected.get(Calendar.YEAR);
	}

	/** Zero-based month of the selected date. */
	public int getMonth() {
		return mSelected.get(Calendar.MONTH);
	}

	public int getDay() {
		return mSelected.get(Calendar.DAY_OF_MONTH);
	}

	/** A copy of the selected date. */
	public Calendar getDate() {
		return (Calendar) mSelected.clone();
	}

	/** The month shown. */
	public MonthDisplayHelper getHelper() {
		return mHelper;
	}

	public void setCalendar(int year, int month, int day) {
		setCalendar(year, month, day, true);
	}

	/**
	 * Selects the date and shows its month. monthChanged tells that the month differs from the
	 * shown one; the shown month is set from the date either way.
	 */
	public void setCalendar(int year, int month, int day, boolean monthChanged) {
		mSelected.set(year, month, day);
		mHelper = new MonthDisplayHelper(year, month);
		invalidate();
	}

	public void setOnDaySelectedListener(OnDaySelectedListener listener) {
		mListener = listener;
	}

	/** The marks of a year, byte[12][31], made on first use. */
	public static byte[][] getOneYearRecord(int year) {
		synchronized (sRecords) {
			byte[][] record = sRecords.get(year);
			if (record == null) {
				record = new byte[12][31];
				sRecords.put(year, record);
			}
			return record;
		}
	}

	/** Stores a day's mark; month is zero-based, day 1..31. */
	public static void restoreRecord(int year, int month, int day, byte state) {
		getOneYearRecord(year)[month][day - 1] = state;
	}

	/** Redraws the marks; safe from worker threads. */
	public void reDrawCells() {
		postInvalidate();
	}

	/** The day of the shown month under (x, y), or 0 when there is none. */
	private int dayAt(float x, float y) {
		float line = getHeight() / 8f;
		int row = (int) Math.floor((y - 2 * line) / line);
		int column = (int) Math.floor(x / (getWidth() / 7f));
		if (!mHelper.isWithinCurrentMonth(row, column))
			return 0;
		return mHelper.getDayAt(row, column);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			int day = dayAt(event.getX(), event.getY());
			if (day > 0 && mListener != null) {
				int year = mHelper.getYear();
				int month = mHelper.getMonth();
				mListener.onSelected(year, month, day, getOneYearRecord(year)[month][day - 1]);
			}
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cellW = getWidth() / 7f;
		float line = getHeight() / 8f;
		int year = mHelper.getYear();
		int month = mHelper.getMonth();
		DateFormatSymbols symbols = new DateFormatSymbols();

		canvas.drawColor(Color.WHITE);

		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(Color.BLACK);
		mPaint.setTextSize(line * 0.5f);
		drawCentred(canvas, symbols.getMonths()[month] + " " + year, getWidth() / 2f, line / 2);
		String[] weekdays = symbols.getShortWeekdays();
		mPaint.setColor(Color.DKGRAY);
		for (int column = 0; column < 7; column++) {
			drawCentred(canvas, weekdays[Calendar.SUNDAY + column], (column + 0.5f) * cellW, line * 1.5f);
		}

		Calendar today = Calendar.getInstance();
		boolean todayShown = today.get(Calendar.YEAR) == year && today.get(Calendar.MONTH) == month;
		boolean selectedShown = getYear() == year && getMonth() == month;
		byte[] record = getOneYearRecord(year)[month];
		float radius = Math.min(cellW, line) * 0.4f;

		for (int day = 1; day <= mHelper.getNumberOfDaysInMonth(); day++) {
			float cx = (mHelper.getColumnOf(day) + 0.5f) * cellW;
			float cy = (mHelper.getRowOf(day) + 2.5f) * line;

			if (selectedShown && day == getDay()) {
				mPaint.setStyle(Paint.Style.FILL);
				mPaint.setColor(0xFF9FC8F0);
				canvas.drawCircle(cx, cy, radius, mPaint);
			}
			if (todayShown && day == today.get(Calendar.DAY_OF_MONTH)) {
				mPaint.setStyle(Paint.Style.STROKE);
				mPaint.setStrokeWidth(radius * 0.12f);
				mPaint.setColor(0xFF1F5FA0);
				canvas.drawCircle(cx, cy, radius, mPaint);
			}

			int mark = 0;
			switch (record[day - 1]) {
			case 16:
				mark = Color.GRAY;
				break;
			case 17:
				mark = 0xFF20A020;
				break;
			case 18:
				mark = Color.RED;
				break;
			default:
				break;
			}
			mPaint.setStyle(Paint.Style.FILL);
			if (mark != 0) {
				mPaint.setColor(mark);
				canvas.drawCircle(cx, cy + radius * 0.7f, radius * 0.15f, mPaint);
			}

			mPaint.setColor(Color.BLACK);
			drawCentred(canvas, String.valueOf(day), cx, cy - radius * 0.1f);
		}
	}

	/** Draws text with its middle at (x, y). */
	private void drawCentred(Canvas canvas, String text, float x, float y) {
		canvas.drawText(text, x, y - (mPaint.ascent() + mPaint.descent()) / 2, mPaint);
	}
}
