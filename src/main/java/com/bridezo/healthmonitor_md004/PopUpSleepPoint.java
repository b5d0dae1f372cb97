/*
 * Charts one sleep point per day for a month picked in a MonthSelector, starting from the year and
 * month passed in the launching intent. getPoints rebuilds a SleepPointsByMonth for the selected
 * month, reading each day's .dat file named by its date number. For each file it keeps the point
 * of the group with the longest sleep, and pushes a bar at x = (day + 1) * 10. Picking another
 * month in the selector reruns getPoints through the listener set in onCreate. A touch released
 * outside the window closes the popup, and creating or destroying it repaints TabStatis's chart.
 */
package com.bridezo.healthmonitor_md004;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.MonthDisplayHelper;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Window;

public class PopUpSleepPoint extends Activity {
	private static final String TAG = "PopUpSleepPoint";
	private static final int DAY_NUM = 31;

	private BarChartViewer mChart;
	private MonthSelector mMonthSelector;
	/**
	 * Replaced on every getPoints call; mItems is indexed by day from 0, and updateChart skips any
	 * day beyond its length.
	 */
	private DataProtocol.SleepPointsByMonth sleepPointsByMonth;
	private MonthDisplayHelper mMonthDisplayHelper;
	private int mNumberOfDaysInMonth;

	private int mScreenWidth = -1;
	private int mScreenHeight = -1;

	private GlobalInfo mGlobalInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(GlobalInfo.getDefaultInstance().mDisplayInLandscape ?
				ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE :
				ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		mGlobalInfo = GlobalInfo.getDefaultInstance();

		Display d = getWindowManager().getDefaultDisplay();
		mScreenWidth = d.getWidth();
		mScreenHeight = d.getHeight();

		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.popup_sleep_point);

		Intent intent = getIntent();
		// Used when the extras are missing: year 20 and month 0. The month is passed on to
		// MonthDisplayHelper, which counts months from 0.
		int year = intent.getIntExtra("key_year", 20);
		int month = intent.getIntExtra("key_month", 0);

		mChart = (BarChartViewer) findViewById(R.id.popup_sleep_point_chart);
		mChart.setScaleTextSize(12);
		mMonthSelector = (MonthSelector) findViewById(R.id.popup_month_selector);
		mMonthSelector.set(year, month);
		mMonthSelector
				.setOnMonthSelectedListener(new MonthSelector.OnMonthSelectedListener() {
					@Override
					public void onMonthChange() {
						getPoints();
					}
				});
		mChart.setMaxYScaleTextNum(2);
		// The X range 0..320 holds 31 days at positions 10..310; only days 1, 5, 10, 15, 20, 25
		// and 30 get a label.
		mChart.setXScaleLength(5);
		mChart.setXScaleTextOffset(5);

		mChart.setAxisColor(getResources().getColor(R.color.scale_gray));

		// The first label is empty so the zero line carries no number; the Y range runs to 120,
		// above the top label of 100.
		mChart.setYScalePosition(new float[] { 0, 20, 40, 60, 80, 100 });
		mChart.setYScaleText(new String[] { "", "20", "40", "60", "80", "100" });

		mChart.setXLabel(getResources().getString(R.string.popup_sleep_point_chart_label_x));
		mChart.setYLabel(getResources().getString(R.string.popup_sleep_point_chart_label_y));
		mChart.setRange(0.0f, 320f, 0.0f, 120f);
		mChart.setThreshold(25.0f, 50.0f, 75.0f);
		mChart.setXScalePosition(new float[] { 10, 20, 30, 40, 50, 60, 70, 80, 90, 100,
				110, 120, 130, 140, 150, 160, 170, 180, 190, 200, 210, 220, 230, 240,
				250, 260, 270, 280, 290, 300, 310 });
		mChart.setXScaleText(new String[] { "1", "", "", "", "5", "", "", "", "", "10", "",
				"", "", "", "15", "", "", "", "", "20", "", "", "", "", "25", "", "", "",
				"", "30", "" });

