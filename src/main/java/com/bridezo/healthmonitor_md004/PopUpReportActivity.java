/*
 * Shows the sleep report stored in TabTrend.mReportData as one labelled line per figure, and
 * closes itself when a touch is released outside its window. onCreate reads the report once and
 * writes each line, turning each duration into an hour/minute/second string through
 * changeToHourMinSecString. The report must be set before this activity starts; otherwise the text
 * views keep their layout text. Creating and destroying the popup both ask TabTrend to repaint its
 * chart. Orientation follows GlobalInfo's landscape flag, and the selected language is forced back
 * in on every configuration change.
 */
package com.bridezo.healthmonitor_md004;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.TextView;

public class PopUpReportActivity extends Activity {
	private TextView mSleepDuration;
	private TextView mBreathStopTimes;
	private TextView mBreathStopDuration;
	private TextView mHeartStopTimes;
	private TextView mHeartStopDuration;
	private TextView mBreathSlowDuration;
	private TextView mBreathHighDuration;
	private TextView mHeartSlowDuration;
	private TextView mHeartHighDuration;
	private TextView mLeaveTimes;
	private TextView mLeaveDuration;

	/**
	 * Screen size in pixels, read once in onCreate; onTouchEvent compares touch positions against
	 * these, and they stay -1 until then.
	 */
	private int mScreenWidth = -1;
	private int mScreenHeight = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setRequestedOrientation(GlobalInfo.getDefaultInstance().mDisplayInLandscape ?
				ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE :
				ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.popup_report);

		Display d = getWindowManager().getDefaultDisplay();
		mScreenWidth = d.getWidth();
		mScreenHeight = d.getHeight();

		mSleepDuration = (TextView) findViewById(R.id.trend_report_sleep_time);
		mBreathStopTimes = (TextView) findViewById(R.id.trend_report_breath_stop_times);
		mBreathStopDuration = (TextView) findViewById(R.id.trend_report_breath_stop_long);
		mHeartStopTimes = (TextView) findViewById(R.id.trend_report_heart_stop_time);
		mHeartStopDuration = (TextView) findViewById(R.id.trend_report_heart_stop_long);
		mBreathSlowDuration = (TextView) findViewById(R.id.trend_report_breath_low_long);
		mBreathHighDuration = (TextView) findViewById(R.id.trend_report_breath_high_long);
		mHeartSlowDuration = (TextView) findViewById(R.id.trend_report_heart_low_long);
		mHeartHighDuration = (TextView) findViewById(R.id.trend_report_heart_high_long);
		mLeaveTimes = (TextView) findViewById(R.id.trend_report_leave_times);
		mLeaveDuration = (TextView) findViewById(R.id.trend_report_leave_long);
		// The report comes from a static field on TabTrend; when it is null, none of the text
		// views below are filled in.
		DataProtocol.ReportData rd = TabTrend.mReportData;

		if (rd != null) {
			// Sleep duration is multiplied by 60, so it is taken as minutes while every other
			// duration is passed as seconds; 450 becomes 27000 s, which prints as 7 hours 30
			// minutes.
			mSleepDuration.setText(getResources().getString(R.string.trend_report_sleep_time) + changeToHourMinSecString(rd.mSleepDuration * 60));

			mBreathStopTimes.setText(getResources().getString(R.string.trend_report_breath_stop_times)
					+ rd.mBreathStopTimes + getResources().getString(R.string.trend_report_times_string));
			mBreathStopDuration.setText(getResources().getString(R.string.trend_report_breath_stop_long) + changeToHourMinSecString(rd.mBreathStopDuration));

			mHeartStopTimes.setText(getResources().getString(R.string.trend_report_heart_stop_time) + rd.mHeartStopTimes
					+ getResources().getString(R.string.trend_report_times_string));
			mHeartStopDuration.setText(getResources().getString(R.string.trend_report_heart_stop_long) + changeToHourMinSecString(rd.mHeartStopDuration));

			mBreathHighDuration.setText(getResources().getString(R.string.trend_report_breath_high_long) + changeToHourMinSecString(rd.mBreathHighDuration));
			mBreathSlowDuration.setText(getResources().getString(R.string.trend_report_breath_low_long) + changeToHourMinSecString(rd.mBreathSlowDuration));
			mHeartHighDuration.setText(getResources().getString(R.string.trend_report_heart_high_long) + changeToHourMinSecString(rd.mHeartHighDuration));
			mHeartSlowDuration.setText(getResources().getString(R.string.trend_report_heart_low_long) + changeToHourMinSecString(rd.mHeartSlowDuration));

			mLeaveTimes.setText(getResources().getString(R.string.trend_report_leave_times) + rd.mLeaveTimes
					+ getResources().getString(R.string.trend_report_times_string));
			mLeaveDuration.setText(getResources().getString(R.string.trend_report_leave_long) + changeToHourMinSecString(rd.mLeaveDuration));
		}

		TabTrend.repaintChart();
	}

	/**
	 * Builds the text part by part: whole hours when the value reaches 3600, then minutes of the
	 * remainder when at least 60 are left, then seconds only when the total is under an hour. For
	 * example, 3725 gives 1 hour 2 min with the 5 s dropped, 125 gives 2 min 5 s, and 0 gives 0 s.
	 */
	private String changeToHourMinSecString(int second) {
		String str = "";

		if (second >= 3600) {
			str += second / 3600 + getResources().getString(R.string.trend_report_hour_string);
		}
		if ((second % 3600 >= 60)) {
			str += second % 3600 / 60 + getResources().getString(R.string.trend_report_min_string);
		}
		// The second test makes sure a value under a minute, zero included, still prints a seconds
		// part, so the string is never empty.
		if ((second < 3600 && second % 60 > 0) || (second < 60)) {
			str += second % 60 + getResources().getString(R.string.trend_report_sec_string);
		}

		return str;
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
			if ((x < 0) || (y < 0) || (event.getRawX() * 2 - x > mScreenWidth) || (event.getRawY() * 2 - y > mScreenHeight)
					) {
				finish();
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			break;
		default:
			break;
		}

		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// The chart behind the popup is repainted once the popup is gone.
		TabTrend.repaintChart();

	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The locale is replaced before super runs so the base class applies the chosen language
		// rather than the system one; the index is used as it stands in GlobalInfo.
		newConfig.locale = GlobalInfo.mLocales[GlobalInfo.getDefaultInstance().mLanguageSelect];
		super.onConfigurationChanged(newConfig);

		setRequestedOrientation(GlobalInfo.getDefaultInstance().mDisplayInLandscape ?
				ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE :
				ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
}
