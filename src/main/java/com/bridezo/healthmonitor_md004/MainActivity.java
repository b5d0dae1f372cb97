/*
 * Runs a four-tab monitoring screen that keeps a Bluetooth sensor link alive, plots its live
 * breath and heart values, and shows screen overlays and a sound for alarm, leave and body-move
 * events. onCreate builds the tab bar and tab objects, registers a receiver for device discovery,
 * and starts three threads: one that starts discovery while no device is linked, one that sends
 * heartbeats and drops a silent link, and one that polls the network. Discovery results go to
 * mReceiver, which connects when a found address matches the user's bound address and the retry
 * count allows it. Connection outcomes, data points and overlay events all arrive as messages on
 * mHandler, which runs on the main thread and is the only caller of the overlay add and remove
 * methods. The flags isTheConnectFinished, mConnectTimes and mIsBluetoothAvailable are shared by
 * these threads, the receiver and the handler without locking.
 */
package com.bridezo.healthmonitor_md004;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityGroup;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class MainActivity extends ActivityGroup {

	// Static Variables
	private static final String TAG = "Main";

	/**
	 * Tab indexes equal each title's position in the name array built in onCreate, because
	 * ItemClickEvent passes the clicked grid position straight to SwitchActivity.
	 */
	private static final int TAB_REALTIME = 0;
	private static final int TAB_TREND = 1;
	private static final int TAB_STATIS = 2;
	private static final int TAB_MORE = 3;

	public static final float HEART_VMAX = 128.0f;
	public static final float BREATH_VMAX = 205.0f;
	/**
	 * Baselines the handler adds back to filtered samples so the heart wave sits around 127 and
	 * the breath wave around 50.
	 */
	public static final float HEART_V_MID = 127.0f;
	public static final float BREATH_V_MID = 50.0f;

	/**
	 * Filled in onCreate and indexed by GlobalInfo.mLanguageSelect when the language screen
	 * returns; that index is range-checked before use.
	 */
	private static Locale[] mLocales = null;

	// For BLueTooth
	public static final int REQUEST_ENABLE_BT = 1;
	static final int REQUEST_CONNECT_DEVICE_SECURE = 0;
	public static final int REQUEST_CHANGE_LANGUAGE = 17;
	/**
	 * mConnectTimes counts failed connects; at exactly 5 the receiver shows the error dialog once
	 * and sets 6, and 6 also stops ConnectThread, whose check is mConnectTimes <= 5.
	 */
	static final int CONNECT_MAX_TIMES =5;
	private BlueToothHelper mBlueToothHelper = null;
	/**
	 * NetStatusRequester posts a network-connected message only while this is false, and the
	 * handler sets it true on that message, so the post happens once per outage.
	 */
	private boolean mNetConnectedFlag = false;
	private int mConnectTimes = 0;
	/**
	 * True while the user picks a device from the list; a later successful connect saves the
	 * address as the bound one, and a failure offers the bind dialog again.
	 */
	private boolean mIsBounding = false;
	public boolean mIsBluetoothAvailable = false;
	/**
	 * False while a user-started bind or connect is pending; ConnectThread and mReceiver start
	 * nothing while it is false, so auto-connect cannot race the user's choice.
	 */
	private boolean isTheConnectFinished = true;
	
	private HeartBeatRequester mHeartBeatRequesterThread = null;
	private ConnectThread mConnectThread = null;
	private NetStatusRequester mNetStatusRequesterThread = null;

	public boolean mInitServerDone = false;

	// Get Global Information
	private GlobalInfo mGlobalInfo;

	// Wake Lock
	private PowerManager mPowerManager = null;
	/**
	 * Held only while the real-time tab is active and the activity is resumed.
	 */
	private PowerManager.WakeLock mWakeLock = null;

	private SoundPool mSoundPool = null;
	/**
	 * Maps the sound key passed to playSounds to the id SoundPool.load returned.
	 */
	private HashMap<Integer, Integer> mSpMap = null;
	// The stream of the last sound played, which stop takes (not the loaded sound id).
	private int mStreamId = 0;

	// Top Bar interface and configuration
	public TopBarGrid mTopBarGrid;
	/**
	 * Last clicked grid position; clicking the same tab again does not switch.
	 */
	private int mTabSelectNum = TAB_REALTIME;
	private FrameLayout mContainer;

	private TabMoreSet mTabMoreSet;
	private TabRealTime mTabRealTime;
	private TabStatis mTabStatis;
	private TabTrend mTabTrend;

	/**
	 * The one tab that is activated; every other tab stays deactivated.
	 */
	public TabInterface mActiveTab = null;

	/**
	 * Each overlay view is non-null exactly while it is added to the window manager, which the
	 * remove methods and HeartBeatRequester rely on.
	 */
	private OverlaysTextView mBodyMoveOverlaysTextView = null;
	private OverlaysTextView mAlarmOverlaysTextView = null;
	private OverlaysTextView mLeaveOverlaysTextView = null;
	private WindowManager mWindowManager = null;

	@SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler() {
		@SuppressWarnings("deprecation")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case BlueToothHelper.MESSAGE_CONNECT_SUCESSED: // connection state changed
				isTheConnectFinished = true;
				// The message alone is not taken as success; the helper's state must also read
				// connected.
				if (mBlueToothHelper.getState() == BlueToothHelper.STATE_CONNECTED) {

					// A good link resets the retry budget so later drops get the full five tries
					// again.
					mConnectTimes = 0;

					Toast.makeText(getApplicationContext(),
							getResources().getString(R.string.connecting_successed),
							Toast.LENGTH_SHORT).show();
					Debug.i(TAG, "connection successed");
					mTabRealTime.start();
					// msg.obj carries the connected device's address string, stored only when the
					// connect came from a user bind.
					if (mIsBounding) {
						GlobalInfo.mServerInformation.mUser.boundaddr = new String(
								(String) msg.obj);
						UserListDataBaseHelper.restoreUserInfo(
								MainActivity.this,
								GlobalInfo.mServerInformation.mUser);
						mIsBounding = false;
					}
				}
				break;

			case BlueToothHelper.MESSAGE_CONNECTION_LOST: // connection lost
				isTheConnectFinished = true;
				mConnectTimes = 0;
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.bluebooth_connected_lost),
						Toast.LENGTH_SHORT).show();
				break;

			case BlueToothHelper.MESSAGE_CONNECT_FAIL: // connection failed
				isTheConnectFinished = true;
				// Each failure uses one of the five automatic tries counted against
				// CONNECT_MAX_TIMES.
				mConnectTimes++;
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.connect_fail),
						Toast.LENGTH_SHORT).show();
				if (mIsBounding) {
					showBoundDialog();
				}
				break;

			case BlueToothHelper.MESSAGE_NO_DATA: // no data from the device
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.bluetooth_no_data),
						Toast.LENGTH_SHORT).show();
				break;

			case BlueToothHelper.MESSAGE_TIMEOUT: // device timeout
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.bluetooth_timeout),
						Toast.LENGTH_SHORT).show();
				break;

			case TabRealTime.MESSAGE_NEW_DATA: // real time values

				// Both raw samples are centred by subtracting 127 before filtering. For a raw
				// breath of 130 the filter gets 3 and the plotted value is its output plus 50; for
				// a raw heart of 130 it is the output plus 127.
				DataProtocol.RealTimeValues realTimeValues = (DataProtocol.RealTimeValues) msg.obj;

				float valueBreath = FakeBreathWave
						.filter(realTimeValues.mBreath - HEART_V_MID)
						+ BREATH_V_MID;
				float valueHeart = FakeHeartWave
						.filter(realTimeValues.mHeartBeat - HEART_V_MID)
						+ HEART_V_MID;
				mTabRealTime.pushOneBreathPoint(valueBreath);
				mTabRealTime.pushOneHeartPoint(valueHeart);
				mTabRealTime.updateBreathRate(realTimeValues.mBreathRate);
				mTabRealTime.updateHeartRate(realTimeValues.mHeartBeatRate);

				break;

			case BlueToothHelper.MESSAGE_BLUETOOTH_NOT_CONNECTED: // device not connected
				isTheConnectFinished = true;
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.bluebooth_not_connected),
						Toast.LENGTH_SHORT).show();
				break;

			case BlueToothHelper.MESSAGE_NET_NOT_CONNECTED: // network post failed
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.network_not_connected),
						Toast.LENGTH_SHORT).show();
				mNetConnectedFlag = false;

				break;
			case BlueToothHelper.MESSAGE_NET_CONNECT_SUCESSED: // network connected
				mNetConnectedFlag = true;
				// A restored network also restarts real-time collection.
				mTabRealTime.start();
				break;
			case BlueToothHelper.MESSAGE_NET_CONNECTION_LOST: // network disconnected
				mNetConnectedFlag = false;
				break;
			case BlueToothHelper.MESSAGE_CHECK_ERROR: // server check error
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.set_server_check_error),
						Toast.LENGTH_SHORT).show();
				break;

			case 2220: // body move
				// Overlays are added only when this app's package owns the top activity of the
				// front task.
				if (isTopActivity(MainActivity.this)) {
					showBodyMoveOverlays();
				}
				break;
			case 2221: // body move stopped
				removeBodyMoveOverlays();
				break;
			case 3330: // alarm
				// Sound key 1 with loop count 1 plays the notice twice.
				playSounds(1, 1);
				if (isTopActivity(MainActivity.this)) {
					showAlarmOverlays();
				}
				break;
			case 3331: // alarm stopped
				removeAlarmOverlays();
				break;
			case 1110: // leave
				if (isTopActivity(MainActivity.this)) {
					showLeaveOverlays();
				}
				break;
			case 1111: // leave stopped
				removeLeaveOverlays();
				break;
			// Sent by SwitchActivity and by the home key so no overlay outlives a tab change.
			case 4444: // clear all overlays
				removeLeaveOverlays();
				removeBodyMoveOverlays();
				removeAlarmOverlays();
				break;
			}
		}
	};

	/**
	 * Shuts down: lets the loops stop waiting, finishes, releases the wake lock, cancels the three
	 * threads and drops their references, then ends the process.
	 */
	private final void exit_app() {
		isTheConnectFinished = true;
		this.finish();
		
		if (mWakeLock.isHeld()) {
			mWakeLock.release();
		}

		if(mConnectThread!=null){
			mConnectThread.cancel();
		}
		if (mHeartBeatRequesterThread!= null) {
			mHeartBeatRequesterThread.cancel();
		}
		if (mNetStatusRequesterThread!= null) {
			mNetStatusRequesterThread.cancel();
		}

		mConnectThread = null;
		mHeartBeatRequesterThread = null;
		mNetStatusRequesterThread = null;

		android.os.Process.killProcess(android.os.Process.myPid());
		ActivityManager activityMgr = (ActivityManager) this
				.getSystemService(ACTIVITY_SERVICE);
		activityMgr.killBackgroundProcesses(this.getPackageName());

		System.exit(1);
	}	

	/**
	 * Re-acquires the wake lock released in onPause, but only when the real-time tab is active.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		if (mActiveTab != null) {
				if (mActiveTab.getCurrentTabId() == TAB_REALTIME
						&& !mWakeLock.isHeld()) {
					mWakeLock.acquire();
				}
		}
	}

	@Override
	protected void onPause() {
		// The lock is released on every pause so the screen is not kept on while the activity is
		// hidden.
		super.onPause();

		if (mWakeLock.isHeld()) {
			mWakeLock.release();
		}
	}

	/**
	 * The wake lock and tab objects must exist before SwitchActivity, which activates a tab and
	 * acquires the lock. The Bluetooth helper must exist before tryConnectBluetooth and the
	 * threads that read it.
	 */
	@SuppressLint("UseSparseArrays")
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		if (GlobalInfo.getDefaultInstance().mDisplayInLandscape)
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		mGlobalInfo = GlobalInfo.getDefaultInstance();
		mGlobalInfo.get(this, mGlobalInfo);

		mLocales = new Locale[] { Locale.SIMPLIFIED_CHINESE, Locale.ENGLISH,
				Locale.JAPANESE };

		// One stream at a time on the music stream, so a new play replaces the last.
		mSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		mSpMap = new HashMap<Integer, Integer>(); 
		mSpMap.put(1, mSoundPool.load(this, R.raw.notice, 1)); // load the notice sound

		
		mWindowManager = (WindowManager) getApplicationContext()
				.getSystemService(Context.WINDOW_SERVICE);

		// Get PowerManager
		mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// FULL_WAKE_LOCK keeps the screen and keyboard lights on at full brightness.
		mWakeLock = mPowerManager.newWakeLock(
				PowerManager.FULL_WAKE_LOCK, "Medica Lock");

		// Cleared so ConnectThread, which waits while this flag is set, may try to connect.
		GlobalInfo.mIDCheckError = false;
		GlobalInfo.mNetState = NetworkInfoHelper.getNetworkInfo(this);
		mNetConnectedFlag = (GlobalInfo.mNetState == NetworkInfoHelper.NONE_CONNECTED) ? false : true;
		mConnectTimes = 0;

		Debug.i(TAG, "Main Activity start...");
		Debug.i(TAG,"Login user: " + GlobalInfo.mServerInformation.mUser.name);

		// set contentView and initiate title bar
		this.setContentView(R.layout.activity_main);

		// Title order must match TAB_REALTIME through TAB_MORE, since grid positions become tab
		// indexes.
		String[] name = { getResources().getString(R.string.tab_title_realtime),
				getResources().getString(R.string.tab_title_trend),
				getResources().getString(R.string.tab_title_statis),
				getResources().getString(R.string.more_bar_title_set) };
		mTopBarGrid = (TopBarGrid) findViewById(R.id.top_bar_grid);
		mTopBarGrid.setNumColumns(name.length);
		// Transparent selector; the selected look comes from the backgrounds set in the touch
		// listener and ItemClickEvent.
		mTopBarGrid.setSelector(new ColorDrawable(0x00000000));
		mTopBarGrid.setGravity(Gravity.CENTER);
		mTopBarGrid.setVerticalSpacing(0);
		mTopBarGrid.setOnScrollListener(null);

		TopBarAdapter adapter = new TopBarAdapter(this, name, new int[] {
				R.drawable.tab_real_time, R.drawable.tab_trend,
				R.drawable.tab_statis, R.drawable.tab_more });

		mTopBarGrid.setAdapter(adapter);
		mTopBarGrid.setOnItemClickListener(new ItemClickEvent());
		mTopBarGrid.setOnTouchListener(mTopBarTouchListener);

		mContainer = (FrameLayout) findViewById(R.id.Container);

		// The helper is given mHandler so its connection results come back as messages to this
		// activity.
		mBlueToothHelper = BlueToothHelper.getDefaultBlueToothHelper(mHandler,
				this);

		// Only ACTION_FOUND is acted on by mReceiver; the other actions reach it but do nothing.
		IntentFilter filter = new IntentFilter(
				BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothDevice.ACTION_NAME_CHANGED);
		filter.addAction(BluetoothDevice.ACTION_CLASS_CHANGED);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		registerReceiver(mReceiver, filter);
		
		// Set before tryConnectBluetooth so automatic connecting is allowed unless a bind is
		// started.
		isTheConnectFinished = true;
		// Connect to bluetooth device which one user bound before
		tryConnectBluetooth();

		// Each tab is built then deactivated, leaving SwitchActivity to activate exactly one.
		mTabRealTime = new TabRealTime(this, mHandler);
		mTabRealTime.disActivate();
		mTabTrend = new TabTrend(this, mHandler);
		mTabTrend.disActivate();
		mTabStatis = new TabStatis(this, mHandler);
		mTabStatis.disActivate();
		mTabMoreSet = new TabMoreSet(this, mHandler);
		mTabMoreSet.disActivate();

		SwitchActivity(TAB_REALTIME);

		// Threads start last so the tabs, helper and receiver they use are in place.
		mHeartBeatRequesterThread = new HeartBeatRequester();
		mConnectThread = new ConnectThread();
		mNetStatusRequesterThread = new NetStatusRequester();
		
		mHeartBeatRequesterThread.start();
		mConnectThread.start();
		mNetStatusRequesterThread.start();

		mGlobalInfo.restore(this);

	}

	/**
	 * Pauses the automatic loops, resets the retry count and marks a bind in progress; discovery
	 * is stopped before the device list opens, and the pick returns through onActivityResult as
	 * REQUEST_CONNECT_DEVICE_SECURE.
	 */
	private void boundBluetooth() {
		isTheConnectFinished = false;

		new Intent(this, DeviceListActivity.class);
		Intent serverIntent = new Intent(this, DeviceListActivity.class);

		mConnectTimes = 0;
		mIsBounding = true;

		BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
		startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE_SECURE);

	}

	/**
	 * When the adapter is off this returns false and asks the user to turn it on; the answer comes
	 * back as REQUEST_ENABLE_BT, which re-runs tryConnectBluetooth.
	 */
	public boolean tryOpenBluetooth() {
		BluetoothAdapter mBluetoothAdapter = mBlueToothHelper.getDefaultAdapter();

		if (!mBluetoothAdapter.isEnabled()) {

			mIsBluetoothAvailable = false;
			Intent enableIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableIntent, REQUEST_ENABLE_BT);

		} else {
			mIsBluetoothAvailable = true;
		}

		return mIsBluetoothAvailable;
	}

	/**
	 * Disconnects, clears and saves an empty bound address, then starts a new bind; an empty
	 * address also keeps ConnectThread from searching.
	 */
	public void reBoundBluetooth() {
		if (tryOpenBluetooth()) {
			mBlueToothHelper.disconnect();
			GlobalInfo.mServerInformation.mUser.boundaddr = new String("");
			UserListDataBaseHelper.restoreUserInfo(MainActivity.this,
					GlobalInfo.mServerInformation.mUser);
			boundBluetooth();
		}
	}

	/**
	 * With no valid bound address it offers the bind dialog; otherwise it only reports that
	 * auto-connect began, leaving the connect to ConnectThread and mReceiver.
	 * checkBluetoothAddress accepts only the upper-case form such as 00:11:22:AA:BB:CC.
	 */
	public void tryConnectBluetooth() {

		mConnectTimes = 0;

		if (tryOpenBluetooth()) {
			if ( !(GlobalInfo.mServerInformation.mUser.boundaddr != null
								&&  BluetoothAdapter.checkBluetoothAddress(GlobalInfo.mServerInformation.mUser.boundaddr))){
		
				showBoundDialog();
			} else {
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.start_auto_connect), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * OK starts a bind; cancel just closes, leaving no bound device.
	 */
	private void showBoundDialog() {

		AlertDialog alertDialog = new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(getResources().getString(R.string.alert_diag_title))
				.setMessage(getResources().getString(R.string.are_you_sure_to_bound))
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								boundBluetooth();
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).create();
		alertDialog.show();
	}

	/**
	 * Shown once when the five automatic tries are used up.
	 */
	private void showConnectErrorDialog() {

		AlertDialog alertDialog = new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(getResources().getString(R.string.alert_diag_title))
				.setMessage(getResources().getString(R.string.bound_fail))
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).create();
		alertDialog.show();
	}

	/**
	 * The clear-overlays message is queued and handled after this method returns. The previous tab
	 * is deactivated and the wake lock released before the new tab is activated; only the
	 * real-time tab takes the lock again.
	 */
	private void SwitchActivity(int i) {
		mHandler.obtainMessage(4444).sendToTarget();
		if (mActiveTab != null) {
			mActiveTab.disActivate();
			if (mWakeLock.isHeld()) {
				mWakeLock.release();
			}
		}

		switch (i) {
		case TAB_REALTIME:
			mActiveTab = mTabRealTime;
			mActiveTab.activate();
			if (!mWakeLock.isHeld()) {
				mWakeLock.acquire();
			}
			break;
		case TAB_TREND:
			mActiveTab = mTabTrend;
			mActiveTab.activate();
			break;
		case TAB_STATIS:
			mActiveTab = mTabStatis;
			mActiveTab.activate();
			break;
		case TAB_MORE:
			mActiveTab = mTabMoreSet;
			mActiveTab.activate();
			break;
		default:
			break;
		}

	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		case REQUEST_CONNECT_DEVICE_SECURE:
			if (resultCode == Activity.RESULT_OK) 
			{
				// Stays pending until the handler reports the connect outcome.
				isTheConnectFinished = false;
				mConnectTimes = 0;
				String address = data.getExtras().getString(
						DeviceListActivity.EXTRA_DEVICE_ADDRESS);

				BluetoothDevice device = BluetoothAdapter.getDefaultAdapter()
						.getRemoteDevice(address);
				if(device==null){
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.connect_fail),
							Toast.LENGTH_SHORT).show();
					isTheConnectFinished = true;
					break;
				}

				// Any existing link is dropped before connecting to the chosen device.
				if (mBlueToothHelper.getState() != BlueToothHelper.STATE_NULL)
					mBlueToothHelper.disconnect();
				
				// Discovery is stopped first, as an ongoing search slows a Bluetooth connect.
				BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
				mBlueToothHelper.connect(device);
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.connecting),
						Toast.LENGTH_SHORT).show();
			}else isTheConnectFinished = true;
			break;

		case REQUEST_ENABLE_BT:
			if (resultCode == Activity.RESULT_OK) {
				// Turning Bluetooth on resets the retry count and re-runs the connect check.
				mIsBluetoothAvailable = true;
				mConnectTimes = 0;
				tryConnectBluetooth();

			} else {
				Debug.d(TAG, "BT not enabled");
				mIsBluetoothAvailable = false;
			}

			break;

		case REQUEST_CHANGE_LANGUAGE:

			if (resultCode == Activity.RESULT_OK) {
				// Guards the index into mLocales; out-of-range values are ignored.
				if ((GlobalInfo.mLanguageSelect >= 0)
						&& (GlobalInfo.mLanguageSelect < mLocales.length)) {
					Locale mLocale = mLocales[GlobalInfo.mLanguageSelect];

					// Only a real locale change restarts: settings are saved, the start screen
					// opens, the link is dropped and this process exits.
					if (!Locale.getDefault().equals(mLocale)) {
						// restore data
						mGlobalInfo.restore(getApplicationContext());
						Intent intent = new Intent(MainActivity.this,
								Preface.class);
						startActivity(intent);
						if (mBlueToothHelper.getState() != BlueToothHelper.STATE_NULL)
							BlueToothHelper.getDefaultBlueToothHelper(null,
									null).disconnect();
						exit_app();
					}
				}
			}
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.option_menu, menu);
		return true;
	}

	/**
	 * The scan item is marked handled without any action; other items return false.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		 {
			switch (item.getItemId()) {
			case R.id.secure_connect_scan:
				return true;
			}
		}
		return false;
	}

	public void onDestroy() {
		super.onDestroy();
		Debug.i(TAG, "onDestroy");
		
		// Clear records
		TopBarItem.mIsFirstInit = true;
		// Marks the top bar for a fresh first setup and deactivates the current tab before
		// teardown.
		mActiveTab.disActivate();
				
		unregisterReceiver(mReceiver);

		// Stops the last played stream, unloads the notice sound and releases the pool; nulling it
		// makes later playSounds calls do nothing.
		if (mSoundPool != null) {
			mSoundPool.stop(mStreamId);
			mSoundPool.unload(mSpMap.get(1));
			mSoundPool.release();
			mSoundPool = null;
			mSpMap.clear();
		}

		if (mBlueToothHelper.getState() == BlueToothHelper.STATE_CONNECTED)
			BlueToothHelper.getDefaultBlueToothHelper(null, null)
					.disconnect();

		exit_app();
	}

	/**
	 * Back first closes an open calendar in the trend or statistics tab and repaints its chart;
	 * only with none open does it ask to exit. Home clears the overlays.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			
			if (TabTrend.mIsCalendarViewVisible) {
				TabTrend.mIsCalendarViewVisible = false;
				
				if (TabTrend.mCalendarView != null)
					TabTrend.mCalendarView.setVisibility(View.INVISIBLE);
				
				if (TabTrend.mCalendarView != null)
					TabTrend.mCalendarView.setVisibility(View.INVISIBLE);
				
				TabTrend.repaintChart();
			} else if (TabStatis.mIsCalendarViewVisible) {
	
				TabStatis.mIsCalendarViewVisible = false;
	
				if (TabStatis.mCalendarView != null)
					TabStatis.mCalendarView.setVisibility(View.INVISIBLE);
	
				TabStatis.repaintChart();
			} else {
	
				new AlertDialog.Builder(this)
						.setTitle(R.string.alert_diag_title)
						.setMessage(R.string.are_you_sure_to_exit)
						.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										if (mBlueToothHelper.getState() != BlueToothHelper.STATE_NULL)
											BlueToothHelper.getDefaultBlueToothHelper(
													null, null).disconnect();
										exit_app();
									}
								})
						.setNegativeButton(R.string.cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
									}
								}).show();
			}
		}else if(keyCode == KeyEvent.KEYCODE_HOME) {
			mHandler.obtainMessage(4444).sendToTarget();
		} else
			result = super.onKeyDown(keyCode, event);
		return result;
	}

	/**
	 * True when the top activity of the first running task belongs to this package, whichever of
	 * its activities that is.
	 */
	protected static boolean isTopActivity(Activity activity) {
		ActivityManager am = (ActivityManager) activity
				.getSystemService(Context.ACTIVITY_SERVICE);
		@SuppressWarnings("deprecation")
		List<ActivityManager.RunningTaskInfo> tasksInfo = am.getRunningTasks(1);
		if (tasksInfo.size() > 0) {
			if (activity.getPackageName().equals(
					tasksInfo.get(0).topActivity.getPackageName())) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Plays at the music stream's current share of its maximum, so a volume of 6 out of 15 gives
	 * 0.4 on both channels. number is the loop count, and the stream id is kept for the stop in
	 * onDestroy.
	 */
	private void playSounds(int sound, int number) {
		AudioManager am = (AudioManager) this.getSystemService(AUDIO_SERVICE);   
	    float audioMaxVolumn = (float) am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);// 返回当前AudioManager对象的最大音量值   
	    float audioCurrentVolumn = (float) am.getStreamVolume(AudioManager.STREAM_MUSIC);// 返回当前AudioManager对象的音量值   
	    float volumnRatio = audioCurrentVolumn / audioMaxVolumn;   
	    	              
	    if(mSpMap != null && mSoundPool != null)
	    	mStreamId = mSoundPool.play(mSpMap.get(sound),  
	                 volumnRatio,// 左声道音量   
	                 volumnRatio,// 右声道音量   
	                 1, // 优先级，0为最低   
	                 number, // 循环次数，0无不循环，-1无永远循环   
	                 1f // 回放速度 ，该值在0.5-2.0之间 1为正常速度   
	                 ); 
	}
	
	/**
	 * Removing first keeps at most one alarm view. The overlay takes no focus or touches, so the
	 * screen below stays usable.
	 */
	private void showAlarmOverlays() {

        removeAlarmOverlays();
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |  WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;/*不可触屏,不可聚焦*/
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.alpha = 1.0f;
        params.gravity = android.view.Gravity.CENTER_VERTICAL | android.view.Gravity.RIGHT;
        
        mAlarmOverlaysTextView = new OverlaysTextView(this, getResources().getString(R.string.overlays_alarm));

        if (mWindowManager != null)
            mWindowManager.addView(mAlarmOverlaysTextView, params);
    }
	
	private void showLeaveOverlays() {
        
        removeLeaveOverlays();
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |  WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;/*不可触屏,不可聚焦*/
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.alpha = 1.0f;
        params.gravity = android.view.Gravity.CENTER_VERTICAL | android.view.Gravity.RIGHT;
        
        mLeaveOverlaysTextView = new OverlaysTextView(this, getResources().getString(R.string.overlays_leave));

        if (mWindowManager != null)
            mWindowManager.addView(mLeaveOverlaysTextView, params);
    }
	
	private void showBodyMoveOverlays() {
        
        removeBodyMoveOverlays();
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |  WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;/*不可触屏,不可聚焦*/
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.alpha = 1.0f;
        // Body-move sits at the left edge, apart from the other two overlays on the right.
        params.gravity = android.view.Gravity.CENTER_VERTICAL | android.view.Gravity.LEFT;
        
        mBodyMoveOverlaysTextView = new OverlaysTextView(this, getResources().getString(R.string.overlays_bodymove));

        if (mWindowManager != null)
            mWindowManager.addView(mBodyMoveOverlaysTextView, params);
    }
	
	/**
	 * Nulling after removal makes a repeated call a no-op.
	 */
	private void removeAlarmOverlays() {
	      
        if (mAlarmOverlaysTextView != null && mWindowManager != null) {

            mWindowManager.removeView(mAlarmOverlaysTextView);
            mAlarmOverlaysTextView = null;
        }
    }
	
	private void removeLeaveOverlays() {
	      
        if (mLeaveOverlaysTextView != null && mWindowManager != null) {

            mWindowManager.removeView(mLeaveOverlaysTextView);
            mLeaveOverlaysTextView = null;
        }
    }
	
	private void removeBodyMoveOverlays() {
	      
        if (mBodyMoveOverlaysTextView != null && mWindowManager != null) {

            mWindowManager.removeView(mBodyMoveOverlaysTextView);
            mBodyMoveOverlaysTextView = null;
        }
    }
	
	/**
	 * The app's chosen locale is written into the new configuration before the platform applies
	 * it, and the requested orientation is set again.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		Locale mLocale = GlobalInfo.mLocales[GlobalInfo.getDefaultInstance().mLanguageSelect];
		newConfig.locale = mLocale;

		super.onConfigurationChanged(newConfig);
		
		if (GlobalInfo.getDefaultInstance().mDisplayInLandscape)
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	
	/**
	 * On press every tab cell gets the unselected background; returning false lets the click
	 * through, so ItemClickEvent then marks the pressed cell selected.
	 */
	private View.OnTouchListener mTopBarTouchListener = new View.OnTouchListener() {		
		@Override
		public boolean onTouch(View v, MotionEvent event) {

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:

				for (int i = 0; i < mTopBarGrid.getCount(); i++) {
					mTopBarGrid.getChildAt(i).setBackgroundDrawable(
							getResources().getDrawable(
									R.drawable.topbar_tab_background));
				}
				break;
			case MotionEvent.ACTION_OUTSIDE:
			case MotionEvent.ACTION_UP:
				break;
			}
			return false;
		}
	};

	/**
	 * arg2 is the clicked grid position, used directly as the tab index.
	 */
	private class ItemClickEvent implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> arg0, View view, int arg2,
				long arg3) {
			view.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.topbar_tab_background_selected));
			if (mTabSelectNum != arg2) {
				mTabSelectNum = arg2;
				SwitchActivity(mTabSelectNum);

			}
		}
	}
	
	/**
	 * About every 3 seconds, while linked, sends a heartbeat and waits for a reply. A miss is
	 * forgiven if the helper marked the link alive meanwhile; three misses in a row with no sign
	 * of life drop the link and post a connection-lost message.
	 */
	private class HeartBeatRequester extends Thread {
		private int timeOutTimes = 0;
		private boolean mShouldRunning = true;

		public HeartBeatRequester() {
			timeOutTimes = 0;
			mShouldRunning = true;
		}

		public void run() {
			try {
				while (mShouldRunning) {
					if (mIsBluetoothAvailable
							&& mBlueToothHelper != null 
							&& mBlueToothHelper.getState() == BlueToothHelper.STATE_CONNECTED) {

						if (DataProtocolBlueTooth.sendHeartBeatCmd(100)) {

							// Cleared before waiting so a later getAlive of true means the helper
							// saw traffic during the wait.
							mBlueToothHelper.setAlive(false);

							// any result other than 257 counts as a timeout
							if (DataProtocolBlueTooth.recvHeartBeat(100, 1000) == DataProtocol.RECV_OK) {
								
								timeOutTimes = 0;
								Debug.i(TAG, "recvHeartBeat OK!");

							} else {
								timeOutTimes++;

								if (mBlueToothHelper.getAlive()) {
									timeOutTimes = 0;
								} else {
									// Misses count 1, 2, 3 and the third disconnects; the state is
									// then no longer connected, so no more heartbeats go out.
									if (timeOutTimes >= (3)){
										mBlueToothHelper.disconnect();
										mHandler.obtainMessage(BlueToothHelper.MESSAGE_CONNECTION_LOST)
												.sendToTarget();
									}
								}
								Debug.i(TAG, "recvHeartBeat TimeOut!");
							}
						}
					}

					// Ten 300 ms naps make the 3 second cycle while checking each nap whether the
					// leave and body-move overlays should go because the app left the top.
					for (int i = 0; i < 10; i++) {
						Thread.sleep(300);
						if(mLeaveOverlaysTextView != null && !isTopActivity(MainActivity.this)){
							mHandler.obtainMessage(1111).sendToTarget();
						}
						
						if(mBodyMoveOverlaysTextView != null && !isTopActivity(MainActivity.this)){
							mHandler.obtainMessage(2221).sendToTarget();
						}
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		public void cancel() {
			mShouldRunning = false;
			this.interrupt();

		}
	}
	
	/**
	 * Every 5 seconds re-reads the network state into GlobalInfo and, with the wifi option on,
	 * posts one connected message while the flag is false.
	 */
	private class NetStatusRequester extends Thread {
		private boolean mShouldRunning = true;

		public NetStatusRequester() {
			mShouldRunning = true;
		}

		public void run() {
			while (mShouldRunning) {

				GlobalInfo.mNetState = NetworkInfoHelper.getNetworkInfo(MainActivity.this);

				if (GlobalInfo.mNetState != NetworkInfoHelper.NONE_CONNECTED)
				{
					if(GlobalInfo.mUseWifiShowAndDownload && !mNetConnectedFlag)
						mHandler.obtainMessage(BlueToothHelper.MESSAGE_NET_CONNECT_SUCESSED)
							.sendToTarget();
				}

				// An interrupt from cancel only cuts the sleep short; the loop then ends because
				// mShouldRunning is false.
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		public void cancel() {
			mShouldRunning = false;
			this.interrupt();
		}
	}
	
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (BluetoothDevice.ACTION_FOUND.equals(action)) {

				// While a user-started connect is pending, found devices are ignored.
				if(!isTheConnectFinished) return;
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

				// Only a device whose address equals the bound address exactly is connected to.
				if (mIsBluetoothAvailable				 
						&& (GlobalInfo.mServerInformation.mUser.boundaddr != null)
						&& device.getAddress().equals(GlobalInfo.mServerInformation.mUser.boundaddr)) {
					
					// Connects only from the idle state, so an ongoing or finished link is left
					// alone.
					if(mBlueToothHelper.getState() == BlueToothHelper.STATE_NULL){
						BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
						
						// At 5 failures the error dialog shows and the count moves to 6, so
						// neither branch runs again until a reset.
						if (mConnectTimes == CONNECT_MAX_TIMES)
						{
							showConnectErrorDialog();
							mConnectTimes = CONNECT_MAX_TIMES + 1;
						}else if (mConnectTimes < CONNECT_MAX_TIMES){
							mBlueToothHelper.connect(device);
							Toast.makeText(getApplicationContext(),
									getResources().getString(R.string.connecting), Toast.LENGTH_SHORT).show();
						}
					}
				}

			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED
					.equals(action)) {

			}
		}
	};

	/**
	 * While Bluetooth is on, no connect is pending, tries remain, a bound address is set, no ID
	 * check error exists and the helper is idle, it starts discovery every 2 seconds; otherwise it
	 * rechecks every 5 seconds.
	 */
	class ConnectThread extends Thread {

		private boolean mShouldRunning = true;

		public ConnectThread() {
			mShouldRunning = true;
		}

		public void run() {

			// Creates the shared helper with this activity's handler if none exists yet.
			if (mBlueToothHelper == null)
				mBlueToothHelper = BlueToothHelper
						.getDefaultBlueToothHelper(mHandler, MainActivity.this);

			try {
				while (mShouldRunning) {

					if (mIsBluetoothAvailable
							&& isTheConnectFinished
							&& mConnectTimes <= CONNECT_MAX_TIMES
							&& (GlobalInfo.mServerInformation.mUser.boundaddr != null
									&& !GlobalInfo.mServerInformation.mUser.boundaddr
											.trim().equals("")) && !GlobalInfo.mIDCheckError
							&& mBlueToothHelper.getState() == BlueToothHelper.STATE_NULL) {

						// 如果正在搜索
						Debug.i(TAG, "----------------"
								+ BluetoothAdapter.getDefaultAdapter()
										.isDiscovering());
						if (BluetoothAdapter.getDefaultAdapter()
								.isDiscovering()) {
						}// 如果此时没有在链接
						else {
							// 开始搜索
							if(isTheConnectFinished)
								BluetoothAdapter.getDefaultAdapter()
									.startDiscovery();
						}
						Thread.sleep(2000);
					} else {
						Thread.sleep(5000);
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		public void cancel() {
			mShouldRunning = false;
			this.interrupt();
		}
	}
}
