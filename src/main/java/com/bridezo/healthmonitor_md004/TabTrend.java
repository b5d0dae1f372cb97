/*
 * Shows one chosen day's overnight breath-rate and heart-rate trends as charts in a paged view,
 * and lets the user move between days. Selecting a day, opening the tab or swiping onto an edge
 * page runs drawAllChart. That method picks either the local .dat file or a Bluetooth download,
 * and both paths end in updateFromBuffer. The buffer is parsed into groups, one data page per
 * group, with an extra page on each side that moves the date back or forward one day. The static
 * chart fields always point at the charts of the page on screen, so every step that swaps pages
 * must rebind them before drawing.
 */
package com.bridezo.healthmonitor_md004;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.exina.android.calendar.CalendarView;
import com.exina.android.calendar.CalendarView.OnDaySelectedListener;
import com.bridezo.healthmonitor_md004.DataProtocol.FileDescription;
import com.bridezo.healthmonitor_md004.DataProtocol.Filebuffer;
import com.bridezo.healthmonitor_md004.DataProtocol.StatisticsHistoryData;
import com.bridezo.healthmonitor_md004.DataProtocol.StatisticsHistoryDataGroup;
import com.bridezo.healthmonitor_md004.DataProtocol.StatisticsItem;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.Date;

public class TabTrend implements TabInterface {
	protected final static String TAG = "TabTrend";
	/**
	 * Toggled by tapping the date text, and set false again whenever a day is picked or the tab is
	 * hidden.
	 */
	public static boolean mIsCalendarViewVisible = false;
	public static int[] breathOffsetPartValues = null;// 呼吸波形状值
	public static int[] heartOffsetPartValues = null;
	public static int[] breathValuePartValues = null;// 波形原始值
	public static int[] heartValuePartValues = null;
	public static DataProtocol.ReportData mReportData = null;// 报告Json数据
	public static boolean mFirstInit = true;
	/**
	 * Each threshold pair is drawn as the chart's low and high lines, and the high value is also
	 * the smallest y-axis top that updateChartData uses.
	 */
	protected final static float HEART_LOW = 50;// 心率门槛
	protected final static float HEART_HIGH = 120;

	protected final static float BREATH_LOW = 8;// 呼吸率门槛
	protected final static float BREATH_HIGH = 30;

	/**
	 * The two chart fields are rebound in initPageView, instantiateItem and onPageSelected, and
	 * stay null until the first data page is built; repaintChart checks for that.
	 */
	public static CalendarView mCalendarView;
	public static WaveChartViewer mTrendBreathChart;
	public static WaveChartViewer mTrendHeartChart;

	/**
	 * Null after a failed parse; otherwise group k is shown on pager position k + 1.
	 */
	private StatisticsHistoryData mData;
	/**
	 * Pager position, where 0 and mPageNum + 1 are the day-changing edge pages and 1 to mPageNum
	 * are data pages.
	 */
	public int mPageIndex;// 页码
	private MyViewPager mViewPager;// 循环滚动控件
	protected int mSelectedYear, mSelectedMonth, mSelectedDay;
	protected byte mSelectState;
	private PageIndicator mIndicator;// 页面指示器
	/**
	 * Count of data pages; it is set only to a positive group count or back to 1, so the adapter
	 * always has at least three positions.
	 */
	private int mPageNum = 1;
	private Button mRefreshDataButton = null;
	private ProgressBar mRefreshDataBar = null;
	private TextView mCalendarTextView;
	private TextView mTrendReportTextView;
	private RefreshDataThread mRefreshDataThread = null;
	private MainActivity mMainActivity;
	private Handler mHandler; // 可在非ui线程中向此处发送信息,进行ui操作
	private GlobalInfo mGlobalInfo;

