/*
 * Shows one day's sleep statistics in a paged chart tab. A day gets selected in the calendar
 * popup, by swiping to an edge page of the pager, or from the shared GlobalInfo fields.
 * drawAllChart then decides whether to fetch that day's .dat file over Bluetooth or read the local
 * copy. Every path ends in updateFromBuffer, which parses the groups, sizes the pager to one page
 * per group plus a previous-day and next-day page, and fills the bar chart, pie chart and text
 * views. The pager holds three child slots, and the chart view fields are re-pointed to the
 * current slot on each page change.
 */
package com.bridezo.healthmonitor_md004;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.exina.android.calendar.CalendarView;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * The statistics tab: activate loads the selected day and shows the layout, and disActivate hides
 * both the layout and the calendar popup.
 */
public class TabStatis implements TabInterface{
	protected static final String TAG = "TabStatis";
	/**
	 * Top of the quality scale; the bar chart's y range adds 10 above it.
	 */
	private static final int MAX_QUALITY_VALUE = 100;

	/**
	 * Number of data groups for the selected day. The pager count is mPageNum + 2 because position
	 * 0 and position mPageNum + 1 are the previous-day and next-day pages. It starts at 1, so
	 * before any data arrives the pager has three pages.
	 */
	private int mPageNum = 1;
	/**
	 * Pager position of the shown data page, so the group index is mPageIndex - 1.
	 */
	private int mPageIndex = 0;
	protected int mSelectedYear;
	protected int mSelectedMonth;
	protected int mSelectedDay;
	/**
	 * Shared with the calendar text click handler; true while the calendar popup is shown.
	 */
	public static boolean mIsCalendarViewVisible;
	/**
	 * The constructor sets this to true, and instantiateItem clears it after binding the chart
	 * fields to child 1 the first time position 1 is built.
	 */
	public static boolean mFirstInit = true;

	private PageIndicator mIndicator;
	private TextView mSleepTimeTextView;
	private TextView mSleepPointTextView;
	private PointStar mPointStar;
	private GlobalInfo mGlobalInfo;
	/**
	 * Static so the static repaintChart can reach them; they are re-pointed whenever another pager
	 * slot becomes current.
	 */
	public static BarChartViewer mSleepBarCharView;
	public static PieChartViewer mSleepPieCharView;
	public static CalendarView mCalendarView;
	private TextView mCalendarTextView;

	protected String mLocalDBFileName = null;
	private DataProtocol.StatisticsHistoryData mData;
	private TextView mSleepPointReport;
	private MyViewPager  mViewPager;
	private Handler mHandler;
	

	private Button mRefreshDataButton = null;
	private ProgressBar mRefreshDataBar = null;
	private RefreshDataThread mRefreshDataThread = null;
	protected boolean mIsLocalFileExists;
	/**
	 * State byte for the selected day as reported by the calendar. updateFromBuffer compares it
	 * with 16, 17 and 18 and calls restoreRecord only when it differs. Paging and calendar
	 * toggling reset it to 0, which differs from all three.
	 */
	protected byte mSelectState;
	private MainActivity mMainActivity;
	
	/**
	 * Quality bands are up to 25, 26 to 50, 51 to 75 and above 75. They drive the pie buckets, the
	 * bar chart's y labels and its thresholds.
	 */
	static final int THRES1 = 25;
	static final int THRES2 = 50;
	static final int THRES3 = 75;
	


