/*
 * Lets the user download one month of daily ".dat" data files into a local storage directory, over
 * Wi-Fi or Bluetooth depending on GlobalInfo.mUseWifiShowAndDownload, and delete the files in that
 * directory. A download starts with the button's connection checks. Next, startGetListProgress
 * runs getWhichDayNeedToBeDownload on a worker thread, which fills days, lens, dataLength and
 * get_list_ret, then posts MESSAGE_READY_TO_DOWNLOAD. mGetListHandler turns that message into a
 * confirmation dialog, and confirming starts DownloadFileThread, which saves each queued day,
 * posts progress and finally posts a result. Clearing checks the directory size, asks for
 * confirmation and deletes the files on a worker thread.
 */
package com.bridezo.healthmonitor_md004;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.MonthDisplayHelper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Tab backed by the download and clear buttons; of the TabInterface methods only disActivate does
 * work, stopping a running download when the tab is left.
 */
public class TabMoreDownload implements TabInterface {
	
	private String TAG = "TabMoreDownload";
	
	private MainActivity mMainActivity = null;
	private Handler mHandler = null;
	
	private TextView mDownloadTitle = null;
	private Button mBtn = null;
	private Button mBtnClear = null;
	
	private ProgressDialog mDownloadProgressDiag = null;
	private ProgressDialog mClearProgressDiag = null;
	private ProgressDialog	mGetListProgressDiag = null;
	private ProgressDialog	mCancelProgressDiag = null;
	
	/**
	 * Result of the last month listing. The list thread writes it before posting
	 * MESSAGE_READY_TO_DOWNLOAD, and readybeginToDownload reads it.
	 */
	private boolean get_list_ret = false;
	
	/**
	 * Sum of the remote lengths of every day queued in days. It is reset to 0 at each listing and
	 * shown in the download confirmation through humanSize.
	 */
	private long dataLength = 0;
	
	/**
	 * Replaced at each listing and again for each downloaded day; the download cancel button reads
	 * it to close a Wi-Fi input stream.
	 */
	private DataProtocol mDataProtocol = null;
	private BlueToothHelper btHelper = null;
	
	private MonthSelector mMonthSelector = null;
	private MonthDisplayHelper mMonthDisplayHelper;
	
	private GlobalInfo mGlobalInfo = null;
	
	/**
	 * Parallel lists: lens.get(j) is the remote length for date number days.get(j).
	 * DownloadFileThread reads both at the same index, and days.size() is both the progress
	 * maximum and the total shown in the result.
	 */
	private ArrayList<Integer> days = null;
	private ArrayList<Integer> lens = null;
	private DownloadFileThread mDownloadFileThread = null;
	