		// Repaints the TabStatis chart behind the popup before this month's points are loaded.
		TabStatis.repaintChart();
		getPoints();
	}

	private void clearChart() {
		mChart.clear();
		mChart.invalidate();
	}

	private void updateChart(int day) {
		// Does nothing before getPoints has built the month object, or for a day index past its
		// item array.
		if (sleepPointsByMonth == null || day > sleepPointsByMonth.mItems.length - 1)
			return;

		float data = sleepPointsByMonth.mItems[day].point;
		Debug.d(TAG, "-----------------:"+data);

		// Day index 0 lands at x 10, the position labelled "1"; index 30 lands at 310.
		mChart.pushOneValue(((day + 1) * 10), data);
		mChart.invalidate();
	}

	private void getPoints() {
		mMonthDisplayHelper = new MonthDisplayHelper(mMonthSelector.getYear(),
				mMonthSelector.getMonth());
		// The loop below runs only over real dates; a 28-day month fills indices 0..27, which is x
		// 10..280.
		mNumberOfDaysInMonth = mMonthDisplayHelper.getNumberOfDaysInMonth();
		clearPoints();
		// n is used only in the log line below.
		int n = (int) (TimeZoneHelper
				.getTimeInZone0Time(mMonthSelector.getYear(), mMonthSelector.getMonth(),
						1) / 1000);
		Debug.w(TAG,"---------:"+n);
		// Each call starts from a fresh object so the previous month's points do not carry over
		// into days without a file.
		sleepPointsByMonth = new DataProtocol.SleepPointsByMonth();
		clearChart();
		for (int i = 0; i < mNumberOfDaysInMonth; i++) {
			// The file name is the date number of day i + 1, found through the zone-0 time in
			// seconds.
			String filename = String.valueOf(TimeZoneHelper
					.getDateNumFromZone0Time((int) (TimeZoneHelper.getTimeInZone0Time(
							mMonthSelector.getYear(), mMonthSelector.getMonth(), i + 1) / 1000)));
			// A null storage path skips file reading, but the day is still charted with the value
			// the new object already holds.
			String path = FileHelper.getPath() != null ? FileHelper.getPath() + filename
					+ ".dat" : null;

			if (path != null) {
				if (FileHelper.isFileExists(path)) {
					sleepPointsByMonth.mItems[i].point = getPointFromLocal(path);
				}
			}
			// Called for every day, with or without a file, so each bar of the month is pushed in
			// day order.
			updateChart(i);
		}
	}

	// returns the sleep point of the group with the longest sleep time
	private float getPointFromLocal(String datfile) {
		// Ties resolve to the later group because the test is >=. For groups (300, 70), (420, 65),
		// (420, 80) the result is 80. A parse failure or an empty group list returns 0.
		float pointnum = 0.0f;
		int maxSleepTime = 0;
		DataProtocol.StatisticsHistoryData mData = new DataProtocol.StatisticsHistoryData(1);

		if (mData.parse(FileHelper.getFileBuffer(datfile))) {
			for (int i = 0; i < mData.mGroups.size(); i++) {
				int sleepTime = mData.mGroups.get(i).mTotalSleepTime;
				float sleepPoint = mData.mGroups.get(i).mSleepPoint;

				if (sleepTime >= maxSleepTime) {
					maxSleepTime = sleepTime;
					pointnum = sleepPoint;
				}
			}
			return pointnum;
		} else
			return pointnum;

	}

	/**
	 * Only replaces the object when one exists; the first call leaves it null.
	 */
	private void clearPoints() {
		if (sleepPointsByMonth != null) {
			sleepPointsByMonth = null;
			sleepPointsByMonth = new DataProtocol.SleepPointsByMonth();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = 0;
		float y = 0;

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			break;
		case MotionEvent.ACTION_MOVE:
			break;
		case MotionEvent.ACTION_UP:
			x = event.getX();
			y = event.getY();

			// close the popup when the touch is released outside of it
			if ((x < 0) || (y < 0) || (event.getRawX() * 2 - x > mScreenWidth)
					|| (event.getRawY() * 2 - y > mScreenHeight)) {
				finish();
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			break;
		}

		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The statistics chart behind the popup is repainted once it closes.
		TabStatis.repaintChart();
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The selected locale is put back before super so the popup keeps the app's language after
		// rotation or other changes.
		newConfig.locale = GlobalInfo.mLocales[GlobalInfo.getDefaultInstance().mLanguageSelect];
		super.onConfigurationChanged(newConfig);

		setRequestedOrientation(GlobalInfo.getDefaultInstance().mDisplayInLandscape ?
				ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE :
				ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
}