	public TabTrend(MainActivity mainActivity, Handler handler) {
		mMainActivity = mainActivity;
		mHandler = handler;
		mGlobalInfo = GlobalInfo.getDefaultInstance();
		mFirstInit = true;
		mIndicator = (PageIndicator) mainActivity
				.findViewById(R.id.trend_page_indicator).findViewById(
						R.id.page_indicator);
		mTrendReportTextView = (TextView) mMainActivity
				.findViewById(R.id.trend_report);
		mCalendarTextView = (TextView) mMainActivity
				.findViewById(R.id.layout_calendar).findViewById(
						R.id.calendar_text);
		mRefreshDataButton = (Button) mMainActivity.findViewById(
				R.id.layout_calendar).findViewById(R.id.refresh_data_button);
		mRefreshDataBar = (ProgressBar) mMainActivity.findViewById(
				R.id.layout_calendar).findViewById(
				R.id.refresh_data_progressBar);
		mCalendarView = (CalendarView) mMainActivity.findViewById(
				R.id.layout_calendar).findViewById(R.id.calendar);
		mSelectedYear = mCalendarView.getYear();
		mSelectedMonth = mCalendarView.getMonth();
		mSelectedDay = mCalendarView.getDay();
		GlobalInfo.mSelectedYear = mSelectedYear;
		GlobalInfo.mSelectedMonth = mSelectedMonth;
		GlobalInfo.mSelectedDay = mSelectedDay;
		updateCalendarText();
		mViewPager = (MyViewPager) mMainActivity
				.findViewById(R.id.trend_viewpager);
		mViewPager.setAdapter(mPagerAdapter);
		mViewPager.setOnPageChangeListener(new MyOnPageChangeListener());
		// Three dots to start with: the previous-day page, one data page and the next-day page,
		// with the data page selected.
		mIndicator.setIndicatorNum(mPageNum + 2);
		mIndicator.setSelected(1);
		mCalendarTextView.setClickable(true);
		mCalendarTextView.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (mIsCalendarViewVisible == false) {
					mCalendarView.setVisibility(View.VISIBLE);
					mIsCalendarViewVisible = true;
				} else {
					mCalendarView.setVisibility(View.INVISIBLE);
					mIsCalendarViewVisible = false;
				}
				mSelectState = 0;
				repaintChart();
			}

		});
		mTrendReportTextView.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// mReportData is static and is read by PopUpReportActivity. It falls back to an
				// empty report when no group matches the current page, as on an edge page.
				mReportData = new DataProtocol.ReportData();
				if (mData != null && mPageIndex >= 1
						&& mData.mGroups.size() > (mPageIndex - 1))// index
																	// 从1开始
				{
					mReportData = mData.mGroups.get(mPageIndex - 1).mReport;
				}
				Intent intent = new Intent(mMainActivity,
						PopUpReportActivity.class);
				mMainActivity.startActivity(intent);
			}
		});

		// A picked day hides the calendar, stores the date both here and in GlobalInfo, then
		// reloads the charts for that day.
		mCalendarView.setOnDaySelectedListener(new OnDaySelectedListener() {
			public void onSelected(int selectedYear, int selectedMonth,
					int selectedDay, byte state) {
				mCalendarView.setVisibility(View.INVISIBLE);
				mIsCalendarViewVisible = false;

				mSelectedYear = selectedYear;
				mSelectedMonth = selectedMonth;
				mSelectedDay = selectedDay;
				mSelectState = state;

				GlobalInfo.mSelectedMonth = mSelectedMonth;
				GlobalInfo.mSelectedYear = mSelectedYear;
				GlobalInfo.mSelectedDay = mSelectedDay;

				mCalendarView.setCalendar(mSelectedYear, mSelectedMonth,
						mSelectedDay, false);

				updateCalendarText();
				// drawAllChart can rebuild the pager and rebind the static charts, so the first
				// repaint redraws the old charts and the second redraws whichever charts are bound
				// afterwards.
				repaintChart();
				TabTrend.this.drawAllChart();
				repaintChart();
			}
		});
		// Any running refresh thread is cancelled before a new one starts, so only one thread
		// reports to mRefreshHandler at a time; its MESSAGE_UPDATE_VIEWS puts the button back.
		mRefreshDataButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				updateRefreshViews(View.INVISIBLE, View.VISIBLE);

				if (mRefreshDataThread != null) {
					mRefreshDataThread.cancel();
					mRefreshDataThread = null;
				}
				mRefreshDataThread = new RefreshDataThread(mRefreshHandler,
						mHandler, mCalendarView);
				mRefreshDataThread.start();
			}
		});
	}

	/**
	 * Chooses where the selected day's data comes from: the local file, or a download when the
	 * device holds a longer file or no local copy exists, or a user prompt when the device is
	 * still sampling.
	 */
	private void drawAllChart() {
		Date date = new Date();
		// 先精确到日期
		date.setDate(1);
		date.setYear(mSelectedYear - 1900);
		date.setMonth(mSelectedMonth);
		date.setDate(mSelectedDay);
		date.setHours(0);
		date.setMinutes(0);
		date.setSeconds(0);

		Debug.i(TAG, " klk,date time " + date.getTime());
		Debug.i(TAG, "klk,date year" + date.getYear());
		Debug.i(TAG, "klk,date month" + date.getMonth());
		Debug.i(TAG, "klk,date day" + date.getDate());
		// 当前选择的时间在腕表内的时间
		int selectedTime = (int) (TimeZoneHelper.getTimeInZone0Time(
				mSelectedYear, mSelectedMonth, mSelectedDay) / 1000);
		int selectedDateNum = TimeZoneHelper.getDateNumFromZone0Time(
				selectedTime);
		String datfile = new String(FileHelper.getPath()
				+ String.valueOf(selectedDateNum) + ".dat");

		BlueToothHelper blueToothHelper = BlueToothHelper
				.getDefaultBlueToothHelper(mHandler, null);
		if (blueToothHelper.getState() == BlueToothHelper.STATE_CONNECTED) {
			FileDescription result = new FileDescription();
			try {
				if (DataProtocolBlueTooth.sendGetFileLengthCmd(
						100, selectedDateNum) == true) {
					// 收到返回值
					if (DataProtocolBlueTooth.recvGetFileLength(
							100, 1000, result) == DataProtocol.RECV_OK) {
						Debug.i(TAG, result.fileLength + "");
						// The dialog does not block, so this call returns without loading
						// anything, and the charts update only when the user picks an answer.
						if (result.isSampling == true) {
							showOptionDialog(selectedDateNum);
						} else if (datfile != null
								&& FileHelper.isFileExists(datfile) == true) {
							// A download happens only when the device reports a positive length
							// larger than the local file; equal or shorter lengths keep the local
							// copy.
							if (result.fileLength > 0
									&& result.fileLength > FileHelper
											.getFileLength(datfile)) {
								updateFromServer(selectedDateNum, 0);
							} else {
								updateFromLocal(datfile);
							}
						} else {
							updateFromServer(selectedDateNum, 0);// 首次上传
						}
					} else {
						// Both a failed length reply and a failed send fall back to whatever local
						// file exists.
						updateFromLocal(datfile);// 检查服务器状态超时
					}
				} else {
					updateFromLocal(datfile);
				}

			} catch (IOException e) {
				e.printStackTrace();
				// The error is reported as requestHistoryDataServer reports it, and the local file is
				// shown as on the other failures.
				mHandler.obtainMessage(BlueToothHelper.MESSAGE_CONNECTION_LOST).sendToTarget();
				updateFromLocal(datfile);
			}

		} else {// 查看历史数据
			// With no connection, updateFromServer posts MESSAGE_BLUETOOTH_NOT_CONNECTED and
			// passes a null buffer on to updateFromBuffer.
			if (datfile != null && FileHelper.isFileExists(datfile) == true) {
				updateFromLocal(datfile);
			} else {
				updateFromServer(selectedDateNum, 0);// 首次上传
			}
		}
	}

	/**
	 * Both answers fetch the file, but the no-stop answer's result is never written to disk by
	 * updateFromServer, so the local file stays as it was.
	 */
	public void showOptionDialog(final int selectedDateNum) {

		Dialog alertDialog = new AlertDialog.Builder(mMainActivity).setIcon(
				android.R.drawable.ic_dialog_alert)
				.setTitle(
						mMainActivity.getResources().getString(
								R.string.alert_diag_title))
				.setMessage(
						mMainActivity.getResources().getString(
								R.string.trend_is_sampling))
				.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
								// 同步到最新
								updateFromServer(selectedDateNum, FileDescription.GET_FILE_WITH_STOP_SAMPLER);
							}
						}).setNegativeButton(R.string.no,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
								updateFromServer(selectedDateNum, FileDescription.GET_FILE_WITHOUT_STOP_SAMPLER);
							}
						}).create();
		alertDialog.show();
	}

	/**
	 * On success the pager is rebuilt with one data page per group plus the two edge pages, and
	 * opens on the first group; on failure it shows one empty data page.
	 */
	protected void updateFromBuffer(ByteBuffer buffer) {

		mData = new StatisticsHistoryData();
		boolean isParseOK = mData.parse(buffer);
		if (isParseOK == true && mData.mGroups.size() > 0) {// 成功
			mPageNum = mData.mGroups.size();
			mPageIndex = 1;
			initPageView(mPageNum + 2, mPageIndex);
			// Page index 1 maps to group 0.
			updateChartData(mData, mPageIndex - 1);
			if (mData.IsNormal() == true) {
				// restoreRecord marks the day as 17 when the data is normal, 18 when it is not,
				// and 16 when no data parsed. It is skipped when mSelectState already holds that
				// mark. Clicking the date text or paging to another day resets mSelectState to 0,
				// so the next load always re-marks the day.
				if (mSelectState != 17) {
					CalendarView.restoreRecord(mSelectedYear, mSelectedMonth,
							mSelectedDay, (byte) 17);
					mCalendarView.reDrawCells();
				}
			} else {
				if (mSelectState != 18) {
					CalendarView.restoreRecord(mSelectedYear, mSelectedMonth,
							mSelectedDay, (byte) 18);
					mCalendarView.reDrawCells();
				}
			}
		} else {// 失败
			mData = null;
			mPageNum = 1;// 不可以设置为0，否则界面无法刷新
			mPageIndex = 1;
			initPageView(mPageNum + 2, mPageIndex);
			// These are the charts that initPageView has just rebound to the new page 1, so the
			// cleared charts are the visible ones.
			mTrendBreathChart.clear();
			mTrendHeartChart.clear();
			repaintChart();

			if (mSelectState != 16) {
				CalendarView.restoreRecord(mSelectedYear, mSelectedMonth,
						mSelectedDay, (byte) 16);
				mCalendarView.reDrawCells();
			}
		}
	}

	protected void updateFromLocal(String datfile) {
		updateFromBuffer(FileHelper.getFileBuffer(datfile));
	}

	/**
	 * Returns null only when Bluetooth is not connected; otherwise returns the Filebuffer filled
	 * by recvGetFile. A send failure, a timeout, any other receive result or an IOException each
	 * posts its own message to mHandler.
	 */
	protected Filebuffer requestHistoryDataServer(int date, int state) {
		Filebuffer filebuffer = null;

		BlueToothHelper blueToothHelper = BlueToothHelper
				.getDefaultBlueToothHelper(mHandler, null);
		if (blueToothHelper.getState() != BlueToothHelper.STATE_CONNECTED) {
			Debug.i(TAG, "klk,blueTooth is not connected");

			mHandler.obtainMessage(BlueToothHelper.MESSAGE_BLUETOOTH_NOT_CONNECTED).sendToTarget();
		} else {

			filebuffer = new Filebuffer();
			try {

				if (DataProtocolBlueTooth.sendGetFileCmd(
						100, date, state) == true) {
					// 收到返回值

					switch (DataProtocolBlueTooth.recvGetFile(
							100, 5000, filebuffer)) {
					case DataProtocol.RECV_OK:
						break;
					case DataProtocol.RECV_TIMEOUT:
						mHandler.obtainMessage(BlueToothHelper.MESSAGE_TIMEOUT).sendToTarget();
						break;
					// Any receive result other than OK or timeout is reported as no data.
					default:
						mHandler.obtainMessage(BlueToothHelper.MESSAGE_NO_DATA).sendToTarget();
						break;
					}

				} else {
					mHandler.obtainMessage(BlueToothHelper.MESSAGE_NO_DATA).sendToTarget();
				}

			} catch (IOException e) {
				mHandler.obtainMessage(BlueToothHelper.MESSAGE_CONNECTION_LOST).sendToTarget();
			}
		}

		return filebuffer;

	}

	/**
	 * Downloads and displays one day's file. It saves the file to disk only when a buffer arrived,
	 * a storage path exists and the request was not the one that leaves sampling running.
	 */
	protected void updateFromServer(int date, int state) {

		Filebuffer filebuffer = requestHistoryDataServer(date, state);
		if (state != FileDescription.GET_FILE_WITHOUT_STOP_SAMPLER && filebuffer != null && filebuffer.mBuffer != null
				&& FileHelper.getPath() != null) {
			FileHelper.saveFile(filebuffer);
		}
		// A null Filebuffer is passed on as a null buffer, which updateFromBuffer must handle.
		ByteBuffer buffer = null;
		if (filebuffer != null) {
			buffer = filebuffer.mBuffer;
		}
		updateFromBuffer(buffer);
	}

	/**
	 * 初始化viewpager
	 * 
	 * @param pageNum 初始化的页数
	 * @param initPageIndex 初始化到第几页
	 */
	protected void initPageView(int pageNum, int initPageIndex) {
		Debug.d(TAG, "group count=" + pageNum);
		// Callers pass mPageNum + 2, which is at least 3, so this guard only protects other
		// callers.
		if (pageNum >= 1) {
			mIndicator.setIndicatorNum(pageNum);
			// Setting the adapter again makes the pager rebuild its pages from the new getCount.
			mViewPager.setAdapter(mPagerAdapter);
			mIndicator.setSelected(initPageIndex);
			mViewPager.invalidate();
			// The adapter puts position p at child index p % 3, so child 1 holds position 1, the
			// first data page.
			mTrendBreathChart = (WaveChartViewer) mViewPager.getChildAt(1)
					.findViewById(R.id.trend_breath_chart);
			mTrendHeartChart = (WaveChartViewer) mViewPager.getChildAt(1)
					.findViewById(R.id.trend_heart_chart);
			mTrendBreathChart.setOnLongClickListener(mLongClickListener);
			mTrendBreathChart.setOnTouchListener(mOnTouchListener);
			mTrendHeartChart.setOnLongClickListener(mLongClickListener);
			mTrendHeartChart.setOnTouchListener(mOnTouchListener);
			mViewPager.setCurrentItem(initPageIndex);
		}
	}

	/**
	 * Fills both charts from group pagepos, one point per item at one-minute steps, and then sets
	 * axis ranges and hour ticks. Nothing is drawn when pagepos is past the last group or result
	 * is null.
	 */
	protected void updateChartData(StatisticsHistoryData result, int pagepos) {
		if (result != null) {
			mTrendBreathChart.clear();
			mTrendHeartChart.clear();

			if (pagepos < result.mGroups.size()) {
				StatisticsHistoryDataGroup data = result.mGroups.get(pagepos);
				Debug.d(TAG, "data start Time:  " + data.mStartTime);
				Debug.d(TAG, "data items count: " + data.mItemsCount);
				Debug.d(TAG, "data mSampleRate:  " + data.mSampleRate);
				Debug.d(TAG, "data items size:  " + data.mItems.size());
				long startTime = data.mStartTime * ((long) 1000);
				Date date = new Date();
				date.setTime(TimeZoneHelper.changeFromZone0Time(startTime));
				Debug.d(TAG, "TIME startTime  " + data.mStartTime);// 秒
				Debug.d(TAG, "TIME startTime date " + date.getTime());
				Debug.d(TAG, "TIME startTime year " + date.getYear());// 校准1900
				Debug.d(TAG, "TIME startTime month " + date.getMonth());// 从0开始，01月，02月
				Debug.d(TAG, "TIME startTime day " + date.getDate());
				Debug.d(TAG, "TIME startTime hour " + date.getHours());
				Debug.d(TAG, "TIME startTime MINUTE " + date.getMinutes());
				Debug.d(TAG, "TIME startTime SECOND " + date.getSeconds());

				int xTab = 1;// 显示间隔 是1分钟
				float yMax;
				int xMax, xMin;
				int max_heart = 0;
				int max_breath = 0;
				int i;
				StatisticsItem item;
				int breath, heart;
				for (i = 0; i < data.mItems.size(); i++) {
					item = data.mItems.get(i);
					breath = item.mBreathRate;
					heart = item.mHeartRate;
					mTrendBreathChart.pushOneValue(i * xTab, breath);
					mTrendHeartChart.pushOneValue(i * xTab, heart);
					if (heart > max_heart)
						max_heart = heart;
					if (breath > max_breath)
						max_breath = breath;
				}

				int startMin = date.getMinutes();
				int startHour = date.getHours();// 仅仅小时
				xMax = data.mItems.size() * xTab;
				xMin = 0;
				// x轴范围至少显示60分钟
				float xRange = xMax > 60 ? xMax : 60;
				// The y top is the larger of the highest value and the high threshold, plus
				// headroom: 10 for breath and 50 for heart.
				yMax = max_breath > BREATH_HIGH ? max_breath : BREATH_HIGH;
				mTrendBreathChart.setRange(xMin, xRange, xMin, yMax + 10);
				yMax = max_heart > HEART_HIGH ? max_heart : HEART_HIGH;
				mTrendHeartChart.setRange(xMin, xRange, xMin, yMax + 50);
				// xMax is shifted by the start minute so the tick count covers the span from the
				// whole hour before the data. For example, 90 items starting at 22:15 give 105.
				xMax = xMax + startMin;
				// 1.设置x轴刻度 30,60,120 分钟显示一次
				// 2.x轴刻度坐标
				// 3.再设置x轴刻度的文字
				int temp_step = 0;
				int X_SCALE_NUM = 0;
				int x_temp = 0;
				// This rounds up to whole hours, so 105 minutes gives 2.
				if (xMax % 60 > 0)
					x_temp = xMax / 60 + 1;
				else
					x_temp = xMax / 60;
				// Under 4 hours uses half-hour ticks (2 hours gives 5 ticks). 4 to 12 hours uses
				// hourly ticks, one per hour plus one. Over 12 hours replaces that with two-hour
				// ticks, so 14 hours gives (14 - 12) / 2 + 7 = 8.
				if (x_temp < 4) {
					temp_step = 30;// 分钟级长
					X_SCALE_NUM = x_temp * 2 + 1;
				}
				if (x_temp >= 4) {
					temp_step = 60;// 小时级长
					X_SCALE_NUM = x_temp + 1;
				}

				if (x_temp > 12) {
					temp_step = 120;
					X_SCALE_NUM = (x_temp - 12) / 2 + 7;
				}
				float xPositons[] = new float[X_SCALE_NUM];
				String xScales[] = new String[X_SCALE_NUM];

				// The first tick sits at minus the start minute, which is the whole hour before
				// the first sample at x = 0.
				xPositons[0] = -startMin;
				xMin = 0;
				if (temp_step == 30) {// 显示到分钟
					xScales[0] = new String(String.format("%02d", startHour)
							+ ":00");
				} else
					// 显示到小时，忽略分钟
					xScales[0] = new String(String.format("%02d", startHour));

				// Continuing the 22:15 example, the ticks fall at -15, 15, 45, 75 and 105 and read
				// 22:00, 22:30, 23:00, 23:30 and 00:00.
				for (i = 1; i < X_SCALE_NUM; i++) {
					xPositons[i] = xPositons[i - 1] + temp_step;
					xMin += temp_step;
					// Whole hours carry from the minute counter into the hour. One subtraction of
					// 24 is enough because a step is at most 120 minutes.
					startHour += (xMin / 60);
					if (startHour >= 24) {
						startHour -= 24;
					}
					xMin = xMin % 60;
					// With 60- or 120-minute steps the minute counter is always 0 after the
					// modulo, so the ":30" label is reached only with 30-minute steps.
					if (xMin == 0) {
						if (temp_step == 30) {// 显示到分钟
							xScales[i] = new String(String.format("%02d",
									startHour) + ":00");
						} else
							// 显示到小时，忽略分钟
							xScales[i] = new String(String.format("%02d",
									startHour));
					} else {
						xScales[i] = new String(String.format("%02d", startHour)
								+ ":30");
					}
				}
				mTrendBreathChart.setXScalePosition(xPositons);
				mTrendHeartChart.setXScalePosition(xPositons);
				mTrendBreathChart.setXScaleText(xScales);
				mTrendHeartChart.setXScaleText(xScales);
				
				//完成轴刻度
				repaintChart();
			}
		}
	}

	/**
	 * Static and null-checked because the charts are bound only once a data page exists.
	 */
	public static void repaintChart() {
		if (mTrendHeartChart != null)
			mTrendHeartChart.invalidate();
		if (mTrendBreathChart != null)
			mTrendBreathChart.invalidate();
	}

	/**
	 * The month is stored zero-based, so a stored month of 0 shows as 1.
	 */
	protected void updateCalendarText() {
		if (mCalendarTextView != null)
			mCalendarTextView.setText(mSelectedYear + "-" + (mSelectedMonth + 1)
					+ "-" + mSelectedDay);
	}

	/**
	 * Receives RefreshDataThread's messages on the thread that created this handler. It restores
	 * the refresh button when the refresh ends and redraws the calendar on request.
	 */
	private final Handler mRefreshHandler = new Handler() {
		@Override
		@SuppressLint({"SimpleDateFormat", "UseValueOf"})
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case RefreshDataThread.MESSAGE_UPDATE_VIEWS:
				updateRefreshViews(View.VISIBLE, View.INVISIBLE);
				break;
			case RefreshDataThread.MESSAGE_REDRAW:
				if (mCalendarView != null)
					mCalendarView.invalidate();
				break;

			default:
				break;
			}
		}
	};

	private void updateRefreshViews(int refreshButtonVisibility,
			int refreshBarVisibility) {
		if (mRefreshDataButton != null)
			mRefreshDataButton.setVisibility(refreshButtonVisibility);
		if (mRefreshDataBar != null)
			mRefreshDataBar.setVisibility(refreshBarVisibility);
	}

	private void cancel() {
		if (mRefreshDataThread != null) {
			mRefreshDataThread.cancel();
			mRefreshDataThread = null;
		}
	}

	/**
	 * Positions run from 0 to mPageNum + 1: the previous-day layout, then one trend layout per
	 * group, then the next-day layout. At most three child views exist, and position p always sits
	 * at child index p % 3.
	 */
	private PagerAdapter mPagerAdapter = new PagerAdapter() {
		// Views are not removed here; instantiateItem replaces whatever holds the slot when it
		// reuses it.
		public void destroyItem(View arg0, int arg1, Object arg2) {
			Debug.i(TAG, "destroy = " + arg1);
		}

		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		public int getCount() {
			return mPageNum + 2;
		}

		public Object instantiateItem(View arg0, int arg1) {
			Debug.i(TAG, "position = " + arg1 + ", child count = "
					+ ((ViewPager) arg0).getChildCount());

			// 子View复用
			if (((ViewPager) arg0).getChildCount() == 3) {
				((ViewPager)arg0).removeViewAt(arg1%3);
			}
			View view;
			if (arg1 == 0)
				view = View.inflate(mMainActivity, R.layout.page_prev, null);
			else if (arg1 == mPageNum + 1)
				view = View.inflate(mMainActivity, R.layout.page_next, null);
			else
				view = View.inflate(mMainActivity, R.layout.page_trend, null);
			((ViewPager) arg0).addView(view,arg1 % 3);// 注意位置
			// Only data pages get chart styling. The static charts are bound here just once, on
			// first setup, for position 1; later bindings happen in initPageView and
			// onPageSelected.
			if (arg1 > 0 && arg1 < mPageNum + 1) {
				initView(view);
				if (mFirstInit == true && arg1 == 1) {
					mTrendBreathChart = (WaveChartViewer) mViewPager
							.getChildAt(1).findViewById(R.id.trend_breath_chart);
					mTrendHeartChart = (WaveChartViewer) mViewPager
							.getChildAt(1).findViewById(R.id.trend_heart_chart);
					mTrendBreathChart.setOnLongClickListener(mLongClickListener);
					mTrendBreathChart.setOnTouchListener(mOnTouchListener);
					mTrendHeartChart.setOnLongClickListener(mLongClickListener);
					mTrendHeartChart.setOnTouchListener(mOnTouchListener);
					mFirstInit = false;
				}
			}
			return view;
		}

		// Sets default styling and a default 740-minute x range with twelve hourly ticks labelled
		// 1 to 12. updateChartData later replaces the ranges and x ticks with ones fitted to the
		// data.
		private void initView(View layout) {
			WaveChartViewer temp;
			Resources res = mMainActivity.getResources();
			temp = (WaveChartViewer) layout.findViewById(R.id.trend_heart_chart);
			temp.setAxisColor(res.getColor(R.color.scale_gray));
			temp.setAxisWidth(2);
			temp.setScaleTextColor(res.getColor(R.color.scale_text_gray));
			temp.setWaveColor(Color.BLUE);
			temp.setRange(0, 12 * 60 + 20, 0, 270);

			temp = (WaveChartViewer) layout.findViewById(R.id.trend_breath_chart);
			temp.setAxisColor(res.getColor(R.color.scale_gray));
			temp.setAxisWidth(2);
			temp.setScaleTextColor(res.getColor(R.color.scale_text_gray));
			temp.setWaveColor(Color.BLUE);
			temp.setRange(0, 12 * 60 + 20, 0, 100);

			float[] xScalePosition = new float[12];
			int[] xScaleText = new int[12];
			for (int i = 0; i < 12; i++) {
				xScalePosition[i] = (i + 1) * 60;
				xScaleText[i] = i + 1;// 1....12
			}
			WaveChartViewer chart = (WaveChartViewer) layout
					.findViewById(R.id.trend_heart_chart);
			chart.setXScalePosition(xScalePosition);
			chart.setXScaleText(xScaleText);
			chart.setYScalePosition(new float[] { 0, 50, 100, 150, 200, 250 });
			chart.setYScaleText(new String[] { "   0", "  50", " 100", " 150",
					" 200", " 250", });
			chart.setThresholdLow(HEART_LOW);
			chart.setThresholdHigh(HEART_HIGH);
			chart.setXLabel(mMainActivity.getResources().getString(
					R.string.hour_t));
			chart.setYLabel(mMainActivity.getResources().getString(
					R.string.times_per_min));

			chart = (WaveChartViewer) layout.findViewById(R.id.trend_breath_chart);
			chart.setXScalePosition(xScalePosition);
			chart.setXScaleText(xScaleText);
			chart.setYScalePosition(new float[] { 0, 20, 40, 60, 80 });
			chart.setYScaleText(new String[] { "   0", "  20", " 40", " 60",
					" 80", });
			chart.setThresholdLow(BREATH_LOW);
			chart.setThresholdHigh(BREATH_HIGH);
			chart.setXLabel(mMainActivity.getResources().getString(
					R.string.hour_t));
			chart.setYLabel(mMainActivity.getResources().getString(
					R.string.times_per_min));
		}
	};

	/**
	 * Swiping onto an edge page moves the selected day and reloads; swiping between data pages
	 * only redraws from the group already parsed.
	 */
	public class MyOnPageChangeListener implements OnPageChangeListener {

		public void onPageScrollStateChanged(int arg0) {
		}

		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		public void onPageSelected(int arg0) {
			Debug.i(TAG, "Select Page " + arg0);
			Debug.i(TAG, "current item " + mViewPager.getCurrentItem());
			mPageIndex = arg0;
			Calendar cal = mCalendarView.getDate();
			// The month is read before the day is moved, so setCalendar learns whether stepping
			// one day crossed into another month.
			int oldMonth = cal.get(Calendar.MONTH);
			if (mPageIndex == 0) {
				// Calendar.add rolls over month and year boundaries, so stepping back from the
				// first of a month lands on the last day of the previous month.
				cal.add(Calendar.DAY_OF_MONTH, -1);
			} else if (mPageIndex == mPageNum + 1) {
				cal.add(Calendar.DAY_OF_MONTH, 1);
			}
			if (mPageIndex == 0 || mPageIndex == mPageNum + 1) {
				mSelectedYear = cal.get(Calendar.YEAR);
				mSelectedMonth = cal.get(Calendar.MONTH);
				mSelectedDay = cal.get(Calendar.DAY_OF_MONTH);
				mSelectState = 0;

				GlobalInfo.mSelectedYear = mSelectedYear;
				GlobalInfo.mSelectedMonth = mSelectedMonth;
				GlobalInfo.mSelectedDay = mSelectedDay;
				if (mCalendarView != null) {
					mCalendarView.setCalendar(mSelectedYear, mSelectedMonth,
							mSelectedDay, oldMonth == mSelectedMonth ? false
									: true);
				}
				updateCalendarText();
				repaintChart();
				TabTrend.this.drawAllChart();
				repaintChart();
			} else {
				// The page just selected lives at child index arg0 % 3, so the static charts are
				// rebound to it before it is drawn.
				mTrendBreathChart = (WaveChartViewer) mViewPager.getChildAt(
						arg0 % 3).findViewById(R.id.trend_breath_chart);
				mTrendHeartChart = (WaveChartViewer) mViewPager.getChildAt(
						arg0 % 3).findViewById(R.id.trend_heart_chart);
				mTrendBreathChart.setOnLongClickListener(mLongClickListener);
				mTrendBreathChart.setOnTouchListener(mOnTouchListener);
				mTrendHeartChart.setOnLongClickListener(mLongClickListener);
				mTrendHeartChart.setOnTouchListener(mOnTouchListener);
				// 更新显示的page为那一夜
				mIndicator.setSelected(mPageIndex);
				if (mData != null) {
					// Data page arg0 shows group arg0 - 1.
					TabTrend.this.updateChartData(mData, mPageIndex - 1); // 选择那一夜
				}

			}
		}
	}

	View.OnLongClickListener mLongClickListener = new View.OnLongClickListener() {

		public boolean onLongClick(View v) {
			// Returning false leaves the long press unconsumed.
			return false;
		}
	};

	View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {

		public boolean onTouch(View v, MotionEvent event) {
			// The chart's processTouchEvent decides whether the touch is consumed.
			return ((WaveChartViewer) v).processTouchEvent(event);
		}

	};

	@Override
	public void activate() {
		mMainActivity.findViewById(R.id.layout_trend).setVisibility(
				View.VISIBLE);
		updateRefreshViews(View.VISIBLE, View.INVISIBLE);
		cancel();
		if (GlobalInfo.mSelectedYear != 0) {
			mSelectedYear = GlobalInfo.mSelectedYear;
			mSelectedMonth = GlobalInfo.mSelectedMonth;
			mSelectedDay = GlobalInfo.mSelectedDay;
		} else {
			mSelectedYear = mCalendarView.getYear();
			mSelectedMonth = mCalendarView.getMonth();
			mSelectedDay = mCalendarView.getDay();
		}
		if (mCalendarView != null) {
			mCalendarView.setCalendar(mSelectedYear, mSelectedMonth,
					mSelectedDay);
		}
		updateCalendarText();
		repaintChart();
		TabTrend.this.drawAllChart();
		repaintChart();
	}

	@Override
	public void disActivate() {
		mMainActivity.findViewById(R.id.layout_trend).setVisibility(
				View.INVISIBLE);
		mCalendarView.setVisibility(View.INVISIBLE);
		mIsCalendarViewVisible = false;
		cancel();
	}

	@Override
	public int getCurrentTabId() {
		return 1;
	}

}