	/**
	 * Message codes for mGetListHandler. 101 carries the count of finished days in arg1, 103
	 * carries total and saved day counts in arg1 and arg2, 105 signals that the listing is done,
	 * and 102 is received but does nothing.
	 */
	private static final int MESSAGE_UPDATE_PROGRESS_1 = 101;
	private static final int MESSAGE_UPDATE_PROGRESS_2 = 102;
	private static final int MESSAGE_DOWNLOAD_RESULT	   = 103;
	private static final int MESSAGE_READY_TO_DOWNLOAD= 105;
	@SuppressLint("HandlerLeak")
	private final Handler mGetListHandler = new Handler() {
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			
			case MESSAGE_UPDATE_PROGRESS_1:
				if (mDownloadProgressDiag != null) {
					mDownloadProgressDiag.setProgress(msg.arg1);
					Debug.i(TAG, "updataProgress " + msg.arg1);
				}
				break;
				
			case MESSAGE_DOWNLOAD_RESULT:
				
				// The thread is already finishing when this arrives. Setting its stop flag and
				// dropping the reference makes disActivate and the cancel button treat the
				// download as over.
				if (mDownloadFileThread != null) {
					mDownloadFileThread.cancel();
				}
				mDownloadFileThread = null;
				showDownloadResult(msg.arg1, msg.arg2);
				break;
				
			case MESSAGE_UPDATE_PROGRESS_2:
				break;
				
			case MESSAGE_READY_TO_DOWNLOAD:
				readybeginToDownload();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Looks up the views by id, so the activity's layout must already hold them. The month
	 * listener does nothing; the selected month is read only when a listing starts.
	 */
	public TabMoreDownload(MainActivity mMainActivity, Handler mHandler) {
		this.mMainActivity = mMainActivity;
		this.mHandler = mHandler;
		
		mDownloadTitle = (TextView) mMainActivity.findViewById(R.id.more_download_title_text);
		mBtn = (Button) mMainActivity.findViewById(R.id.more_download_button);
		mBtnClear = (Button) mMainActivity.findViewById(R.id.more_clear);
		
		mMonthSelector = (MonthSelector) mMainActivity.findViewById(R.id.popup_month_selector);
		mMonthSelector.setOnMonthSelectedListener(new MonthSelector.OnMonthSelectedListener(){
			@Override public void onMonthChange() {
			}

		});
		
		mBtn.setOnClickListener(new OnDownLoadClickListener());
		mBtnClear.setOnClickListener(new OnClearClickListener());
		
		mGlobalInfo = GlobalInfo.getDefaultInstance();
		mGlobalInfo.get(mMainActivity, mGlobalInfo);
		
		updateView();
	}

	@Override
	public void activate() {
	}

	@Override
	public void disActivate() {
		if (mDownloadFileThread != null) {
			mDownloadFileThread.cancel();
			mDownloadFileThread = null;
		}
	}

	@Override
	public int getCurrentTabId() {
		
		return 0;
	}
	
	private void updateView() {
		// The transport flag is read here once, at construction; the title changes only if
		// updateView runs again.
		if (GlobalInfo.mUseWifiShowAndDownload) {
			mDownloadTitle.setText(mMainActivity.getResources().getString(R.string.more_download_cloud_storage_title));
		} else {
			mDownloadTitle.setText(mMainActivity.getResources().getString(R.string.more_download_title));
		}
	}
	
	/**
	 * show download result: total days and successfully downloaded days
	 */
	public void showDownloadResult(int totalDays, int downloadedDays){
		// Builds two lines, total then successes. For example totalDays 5 and downloadedDays 3
		// give the total string, " 5 ", the day label, a line break, then the success string, " 3
		// " and the day label.
		Dialog alertDialog = new AlertDialog.Builder(mMainActivity).
				setIcon(android.R.drawable.ic_dialog_alert).
				setTitle(mMainActivity.getResources().getString(R.string.alert_diag_title)).
				setMessage(mMainActivity.getResources().getString(R.string.diag_total) + " " + String.valueOf(totalDays) + " " + mMainActivity.getResources().getString(R.string.diag_data_day_show) + "\n"
								+ mMainActivity.getResources().getString(R.string.diag_data_success) + " " + String.valueOf(downloadedDays) + " " + mMainActivity.getResources().getString(R.string.diag_data_day_show)).
				setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				            @Override
				            public void onClick(DialogInterface dialog, int which) {
				            	
				            	dialog.dismiss();
				            	
				            }
				        }).create();
		alertDialog.show();
	}
	
	
	private class OnDownLoadClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			
			// A null storage path stops the download before any connection check, since every day
			// is saved under that path.
			if (FileHelper.getPath() == null) {
				Toast.makeText(mMainActivity, mMainActivity.getString(R.string.please_insert_sdcard), Toast.LENGTH_SHORT).show();
				return;
			}
			
			if (!GlobalInfo.mUseWifiShowAndDownload) {
				
				// This local shadows the btHelper field; only its connection state is used here.
				BlueToothHelper btHelper = BlueToothHelper.getDefaultBlueToothHelper(mHandler, null);
				// 12: connected
				if (btHelper.getState() != BlueToothHelper.STATE_CONNECTED) {
					showNoConnectionDiag(R.string.you_must_connect_first);
				} else {
					startGetListProgress();
				}
			} else {
				
				// 0: no network, 20: Wi-Fi, 10: other network
				int netState = NetworkInfoHelper.getNetworkInfo(mMainActivity);
				// Wi-Fi lists at once and mobile data asks first; a netState matching none of the
				// three constants shows nothing.
				if (netState == NetworkInfoHelper.NONE_CONNECTED) {
					showNoConnectionDiag(R.string.you_must_connect_net_first);
				} else if (netState == NetworkInfoHelper.WIFI_CONNECTED) {
					startGetListProgress();
				} else if (netState == NetworkInfoHelper.MOBILE_CONNECTED) {
					showAdviceChangeNet();
				}
			}
		}
	}
	
	private class OnClearClickListener implements View.OnClickListener {
		
		@Override
		public void onClick(View v) {
			
			// Clearing needs at least one byte in regular files of the storage directory. An empty
			// directory, only zero-length files, or no storage path lead to the no-data dialog.
			if (getDataSize() > 0) {
				showAreYouSureToClearDialog();
			} else {
				showNoData();
			}
		}
	}
	
	public void showNoData() {
		// The message is prefixed with the user name held in GlobalInfo.mServerInformation.
		AlertDialog alertDialog = new AlertDialog.Builder(mMainActivity)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(mMainActivity.getResources().getString(R.string.alert_diag_title))
				.setMessage(GlobalInfo.mServerInformation.mUser.name + " :\n" + mMainActivity.getResources().getString(R.string.nothing_to_clear))
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).create();
		alertDialog.show();
	}
	

	
	private void readybeginToDownload() {
		// Runs on the handler's thread after a listing. A failed listing shows the retry-later
		// message, a successful one with no days shows nothing-to-download, and otherwise the
		// confirmation shows the day count and dataLength.
		if (get_list_ret) {
			if (days.size() > 0) {
				showAreYouSureToDownloadDialog(days.size(), dataLength);
			} else {
				showNothingToDownloadDiag();
			}
			
		} else {
			showNoConnectionDiag(R.string.failed_and_try_again_later);
		}
	}
	
	private void showNoConnectionDiag(int resId) {
		Dialog alertDialog = new AlertDialog.Builder(mMainActivity).
				setIcon(android.R.drawable.ic_dialog_alert).
				setTitle(mMainActivity.getResources().getString(R.string.alert_diag_title)).
				setMessage(mMainActivity.getResources().getString(resId)).
				setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				            @Override
				            public void onClick(DialogInterface dialog, int which) {
				            	
				            	dialog.dismiss();
				            	
				            }
				        }).create();
		alertDialog.show();
	}
	
	/**
	 * The continue button starts the listing over mobile data anyway. Outside touches are ignored,
	 * so the user must pick a button.
	 */
	public void showAdviceChangeNet() {
		Dialog alertDialog = new AlertDialog.Builder(mMainActivity).
				setIcon(android.R.drawable.ic_dialog_alert).
				setTitle(mMainActivity.getResources().getString(R.string.alert_diag_title)).
				setMessage(mMainActivity.getResources().getString(R.string.advice_connect_wifi)).
				setPositiveButton(R.string.goon, new DialogInterface.OnClickListener() {
				            @Override
				            public void onClick(DialogInterface dialog, int which) {
				            	dialog.dismiss();
				            	startGetListProgress();
				            }
						}).
				setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				            @Override
				            public void onClick(DialogInterface dialog, int which) {
				            	dialog.dismiss();
				            }
						}).create();
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.show();
	}
	
	@SuppressLint("DefaultLocale")
	private String humanSize(long size) {
		String mSize = "";
		if (size < 1024) {
			mSize = String.format(" %.1f B ", size/1.0);
		} else if (size < 1024 * 1024){
			mSize = String.format(" %.1f KB ", size/1024.0);
		} else if (size < 1024 * 1024 * 1024){
			mSize = String.format(" %.1f MB ", size/1024.0/1024.0);
		} else if (size < 1024L * 1024 * 1024 * 1024){
			mSize = String.format(" %.1f GB ", size/1024.0/1024.0/1024.0);
		}
		return mSize;
	}
	
	public void showAreYouSureToDownloadDialog(int downloadCount, long downloadLength){
		Dialog alertDialog = new AlertDialog.Builder(mMainActivity).
				setIcon(android.R.drawable.ic_dialog_alert).
				setTitle(mMainActivity.getResources().getString(R.string.alert_diag_title)).
				setMessage(mMainActivity.getResources().getString(R.string.diag_total) + " " + String.valueOf(downloadCount) + " " + mMainActivity.getResources().getString(R.string.diag_data_day_show)
								+ humanSize(downloadLength) + 
								mMainActivity.getResources().getString(R.string.diag_data_to_be_download)).
				setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				            @Override
				            public void onClick(DialogInterface dialog, int which) {
				            	dialog.dismiss();
				            	
				            	// Downloads whatever days and lens hold from the latest listing.
				            	startDownloadProgress();
				            }
						}).
				setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				            @Override
				            public void onClick(DialogInterface dialog, int which) {
				            	dialog.dismiss();
				            }
						}).create();
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.show();
	}

	public void showAreYouSureToClearDialog(){
		Dialog alertDialog = new AlertDialog.Builder(mMainActivity).
				setIcon(android.R.drawable.ic_dialog_alert).
				setTitle(mMainActivity.getResources().getString(R.string.alert_diag_title)).
				setMessage(GlobalInfo.mServerInformation.mUser.name + " :\n" + mMainActivity.getResources().getString(R.string.diag_sure_to_clear) + "\n" + mMainActivity.getResources().getString(R.string.diag_total) + ":"
								+ humanSize(getDataSize())).
				setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				            @Override
				            public void onClick(DialogInterface dialog, int which) {
				            	dialog.dismiss();
				            	
				            	startClearProgress();
				            }
						}).
				setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				            @Override
				            public void onClick(DialogInterface dialog, int which) {
				            	dialog.dismiss();
				            }
						}).create();
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.show();
	}
	
	/**
	 * Sums the lengths of regular files directly inside the storage directory; subdirectories are
	 * not entered. It returns 0 when there is no path or the path is not a directory. For example
	 * files of 1000 and 2048 bytes give 3048, shown as " 3.0 KB ".
	 */
	protected long getDataSize() {
		String dirName = FileHelper.getPath();
		if (dirName == null) {
			return 0;
		}
		long size = 0;
		File dir = new File(dirName);
		if (!dir.isDirectory()) {
			return size;
		}
		File [] files = dir.listFiles();
		for (int i = 0; i < files.length; i++) {
			if (files[i].isFile()) {
				size = size + files[i].length();
			}
		}
		return size;
	}
	
	/**
	 * Deletes only regular files at the top level of the storage directory; subdirectories and
	 * their contents stay.
	 */
	protected void clearData() {
		String dirName = FileHelper.getPath();
		if (dirName == null) {
			return;
		}
		File dir = new File(dirName);
		if (!dir.isDirectory()) {
			return;
		}
		File [] files = dir.listFiles();
		for (int i = 0; i < files.length; i++) {
			if (files[i].isFile()) {
				files[i].delete();
			}
		}
	}
	
	public void showNothingToDownloadDiag() {
		Dialog alertDialog = new AlertDialog.Builder(mMainActivity).
				setIcon(android.R.drawable.ic_dialog_alert).
				setTitle(mMainActivity.getResources().getString(R.string.alert_diag_title)).
				setMessage(mMainActivity.getResources().getString(R.string.nothing_to_download)).
				setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				            @Override
				            public void onClick(DialogInterface dialog, int which) {
				            	
				            	dialog.dismiss();
				            	
				            }
				        }).create();
		alertDialog.show();
	}
	
	/**
	 * Shows a spinner that cannot be dismissed by the user and runs the listing on a new thread.
	 * The returned ret is never changed, so this returns false; the real outcome reaches
	 * readybeginToDownload through get_list_ret.
	 */
	public boolean startGetListProgress() {
		boolean ret = false;
		
		mGetListProgressDiag = new ProgressDialog(mMainActivity);
		mGetListProgressDiag.setTitle(mMainActivity.getResources().getString(R.string.progress_diag_title));
		mGetListProgressDiag.setMessage(mMainActivity.getResources().getString(R.string.progress_diag_get_list_ing));
		mGetListProgressDiag.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mGetListProgressDiag.setCanceledOnTouchOutside(false);
		mGetListProgressDiag.setCancelable(false);
		mGetListProgressDiag.show();
		
		new Thread() {
			public void run() {
				// Assigned before the message is posted, so the handler reads this run's result.
				get_list_ret = getWhichDayNeedToBeDownload();
				try{
					Thread.sleep(500);
				} catch(InterruptedException e) {
				}
				mGetListHandler.obtainMessage(MESSAGE_READY_TO_DOWNLOAD).sendToTarget();
				mGetListProgressDiag.dismiss();
			}
		}.start();
		return ret;
	}
	
	/**
	 * Rebuilds days, lens and dataLength for the month chosen in mMonthSelector. It fetches the
	 * remote file list for that month, then queues each day whose local file is missing or shorter
	 * than the remote one. The per-day loop runs whether or not the fetch succeeded, using
	 * whatever monthFileDesc then holds. The return value reports only the fetch.
	 */
	public boolean getWhichDayNeedToBeDownload() {
		
		boolean getFileListSucceed = false;
		if (days == null) {
			days = new ArrayList<Integer>();
		}
		if (lens == null){
			lens = new ArrayList<Integer>();
		}
		days.clear();
		lens.clear();
		dataLength = 0;
		
		// The month is zero-based, as the +1 in the log below shows.
		mMonthDisplayHelper = new MonthDisplayHelper(mMonthSelector.getYear(), mMonthSelector.getMonth());
		int numberOfDaysInMonth = mMonthDisplayHelper.getNumberOfDaysInMonth();
		
		if (GlobalInfo.mUseWifiShowAndDownload) {
			mDataProtocol = new DataProtocolWiFi();
		} else {
			mDataProtocol = new DataProtocolBlueTooth();
			btHelper = BlueToothHelper.getDefaultBlueToothHelper(mHandler, null);
		}
		
		Debug.i(TAG, "year : " + mMonthSelector.getYear());
		Debug.i(TAG, "month : " + (mMonthSelector.getMonth() + 1));
		
		// Milliseconds of the month's first day in zone 0, divided to seconds and cast to int,
		// then turned into a date number. Later days are taken as dateNum + i.
		int timeStamp = (int) (TimeZoneHelper.getTimeInZone0Time(mMonthSelector.getYear(), mMonthSelector.getMonth(), 1) / 1000);
		int dateNum = TimeZoneHelper.getDateNumFromZone0Time(timeStamp);
		Debug.i(TAG, "get " + dateNum + " to " + (dateNum + numberOfDaysInMonth - 1));
		try {
			
			DataProtocol.MonthFileDescription monthFileDesc = new DataProtocol.MonthFileDescription();
			if (GlobalInfo.mUseWifiShowAndDownload) {
				if (mDataProtocol instanceof DataProtocolWiFi) {
					// On Wi-Fi one call both fetches and fills monthFileDesc and reports success.
					getFileListSucceed = ((DataProtocolWiFi) mDataProtocol).recvGetOneMonthFilesLength(dateNum, monthFileDesc);
				}
			} else {
				// On Bluetooth the command must be sent first; success requires the receive result
				// to equal DataProtocol.RECV_OK.
				if ((mDataProtocol instanceof DataProtocolBlueTooth)
						&& 
						DataProtocolBlueTooth.sendGetOneMonthFilesLengthCmd(100, dateNum)) {
					int result = DataProtocolBlueTooth.recvGetOneMonthFilesLength(100, 1000, monthFileDesc);
					// 257: month file lengths received
					if (result == DataProtocol.RECV_OK) {
						getFileListSucceed = true;
					}
				}
			}
			
			// Runs over DATA_COUNT slots rather than numberOfDaysInMonth. Slot i maps to
			// "<path><dateNum + i>.dat"; for example dateNum 18000 and i 2 give "<path>18002.dat".
			for (int i = 0; i < DataProtocol.MonthFileDescription.DATA_COUNT; i ++) {
					String localDatFilePath = FileHelper.getPath();
					String localDatFileName = null;
					if (localDatFilePath != null) {
						localDatFileName = localDatFilePath + String.valueOf(dateNum + i) + ".dat";
						Debug.i(TAG, "localDatFileName = " + localDatFileName);
						// A day is new when the remote side reports the file and no local file
						// exists.
						if (!FileHelper.isFileExists(localDatFileName) && monthFileDesc.mFileList[i].isFileExists) {
							Debug.i(TAG, "day " + (dateNum + i) + " need to download ");
							Debug.i(TAG, "day " + (dateNum + i) + " length : " + monthFileDesc.mFileList[i].fileLength);
							dataLength += monthFileDesc.mFileList[i].fileLength;
							lens.add(monthFileDesc.mFileList[i].fileLength);
							days.add(dateNum + i);
						} else if (FileHelper.isFileExists(localDatFileName)
								&&
								monthFileDesc.mFileList[i].isFileExists
								&&
								monthFileDesc.mFileList[i].fileLength > FileHelper.getFileLength(localDatFileName)) {
							Debug.i(TAG, "day " + (dateNum + i) + " need to update ");
							Debug.i(TAG, "day " + (dateNum + i) + " old length : " + FileHelper.getFileLength(localDatFileName));
							Debug.i(TAG, "day " + (dateNum + i) + " new length : " + monthFileDesc.mFileList[i].fileLength);
							dataLength += monthFileDesc.mFileList[i].fileLength;
							lens.add(monthFileDesc.mFileList[i].fileLength);
							days.add(dateNum + i);
						}
					}
			}
			
		} catch (IOException e) {
			// An IOException returns false, but entries added to days and lens before it stay
			// queued.
			getFileListSucceed = false; 
		}
		return getFileListSucceed;
	}
	
	/**
	 * The progress maximum is days.size(), and each finished day advances the bar by one. The
	 * thread starts before the dialog is shown, and the dialog can only be left through its cancel
	 * button or the thread's final cleanup.
	 */
	public void startDownloadProgress() {
		
		mDownloadProgressDiag = new ProgressDialog(mMainActivity);
		mDownloadProgressDiag.setTitle(mMainActivity.getResources().getString(R.string.progress_diag_title));
		mDownloadProgressDiag.setMessage(mMainActivity.getResources().getString(R.string.progress_diag_downloading));
		mDownloadProgressDiag.setIndeterminate(false);
		mDownloadProgressDiag.setProgress(0);
		mDownloadProgressDiag.setMax(days.size());
		// Cancel shows a second spinner, closes a Wi-Fi download input stream, and sets the stop
		// flag. Dropping the reference makes a repeated press do nothing. The thread's finally
		// block later dismisses both spinners and posts the result.
		mDownloadProgressDiag.setButton(ProgressDialog.BUTTON_NEGATIVE, mMainActivity.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener(){
	          public void onClick(DialogInterface arg0, int arg1) {
	        	  Debug.d(TAG, "download canceled");
	        	  if (mDownloadFileThread != null) {
	        		  startCancelProgress();
	        		  if (mDataProtocol != null) {
	        			  if (mDataProtocol instanceof DataProtocolWiFi) {
	        				  ((DataProtocolWiFi) mDataProtocol).closeDownloadInputStream();
	        			  }
	        		  }
	        		  mDownloadFileThread.cancel();
	        		  mDownloadFileThread = null;
	        	  }
	        	  
	          }});
		mDownloadProgressDiag.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mDownloadProgressDiag.setCanceledOnTouchOutside(false);
		mDownloadProgressDiag.setCancelable(false);
		mDownloadFileThread = new DownloadFileThread();
		mDownloadFileThread.start();
		mDownloadProgressDiag.show();
	}
	
	/**
	 * savedDays collects the days saved by this run. mShouldRunning is checked only between days.
	 */
	private class DownloadFileThread extends Thread {
		
		/**
		 * Filled only on the download thread; its size becomes arg2 of the result message.
		 */
		ArrayList<Integer> savedDays = new ArrayList<Integer>();
		/**
		 * Volatile so that cancel, called from another thread, is seen by the download loop.
		 */
		private volatile Boolean mShouldRunning = true;
		public DownloadFileThread() {
		}
		
		/**
		 * Whether the loop ends normally or by cancel, the finally block posts the result and
		 * dismisses both progress dialogs.
		 */
		public void run() {
			downLoadFile();
			try{
				Thread.sleep(500);
			} catch(InterruptedException e) {
				
			} finally{
				// arg1 is the number of queued days, not days attempted. A cancel after 2 of 5
				// days therefore reports total 5 and success 2.
				mGetListHandler.obtainMessage(MESSAGE_DOWNLOAD_RESULT, days.size(), savedDays.size()).sendToTarget();
				if (mCancelProgressDiag != null) {
					mCancelProgressDiag.dismiss();
					mCancelProgressDiag = null;
				}
				if (mDownloadProgressDiag != null) {
					mDownloadProgressDiag.dismiss();
					mDownloadProgressDiag = null;
				}
				cancel();
			}
		}
		
		public void cancel() {
			mShouldRunning = false;
		}
		
		/**
		 * Each pass makes a fresh protocol object and requests one day. Saved days are recorded in
		 * savedDays, then a progress message is posted. The stop flag is checked only before each
		 * day starts.
		 */
		private void downLoadFile() {
			
			for (int j = 0; mShouldRunning && j < days.size(); j ++) {
				int dateNum = days.get(j);
				Debug.i(TAG, "getfile : " + dateNum);
				int length = lens.get(j);
				
				if (GlobalInfo.mUseWifiShowAndDownload) {
					mDataProtocol = new DataProtocolWiFi();
				} else {
					mDataProtocol = new DataProtocolBlueTooth();
					btHelper = BlueToothHelper.getDefaultBlueToothHelper(mHandler, null);
				}
				
				
				DataProtocol.Filebuffer filebuffer;
				String localDatFilePath = FileHelper.getPath();
				String localDatFileName = null;
				if (localDatFilePath != null) {
					localDatFileName = localDatFilePath + String.valueOf(dateNum) + ".dat";
					try {
						filebuffer = null;
						if (GlobalInfo.mUseWifiShowAndDownload) {
							if (mDataProtocol instanceof DataProtocolWiFi) {
								filebuffer = ((DataProtocolWiFi) mDataProtocol).requestGetFile(dateNum, length);
							}
						} else {
							if (btHelper == null) {
								btHelper = BlueToothHelper.getDefaultBlueToothHelper(mHandler, null);
							}
							// 12: connected
							if (btHelper.getState() != BlueToothHelper.STATE_CONNECTED) {
								continue;
							}
							if ((mDataProtocol instanceof DataProtocolBlueTooth) 
									&& 
									DataProtocolBlueTooth.sendGetFileCmd(100, dateNum)) {
								filebuffer = new DataProtocol.Filebuffer();
								DataProtocolBlueTooth.recvGetFile(100, 5000, filebuffer);
								Debug.i(TAG, "filebuffer.mDateNum = " + filebuffer.mDateNum);
							}
						}
						if (filebuffer != null) {
							if (localDatFileName != null) {
 							  if (FileHelper.saveFile(filebuffer)) {
									// A saved buffer counts when its date equals the requested
									// one, or when it is a different date that is also queued. For
									// example, requesting 18002 and receiving 18003, which is in
									// days, records 18003; a date not in days is saved but not
									// counted.
									if (filebuffer.mDateNum != dateNum && days.indexOf(filebuffer.mDateNum) >= 0) {
										savedDays.add(filebuffer.mDateNum);
									} else if (filebuffer.mDateNum == dateNum) {
										savedDays.add(filebuffer.mDateNum);
									}
								}
							}
						}
							
					} catch (IOException e2) {
						e2.printStackTrace();
						
					} 
					
					// arg1 is j + 1, the number of days processed so far; skipped days send no
					// message.
					mGetListHandler.obtainMessage(MESSAGE_UPDATE_PROGRESS_1, (j + 1), 0).sendToTarget();
					mGetListHandler.obtainMessage(MESSAGE_UPDATE_PROGRESS_2).sendToTarget();
				}
				
			}
		}
	}
	
	/**
	 * Shows a spinner, deletes the files on a new thread, waits 500 ms and dismisses the spinner;
	 * no result dialog follows.
	 */
	public void startClearProgress() {
		
		
		mClearProgressDiag = new ProgressDialog(mMainActivity);
		mClearProgressDiag.setTitle(mMainActivity.getResources().getString(R.string.progress_diag_title));
		mClearProgressDiag.setMessage(mMainActivity.getResources().getString(R.string.progress_diag_clear));
		mClearProgressDiag.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mClearProgressDiag.setCanceledOnTouchOutside(false);
		mClearProgressDiag.setCancelable(false);
		mClearProgressDiag.show();
		
		new Thread() {
			public void run() {
			
				clearData();

				try{
					Thread.sleep(500);
				} catch(InterruptedException e) {
					e.printStackTrace();
				}
				mClearProgressDiag.dismiss();
			}
		}.start();
		
	}
	
	/**
	 * Dismissed and cleared by the download thread's finally block, not by this class's dialogs.
	 */
	public void startCancelProgress() {
		
		mCancelProgressDiag = new ProgressDialog(mMainActivity);
		mCancelProgressDiag.setTitle(mMainActivity.getResources().getString(R.string.progress_diag_title));
		mCancelProgressDiag.setMessage(mMainActivity.getResources().getString(R.string.progress_diag_cancel));
		mCancelProgressDiag.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mCancelProgressDiag.setCanceledOnTouchOutside(false);
		mCancelProgressDiag.setCancelable(false);
		mCancelProgressDiag.show();
	}
	
	/**
	 * Single-button alert; OK only dismisses it.
	 */
	protected void showDownloadsuccessDiag() {
		Dialog alertDialog = new AlertDialog.Builder(mMainActivity).
				setIcon(android.R.drawable.ic_dialog_alert).
				setTitle(mMainActivity.getResources().getString(R.string.alert_diag_title)).
				setMessage(mMainActivity.getResources().getString(R.string.download_success)).
				setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				            @Override
				            public void onClick(DialogInterface dialog, int which) {
				            	
				            	dialog.dismiss();
				            	
				            }
				        }).create();
		alertDialog.show();
	}
	
	protected void showClearsuccessDiag() {
		Dialog alertDialog = new AlertDialog.Builder(mMainActivity).
				setIcon(android.R.drawable.ic_dialog_alert).
				setTitle(mMainActivity.getResources().getString(R.string.alert_diag_title)).
				setMessage(mMainActivity.getResources().getString(R.string.clear_success)).
				setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				            @Override
				            public void onClick(DialogInterface dialog, int which) {
				            	
				            	dialog.dismiss();
				            	
				            }
				        }).create();
		alertDialog.show();
	}
}
