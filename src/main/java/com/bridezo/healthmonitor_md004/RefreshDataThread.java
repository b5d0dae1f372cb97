/*
 * Background thread that updates the calendar's per-day status marks for the month shown in a
 * CalendarView. When Bluetooth is connected it first fetches the month's file lengths, then for
 * each day downloads the file if it is missing locally or longer on the device; otherwise it reads
 * the local file. Each day's data is parsed and the day is marked 16 (no data), 17 (IsNormal true)
 * or 18 (IsNormal false). mRefreshHandler gets MESSAGE_REDRAW after each day and
 * MESSAGE_UPDATE_VIEWS at the end, while mHandler receives Bluetooth status messages. cancel stops
 * the loop between days.
 */
package com.bridezo.healthmonitor_md004;

import android.os.Handler;

import com.exina.android.calendar.CalendarView;

import java.io.IOException;

public class RefreshDataThread extends Thread {
	public static final int MESSAGE_UPDATE_VIEWS = 0x10;
	public static final int MESSAGE_REDRAW = 0x20;

	private Handler mHandler;
	private Handler mRefreshHandler;
	private CalendarView mCalendarView;

	/**
	 * Volatile because cancel is called from another thread while the loop reads this flag before
	 * each day.
	 */
	private volatile boolean mShouldRunning = true;
	private int mYear;
	private int mMonth;

	public RefreshDataThread(Handler refreshHandler,
			Handler handler,
			CalendarView calendarView) {
		mRefreshHandler = refreshHandler;
		mHandler = handler;
		mCalendarView = calendarView;
	}

	@Override
	public void run() {
		refreshData();
		// Sent after refreshData returns, including the early returns and the caught exceptions.
		mRefreshHandler.obtainMessage(MESSAGE_UPDATE_VIEWS).sendToTarget();
	}

	private void refreshData() {
		if (null == mCalendarView)
			return;

		mYear = mCalendarView.getHelper().getYear();
		mMonth = mCalendarView.getHelper().getMonth();

		BlueToothHelper helper = BlueToothHelper.getDefaultBlueToothHelper(
				mHandler, null);

		if (helper.getState() != BlueToothHelper.STATE_CONNECTED) {
			// Not being connected is only reported; the loop below still runs on local files.
			mHandler.obtainMessage(BlueToothHelper.MESSAGE_BLUETOOTH_NOT_CONNECTED).sendToTarget();
		}

		// mMonth counts from 0, so month index 2 gives yyyy0300; the loop increments before use,
		// so day 1 is yyyy0301.
		int dateNum = mYear * 10000 + (mMonth + 1) * 100;

		int result = 0;
		DataProtocol.MonthFileDescription monthFileDesc = new DataProtocol.MonthFileDescription();

		byte[][] yearRecord = mCalendarView.getOneYearRecord(mYear);
		byte[] rd = yearRecord[mMonth];

		try {
			// when connected, fetch the month's file lengths first; otherwise only local files are used
			if (helper.getState() == BlueToothHelper.STATE_CONNECTED){
				if (DataProtocolBlueTooth.sendGetOneMonthFilesLengthCmd(100, dateNum)) {
					result = DataProtocolBlueTooth.recvGetOneMonthFilesLength(100, 1000, monthFileDesc);

					// any result other than 257 abandons the whole refresh.
					if (result != DataProtocol.RECV_OK) {
						return;
					}
				} else {
					return;
				}
			}

			// Stops early once cancel has cleared the flag; a cancel takes effect only between
			// days.
			for (int i = 0; (mShouldRunning && i < DataProtocol.MonthFileDescription.DATA_COUNT); i++) {
				DataProtocol.Filebuffer tempFile = new DataProtocol.Filebuffer();

				dateNum++;

				boolean exist = false;
				String path = FileHelper.getPath() + String.valueOf(dateNum) + ".dat";

				if (path != null && FileHelper.isFileExists(path)) {
					exist = true;
				}

				// Downloads when connected and either no local file exists or the device reports a
				// positive length greater than the local one; for example, 2048 bytes on the
				// device against 1024 locally triggers a download.
				if (helper.getState() == BlueToothHelper.STATE_CONNECTED
						&& (!exist || (monthFileDesc.mFileList[i].fileLength > 0 &&
								monthFileDesc.mFileList[i].fileLength > FileHelper.getFileLength(path)))) {

					if (DataProtocolBlueTooth.sendGetFileCmd(100, dateNum)) {
						result = DataProtocolBlueTooth.recvGetFile(100, 3000, tempFile);

						if (result == DataProtocol.RECV_OK) {

							if (tempFile != null && tempFile.mBuffer != null) {
								if (FileHelper.getPath() != null) {
									// The downloaded buffer stays in tempFile, so it is parsed
									// below without reading the saved file back.
									FileHelper.saveFile(tempFile);
								}
							}
						}
					}
				} else {
					if (exist) {
						// With no download and no local file, mBuffer keeps whatever a new
						// Filebuffer holds, and the parse decides the mark.
						tempFile.mBuffer = FileHelper.getFileBuffer(path);
					}
				}

				DataProtocol.StatisticsHistoryData statisHistoryData = new DataProtocol.StatisticsHistoryData();

				if (statisHistoryData.parse(tempFile.mBuffer)
						&& statisHistoryData.mGroups.size() > 0) {

					if (statisHistoryData.IsNormal()) {
						// rd holds this month's cached marks, with rd[i] for day i + 1; the record
						// is rewritten and cells redrawn only when the mark changes.
						if (rd[i] != 17) {
							CalendarView.restoreRecord(mYear, mMonth, (i + 1),
									(byte) 17);
							mCalendarView.reDrawCells();
						}
					} else {
						if (rd[i] != 18) {
							CalendarView.restoreRecord(mYear, mMonth, (i + 1),
									(byte) 18);
							mCalendarView.reDrawCells();
						}
					}

				} else {
					if (rd[i] != 16) {
						CalendarView.restoreRecord(mYear, mMonth, (i + 1),
								(byte) 16);
						mCalendarView.reDrawCells();
					}
				}

				// One redraw message per day lets the views update while the month is still
				// loading; the short sleep is where an interrupt surfaces.
				mRefreshHandler.obtainMessage(MESSAGE_REDRAW)
						.sendToTarget();
				Thread.sleep(1);
			}
		} catch (IOException e) {
			// Any I/O failure ends the loop for the rest of the month and is reported as a lost
			// connection.
			mHandler.obtainMessage(BlueToothHelper.MESSAGE_CONNECTION_LOST)
					.sendToTarget();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return;
	}

	public void cancel() {
		// Only sets the flag, without interrupting; a transfer already in progress runs to its
		// end.
		mShouldRunning = false;
	}
}