	/**
	 * Created without a looper, so it handles RefreshDataThread messages on the thread that
	 * constructs this tab.
	 */
	private final Handler mRefreshHandler = new Handler() {
		@SuppressLint({ "SimpleDateFormat", "UseValueOf" })
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			
			case RefreshDataThread.MESSAGE_UPDATE_VIEWS: // refresh complete
				updateRefreshViews(View.VISIBLE, View.INVISIBLE);
				break;
				
			case RefreshDataThread.MESSAGE_REDRAW: // refresh calendar
				if (mCalendarView != null)
					mCalendarView.invalidate();

				break;
			default:

				break;
			}
		}
	};

	/**
	 * All views are looked up through the activity, so its layout must already be set. The
	 * selected date starts at the calendar's current day and is copied to GlobalInfo, where
	 * activate reads it back.
	 */
	public TabStatis(MainActivity mainActivity, Handler handler) {
		mMainActivity = mainActivity;
		mGlobalInfo = GlobalInfo.getDefaultInstance(); 
		mHandler = handler;
		mFirstInit = true;
		
		
		mIndicator = (PageIndicator) mainActivity.findViewById(R.id.statis_page_indicator).findViewById(R.id.page_indicator);
		mCalendarTextView  = (TextView) mMainActivity.findViewById(R.id.layout_statis).findViewById(R.id.statis_layout_calendar).findViewById(R.id.calendar_text);
		mCalendarView = (CalendarView) mMainActivity.findViewById(R.id.layout_statis).findViewById(R.id.statis_layout_calendar).findViewById(R.id.calendar);
		mRefreshDataButton = (Button) mMainActivity.findViewById(R.id.statis_layout_calendar).findViewById(R.id.refresh_data_button);
		mRefreshDataBar = (ProgressBar) mMainActivity.findViewById(R.id.statis_layout_calendar).findViewById(R.id.refresh_data_progressBar);
		mSelectedYear = mCalendarView.getYear();
		mSelectedMonth = mCalendarView.getMonth();
		mSelectedDay = mCalendarView.getDay();
		GlobalInfo.mSelectedYear = mSelectedYear;
		GlobalInfo.mSelectedMonth = mSelectedMonth;
		GlobalInfo.mSelectedDay = mSelectedDay;

		updateCalendarText();

		mViewPager  =   (MyViewPager) mMainActivity.findViewById(R.id.statis_viewpager);
		mViewPager.setAdapter(mPagerAdapter);
		mViewPager.setOnPageChangeListener(new MyOnPageChangeListener());
		
		// With the initial mPageNum of 1 this gives three dots, with position 1 (the only data
		// page) selected.
		mIndicator.setIndicatorNum(mPageNum + 2);
		mIndicator.setSelected(1);

		mCalendarTextView.setClickable(true);
		mCalendarTextView.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				if (!TabStatis.mIsCalendarViewVisible) {
					TabStatis.mCalendarView.setVisibility(View.VISIBLE);
					mIsCalendarViewVisible = true;
				} else {
					mCalendarView.setVisibility(View.INVISIBLE);
					mIsCalendarViewVisible = false;
				}
				// Resetting to 0 makes the next updateFromBuffer rewrite the calendar record for
				// the day it loads.
				mSelectState  = 0;
				repaintChart();
			}
		});
		mSleepPointReport = (TextView) mMainActivity.findViewById(R.id.statis_report);
		mSleepPointReport.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				Intent intent = new Intent(mMainActivity, PopUpSleepPoint.class);
				// Only year and month are passed, with the month in the calendar's zero-based
				// form.
				intent.putExtra("key_year", mSelectedYear);
				intent.putExtra("key_month", mSelectedMonth);
				mMainActivity.startActivity(intent);
			}
		});
		
		mCalendarView.setOnDaySelectedListener(new CalendarView.OnDaySelectedListener() {
			// Hides the popup, stores the chosen date and its state, and mirrors the date into
			// GlobalInfo so activate restores the same day. It then reloads the charts for that
			// day.
			public void onSelected(int year, int month, int day, byte state) {
				TabStatis.mCalendarView.setVisibility(View.INVISIBLE);
				mIsCalendarViewVisible = false;

				mSelectedYear = year;
				mSelectedMonth = month;
				mSelectedDay = day;
				mSelectState  = state;
				GlobalInfo.mSelectedMonth = mSelectedMonth;
				GlobalInfo.mSelectedYear = mSelectedYear;
				GlobalInfo.mSelectedDay = mSelectedDay;

				// Passes false as the last argument; the page-change handler passes true only when
				// the month changes.
				mCalendarView.setCalendar(mSelectedYear, mSelectedMonth, mSelectedDay, false); 

				updateCalendarText();

				repaintChart();
				
				drawAllChart();
				
				repaintChart();
			}
		});
		
		
		mRefreshDataButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Hides the button and shows the progress bar until MESSAGE_UPDATE_VIEWS reverses
				// it. Any earlier thread is cancelled first, so at most one refresh thread started
				// here is running.
				updateRefreshViews(View.INVISIBLE, View.VISIBLE);

				if (mRefreshDataThread != null){
					mRefreshDataThread.cancel();
					mRefreshDataThread = null;
				}
			
				mRefreshDataThread = new RefreshDataThread(mRefreshHandler, mHandler, mCalendarView);
				mRefreshDataThread.start();
			}
		});
	}
	
	

	/**
	 * Chooses the data source for the selected day. When connected, the device is asked for the
	 * file's length and sampling state. A sampling device leads to the option dialog. A device
	 * file longer than the local copy, or no local copy at all, leads to a fetch with flag 0.
	 * Every other case, including a failed query, reads the local file. When not connected, a
	 * missing local file still goes to updateFromServer, which then posts
	 * MESSAGE_BLUETOOTH_NOT_CONNECTED and passes null on.
	 */
	private void drawAllChart(){
		Date date = new Date();
		// The Date is built only for the log lines below. Setting day 1 first keeps setMonth from
		// rolling over: if today is the 31st and the target month is February, setting the month
		// first would land in March.
		date.setDate(1); 
		date.setYear(mSelectedYear - 1900);
		date.setMonth(mSelectedMonth);
		date.setDate(mSelectedDay);
		date.setHours(0);
		date.setMinutes(0);
		date.setSeconds(0);
		Debug.i(TAG, "date time " + date.getTime());
		
		Debug.i(TAG, "date year"
				+ date.getYear());
		Debug.i(TAG, "date month"
				+ date.getMonth());
		Debug.i(TAG, "date day" 
				+ date.getDate());

		// Milliseconds from the zone-0 helper are divided down to seconds before being narrowed to
		// int.
		int timeStamp = (int) (TimeZoneHelper.getTimeInZone0Time(mSelectedYear, mSelectedMonth, mSelectedDay) / 1000);
		int dateNum = TimeZoneHelper.getDateNumFromZone0Time(timeStamp);
		// The local cache file is named after dateNum, under FileHelper's path.
		String localDatFileName = FileHelper.getPath() + String.valueOf(dateNum) + ".dat";
		BlueToothHelper blueToothHelper = BlueToothHelper.getDefaultBlueToothHelper(mHandler, null);
		
		if (blueToothHelper.getState() == BlueToothHelper.STATE_CONNECTED){ // connected
			//向机器请求该日文件
			DataProtocol.FileDescription fileDesc = new DataProtocol.FileDescription();
			try{
				if (DataProtocolBlueTooth.sendGetFileLengthCmd(100, dateNum)){
					int result = DataProtocolBlueTooth.recvGetFileLength(100, 1000, fileDesc);

					if (result == DataProtocol.RECV_OK){ // success
						Debug.i(TAG, "" + fileDesc.fileLength);
						
						// When the device is still sampling this day, the user chooses between a fetch
						// that stops sampling and saves (16) and one that keeps sampling and does not
						// save (17).
						if (fileDesc.isSampling){
							showOptionDialog(dateNum);
						}else{
							if (localDatFileName != null && FileHelper.isFileExists(localDatFileName)){
								// The local copy is replaced only when the device reports a
								// non-zero length larger than the local file. An equal or zero
								// length keeps the local data.
								if (fileDesc.fileLength > 0 && fileDesc.fileLength > FileHelper.getFileLength(localDatFileName)){
									updateFromServer(dateNum, 0);
								}else{
									updateFromLocal(localDatFileName);
								}
								
							}else{
								updateFromServer(dateNum, 0);
							}
						}
					}else{
						updateFromLocal(localDatFileName);
					}
				}else{
					updateFromLocal(localDatFileName);
				}
			}catch (IOException e) {
				e.printStackTrace();
				// The error is reported as requestHistoryDataServer reports it, and the local file is
				// shown as on the other failures.
				mHandler.obtainMessage(BlueToothHelper.MESSAGE_CONNECTION_LOST).sendToTarget();
				updateFromLocal(localDatFileName);
			} 
			
		} else{
			if (localDatFileName != null && FileHelper.isFileExists(localDatFileName)){
				updateFromLocal(localDatFileName);
			}else{
				updateFromServer(dateNum, 0);
			}
		}
		
	}

	/**
	 * Returns at once after showing the dialog, so the charts change only when the user answers.
	 * Yes fetches with the stop-and-save flag; no fetches with the keep-sampling flag, which
	 * updateFromServer does not save.
	 */
	public void showOptionDialog(final int dateNum){
		Dialog alertDialog = new AlertDialog.Builder(mMainActivity).
				setIcon(android.R.drawable.ic_dialog_alert).
				setTitle(mMainActivity.getResources().getString(R.string.alert_diag_title)).
				setMessage(mMainActivity.getResources().getString(R.string.trend_is_sampling)).
				setPositiveButton(R.string.yes, 
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						updateFromServer(dateNum, DataProtocol.FileDescription.GET_FILE_WITH_STOP_SAMPLER); // stop sampling and save
					}
				}).
				setNegativeButton(R.string.no, 
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						updateFromServer(dateNum, DataProtocol.FileDescription.GET_FILE_WITHOUT_STOP_SAMPLER); // keep sampling, don't save
					}
				}).
				create();
		alertDialog.show();
	}
	

	/**
	 * When parsing succeeds with at least one group, there is one data page per group and the
	 * opening page is the group with the largest total sleep. Because the comparison is >=, ties
	 * go to the later group: totals 300, 420 and 420 give mPageIndex 3. The calendar record
	 * becomes 17 when IsNormal is true and 18 otherwise. Without groups, the record becomes 16 and
	 * the views are cleared.
	 */
	protected void updateFromBuffer(ByteBuffer datBuffer){
		mData = new DataProtocol.StatisticsHistoryData();

		if (mData.parse(datBuffer) && mData.mGroups.size() > 0) {
			mPageNum =  mData.mGroups.size();
			
			int maxTotalSleepTime = 0;
			mPageIndex = 1;
			for (int ii = 0; ii < mPageNum; ++ii) {
				int total = mData.mGroups.get(ii).mTotalSleepTime;
				if (total >= maxTotalSleepTime) {
					maxTotalSleepTime = total;
					mPageIndex = ii + 1;
				}
			}
			initPageView( mPageNum + 2,mPageIndex );
			updateChartData(mData, mPageIndex - 1);
		
			if(mData.IsNormal()){
				if(mSelectState != 17){
					CalendarView.restoreRecord(mSelectedYear, mSelectedMonth, mSelectedDay, (byte) 17);
					mCalendarView.reDrawCells();
				}
			}else {
				if(mSelectState != 18){
					CalendarView.restoreRecord(mSelectedYear, mSelectedMonth, mSelectedDay, (byte) 18);
					mCalendarView.reDrawCells();
				}
			}
		} else {
			// No usable groups: a single empty data page at position 1.
			mData = null;
			mPageNum = 1;
			mPageIndex = 1; 

			initPageView( mPageNum + 2,mPageIndex);
			clearAllView();
			
			if(mSelectState != 16){
				CalendarView.restoreRecord(mSelectedYear, mSelectedMonth, mSelectedDay, (byte) 16);
				mCalendarView.reDrawCells();
			}
		}
	}
	/**
	 * Hands the whole file's contents to updateFromBuffer.
	 */
	protected void updateFromLocal(String datFile) {
		updateFromBuffer(FileHelper.getFileBuffer(datFile));
	}
	/**
	 * The result is saved only when the fetch stopped sampling or used flag 0, it holds a buffer,
	 * and a storage path exists. The buffer, or null, is shown either way.
	 */
	protected void updateFromServer(int dateNum, int flag){
		DataProtocol.Filebuffer filebuffer = requestHistoryDataServer(dateNum, flag);
		
		if (flag != DataProtocol.FileDescription.GET_FILE_WITHOUT_STOP_SAMPLER){
			if (filebuffer != null && filebuffer.mBuffer != null){
				if (FileHelper.getPath() != null){
					FileHelper.saveFile(filebuffer);
				}
			}
		}
		
		updateFromBuffer(filebuffer != null ? filebuffer.mBuffer : null);
		
	}
	
	/**
	 * Returns null only when not connected. Otherwise it returns the Filebuffer that recvGetFile
	 * filled, even after a timeout, a refused command or an IOException. Each of those posts its
	 * own message to mHandler, and the caller still receives the object.
	 */
	protected DataProtocol.Filebuffer requestHistoryDataServer(int dateNum, int flag) {
		DataProtocol.Filebuffer filebuffer = null;
		BlueToothHelper blueToothHelper = BlueToothHelper.getDefaultBlueToothHelper(mHandler, null);
		if(blueToothHelper.getState() != BlueToothHelper.STATE_CONNECTED) {
			Debug.i(TAG, "klk,blueTooth is not connected");
			mHandler.obtainMessage(BlueToothHelper.MESSAGE_BLUETOOTH_NOT_CONNECTED).sendToTarget();
		} else {
			filebuffer = new DataProtocol.Filebuffer();
			try {
				//向机器请求该日文件
				if (DataProtocolBlueTooth.sendGetFileCmd(100, dateNum, flag)){
					int retCode = DataProtocolBlueTooth.recvGetFile(100, 5000, filebuffer);
					
					switch (retCode) {
					case DataProtocol.RECV_OK: // success
						break;
						
					case DataProtocol.RECV_TIMEOUT: // no reply
						mHandler.obtainMessage(BlueToothHelper.MESSAGE_TIMEOUT).sendToTarget();
							break;
					default:
						mHandler.obtainMessage(BlueToothHelper.MESSAGE_NO_DATA).sendToTarget();
						break; 
					}
				}else {
					mHandler.obtainMessage(BlueToothHelper.MESSAGE_NO_DATA).sendToTarget();
				}
			} catch (IOException e) {
				mHandler.obtainMessage(BlueToothHelper.MESSAGE_CONNECTION_LOST).sendToTarget();
			}
		
		}
		return filebuffer;
	}	
	

	/**
	 * Setting the adapter again makes the pager re-read getCount, which is mPageNum + 2. The chart
	 * fields are then bound to child 1, the slot the adapter uses for position 1.
	 */
	protected void initPageView( int pageNum,int index ){
		Debug.d(TAG, "group count=" + pageNum);
		
		if (pageNum >= 1) {   
			mIndicator.setIndicatorNum(pageNum);
	
			mViewPager.setAdapter(mPagerAdapter);
			
			mIndicator.setSelected(index);
			mViewPager.invalidate();
			mSleepBarCharView = (BarChartViewer) mViewPager.getChildAt(1).findViewById(R.id.statis_bar_chart);
			mSleepPieCharView = (PieChartViewer) mViewPager.getChildAt(1).findViewById(R.id.statis_pie_chart);
			mSleepTimeTextView = (TextView) mViewPager.getChildAt(1).findViewById(R.id.statis_sleep_time);
			mSleepPointTextView = (TextView) mViewPager.getChildAt(1).findViewById(R.id.statis_sleep_point);
			mPointStar           = (PointStar) mViewPager.getChildAt(1).findViewById(R.id.statis_poit_star);
			mViewPager.setCurrentItem(index);
			
		}
	}
	
	/**
	 * All three updaters are given mData; every caller passes mData as result too.
	 */
	protected void updateChartData(DataProtocol.StatisticsHistoryData result, int index) {

		updateBarChartData(mData, index);
		updatePieChartData(mData, index);
		updateTextChartData(mData, index);
	}
	/**
	 * Resets every chart and text to an empty state: the pie gets two fixed values and no labels,
	 * the texts end in 0 and the star gets 0. It then invalidates both charts.
	 */
	private void clearAllView() {

		mSleepBarCharView.clear();
		mSleepPieCharView.clear();
		mSleepPieCharView.pushOneValue(10.0f);
		mSleepPieCharView.pushOneValue(0.01f);
		mSleepPieCharView.setLabelTextBottom(null);
		mSleepTimeTextView.setText(mMainActivity.getResources().getString(R.string.statis_sleep_time) + "0");
		mSleepPointTextView.setText(mMainActivity.getResources().getString(R.string.statis_sleep_point) + "0");
		mPointStar.setPoint(0);
		repaintChart();

	}
	/**
	 * mTotalSleepTime is treated as minutes. For example, 437 becomes 26220 seconds, which is 7
	 * hours and 437 - 420 = 17 minutes. An index beyond the group count leaves the texts
	 * unchanged.
	 */
	protected void updateTextChartData( DataProtocol.StatisticsHistoryData data, int index ) {
		String desc;

		if ( index < data.mGroups.size() ) {
			String packStr ;
			int totalSleepTime = data.mGroups.get(index).mTotalSleepTime;
			desc = new String();		
			
			totalSleepTime *= 60; // change unit to sec
			int totalHour      = totalSleepTime / 60 / 60;
			int totalMin = (totalSleepTime / 60) - ( totalHour * 60);
			desc = mMainActivity.getResources().getString(R.string.statis_sleep_time);
			packStr = String.valueOf(totalHour) + mMainActivity.getResources().getString(R.string.hour) + String.valueOf(totalMin) + mMainActivity.getResources().getString(R.string.min);
			desc += packStr;
			mSleepTimeTextView.setText(desc);

			desc = new String();
			int sleepPoint = data.mGroups.get(index).mSleepPoint;
			packStr = String.valueOf(sleepPoint);
			desc = mMainActivity.getResources().getString(R.string.statis_sleep_point);
			desc += packStr;
			mSleepPointTextView.setText(desc);
			mPointStar.setPoint(sleepPoint);

	    }
	}
	
	/**
	 * Each item counts as 60 seconds in its quality band, and quality 0 or below falls in the
	 * first band. For example, 90 items with quality 20 put 5400 seconds in band 0, labelled 1
	 * hour 30 minutes.
	 */
	protected void updatePieChartData( DataProtocol.StatisticsHistoryData result, int index ) {
		
		DataProtocol.StatisticsHistoryDataGroup thisGroupData = result.mGroups.get(index);

		int[] statisArray = new int[4];
		for (int jj = 0; jj < thisGroupData.mItems.size(); ++jj) {
			int quality = thisGroupData.mItems.get(jj).mQuality;
			if (quality <= THRES1 ) {
				statisArray[0] += 60;
			} else if (quality <= THRES2 ) {
				statisArray[1] += 60;
			} else if (quality <= THRES3) {
				statisArray[2] += 60;
			} else {
				statisArray[3] += 60;
			}
		}
		String[] pieTimeString = new String[4];

		mSleepPieCharView.clear();
		for (int jj = 0; jj < 4; ++jj) {
			mSleepPieCharView.pushOneValue(statisArray[jj]);
			pieTimeString[jj] = getPieTimeString(statisArray[jj]);
			
		}

		mSleepPieCharView.setLabelTextBottom(pieTimeString);
		mSleepPieCharView.invalidate();
	}
	
	/**
	 * Splits seconds into whole hours and leftover minutes: 5400 gives hour 1 and (5400 - 3600) /
	 * 60 = 30.
	 */
	private String getPieTimeString(int timeInSec) {
		int hour = timeInSec / 60 /60;
		int min  = (timeInSec -  (hour * 3600))/60;
		return String.valueOf(hour) + mMainActivity.getResources().getString(R.string.hour) + String.valueOf(min)  + mMainActivity.getResources().getString(R.string.min) ;
	}
	
	/**
	 * The x axis runs from 0 to the total sleep in seconds, with item ii at 60 * ii. Items with
	 * quality 0 or below are raised to THRES1.
	 */
	protected void updateBarChartData( DataProtocol.StatisticsHistoryData result, int index ) {

		
		if ( index < result.mGroups.size() ) {
			DataProtocol.StatisticsHistoryDataGroup thisGroupData = result.mGroups.get(index);
			mSleepBarCharView.clear();
			mSleepBarCharView.setRange(0, thisGroupData.mTotalSleepTime*60, 0, MAX_QUALITY_VALUE + 10);
			for ( int ii = 0; ii < thisGroupData.mItems.size(); ++ii ) {
				int x = 60 * ii; // one value per min
				int y = thisGroupData.mItems.get(ii).mQuality;
				if (y <= 0) {
					y = THRES1; // show as awake
				}
				mSleepBarCharView.pushOneValue( new Point( x, y ) );
			}

			final int SCALE_NUM = 6;

			String xScaleText[] = new String[SCALE_NUM];
			float xScaluePositon[] = new float[SCALE_NUM];
			// Six labels split the span into five intervals. For example, 300 minutes gives 18000
			// / 5 = 3600 seconds, so labels run from the start time in hourly steps; integer
			// division drops any remainder.
			int timeIntervalPerScale = thisGroupData.mTotalSleepTime*60/ (SCALE_NUM - 1);
			for (int ii = 0; ii < SCALE_NUM; ++ii) {					
				xScaleText[ii] = getTimeString(thisGroupData.mStartTime + ii * timeIntervalPerScale);
				xScaluePositon[ii] = ii * timeIntervalPerScale;

			}
			mSleepBarCharView.setXScaleText(xScaleText);
			mSleepBarCharView.setXScalePosition(xScaluePositon);
			mSleepBarCharView.invalidate();
		}
	}
	/**
	 * getHours applies the default zone's offset, so subtracting the raw offset first cancels it.
	 * The stored seconds then read as a zone-0 clock time: 82800 gives 23:00 when no daylight
	 * saving applies.
	 */
	private String getTimeString(int timeInSec) {
		Date date = new Date();
		int mOffset = TimeZone.getDefault().getRawOffset();
		date.setTime((long) timeInSec * 1000 - mOffset);
		int hour = date.getHours();
		int min  = date.getMinutes();
		return String.format("%02d", hour) + ":" + String.format("%02d", min);
	}

	/**
	 * Null checks are needed because these fields are set only once a data page has been built.
	 */
	public static void repaintChart() {
		if (TabStatis.mSleepBarCharView != null) {
			TabStatis.mSleepBarCharView.invalidate();
		}
		if (TabStatis.mSleepPieCharView != null) {
			TabStatis.mSleepPieCharView.invalidate();
		}
	}
	/**
	 * The month is zero-based, so month 0 shows as 1.
	 */
	protected void updateCalendarText() {
		if (mCalendarTextView != null)
			mCalendarTextView.setText(new StringBuilder()
			.append(mSelectedYear).append("-")
			.append(mSelectedMonth + 1 ).append("-").append(mSelectedDay).toString());
	}

	/**
	 * Both arguments are View visibility constants.
	 */
	private void updateRefreshViews(int refreshBtn, int refreshBar) { 
		if (mRefreshDataButton != null) {
			mRefreshDataButton.setVisibility(refreshBtn);
		}
		if (mRefreshDataBar != null) {
			mRefreshDataBar.setVisibility(refreshBar);
		}
	}
	
	private void cancel() {

		if (mRefreshDataThread != null) {
			mRefreshDataThread.cancel();
			mRefreshDataThread = null;
		}
	}
	
	
	/**
	 * Positions 0 and mPageNum + 1 move the date back or forward one day and reload. Inner
	 * positions rebind the chart fields to that page's slot and show group position - 1.
	 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener{
		 public void onPageScrolled(int arg0, float arg1, int arg2) { 
		 }

		 public void onPageScrollStateChanged(int arg0) {
		 }

		 public void onPageSelected(int position) {
			Debug.i(TAG, "Select Page " + position);
			Debug.i(TAG, "current item " + mViewPager.getCurrentItem());

			mPageIndex = position;
			Calendar cal = mCalendarView.getDate();
			// The month is read before cal is moved. A step across a month boundary, such as from
			// the first of a month back one day, therefore passes true to setCalendar.
			int oldMonth = mCalendarView.getDate().get(Calendar.MONTH);
			if (mPageIndex == 0) {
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

				if (TabStatis.mCalendarView != null) {
					mCalendarView.setCalendar(mSelectedYear, mSelectedMonth, mSelectedDay, oldMonth == mSelectedMonth ? false : true);
				}

				updateCalendarText();
				repaintChart();
				drawAllChart();
				repaintChart();
			} else {
				// The slot index is position % 3, matching where instantiateItem added the view;
				// for example, position 4 uses child 1.
				mSleepBarCharView = (BarChartViewer) mViewPager.getChildAt(position % 3).findViewById(R.id.statis_bar_chart);
				mSleepPieCharView = (PieChartViewer) mViewPager.getChildAt(position % 3).findViewById(R.id.statis_pie_chart);
				mSleepTimeTextView = (TextView) mViewPager.getChildAt(position % 3).findViewById(R.id.statis_sleep_time);
				mSleepPointTextView = (TextView) mViewPager.getChildAt(position % 3).findViewById(R.id.statis_sleep_point);
				mPointStar           = (PointStar) mViewPager.getChildAt(position % 3).findViewById(R.id.statis_poit_star);
				mIndicator.setSelected(mPageIndex);

                if (mData != null)     
                    updateChartData(mData, mPageIndex - 1);
			}
		 }
	} 

	

	/**
	 * destroyItem only logs, so instantiateItem itself keeps the container at three children.
	 */
	private PagerAdapter mPagerAdapter = new PagerAdapter() {

		@Override  
		 public void destroyItem(View container, int position, Object object) {
			Debug.i(TAG, "destroy = " + position);
		 }

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public int getCount() {
			return mPageNum + 2; 
		}

		@Override
		public Object instantiateItem(View container, int position) {
	        Debug.i(TAG, "position = " + position + ", child count = " + ((ViewPager) container).getChildCount());

			// With three children already present, the child at slot position % 3 is removed
			// before the new view is added there. For example, building position 3 replaces child
			// 0.
			if (((ViewPager) container).getChildCount() == 3) {
                ((ViewPager) container).removeViewAt(position % 3);
	        }

			View view = null;
			if (position == 0) {
				view  = View.inflate(mMainActivity, R.layout.page_prev, null);
			} else if (position == mPageNum + 1) {
				view  = View.inflate(mMainActivity, R.layout.page_next, null);
			} else {
			    view  = View.inflate(mMainActivity, R.layout.page_statis, null);
			}

            ((ViewPager) container).addView(view, position % 3);

			if (position > 0 && position < mPageNum + 1) {
                initView(view);
			
              	if (mFirstInit && position == 1) {
                    mSleepBarCharView = (BarChartViewer) mViewPager.getChildAt(1).findViewById(R.id.statis_bar_chart);
                    mSleepPieCharView = (PieChartViewer) mViewPager.getChildAt(1).findViewById(R.id.statis_pie_chart);
                    mSleepTimeTextView = (TextView) mViewPager.getChildAt(1).findViewById(R.id.statis_sleep_time);
                    mSleepPointTextView = (TextView) mViewPager.getChildAt(1).findViewById(R.id.statis_sleep_point);
                    mPointStar = (PointStar) mViewPager.getChildAt(1).findViewById(R.id.statis_poit_star);
                    mFirstInit = false; 
	            }
			}  

			return view;
		}

		// Sets default axes for a fresh page: x from 0 to 120 and y from 0 to 110, with y labels
		// at the band limits. updateBarChartData later replaces the range and x scale with the
		// group's own values.
		@SuppressLint("ResourceAsColor") private void initView(View view) {
			BarChartViewer barChartViewer = (BarChartViewer) view.findViewById(R.id.statis_bar_chart);
			barChartViewer.setAxisColor(mMainActivity.getResources().getColor(R.color.scale_gray));
			
			final int GAP_Y_TOP = 10;
			
			barChartViewer.setRange(0, 120, 0, MAX_QUALITY_VALUE + GAP_Y_TOP);
			barChartViewer.setYScalePosition(new float[] {0, THRES1, THRES2, THRES3, MAX_QUALITY_VALUE});
			barChartViewer.setYScaleText(new String[] {"",
					                                  mMainActivity.getResources().getString(R.string.sleep_awake),
					                                  mMainActivity.getResources().getString(R.string.sleep_low),
					                                  mMainActivity.getResources().getString(R.string.sleep_middle),
					                                  mMainActivity.getResources().getString(R.string.sleep_high)
					});
			barChartViewer.setXScalePosition(new float[] {0, 20, 40, 60, 80, 100});
			
			barChartViewer.setThreshold(THRES1, THRES2, THRES3);
		}
	};
	
	/**
	 * Stops any running refresh and restores the refresh button. It takes the date from GlobalInfo
	 * when the year there is non-zero and from the calendar otherwise, then reloads the charts for
	 * that day.
	 */
	public void activate() {
		mMainActivity.findViewById(R.id.layout_statis).setVisibility(View.VISIBLE);
		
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
		
		if (mCalendarView != null)
			mCalendarView.setCalendar(mSelectedYear, mSelectedMonth, mSelectedDay);

		updateCalendarText();
		repaintChart();
		drawAllChart(); 
		repaintChart();	
	}

	public void disActivate() {
		mMainActivity.findViewById(R.id.layout_statis).setVisibility(View.INVISIBLE);
		mCalendarView.setVisibility(View.INVISIBLE);
		mIsCalendarViewVisible = false;
	}

	/**
	 * Fixed id of this tab.
	 */
	public int getCurrentTabId() {
		return 2;
	}

	

}
