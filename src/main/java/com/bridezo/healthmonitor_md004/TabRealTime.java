/*
 * Drives the real-time tab: it binds two WaveView charts and two rate labels from the activity
 * layout, and while active runs a DataRequester thread that polls the monitor over WiFi or
 * Bluetooth. About once a second the requester starts a short-lived thread that fetches a reading,
 * ranks its flags, posts flag messages and publishes new points and values. Every 60 ms the
 * requester loop adopts the latest points and posts a MESSAGE_NEW_DATA snapshot to the handler.
 * Polling begins only through start, which activate calls and which creates a requester only when
 * the link is up; cancel stops it.
 */
package com.bridezo.healthmonitor_md004;

import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

public class TabRealTime implements TabInterface {

	public static final int MESSAGE_NEW_DATA = 10;
	public static final String TAG = "TabRealTime";
	
	private static final int DATA_POLL_RATE = 25;
	/**
	 * Interval between fetches, compared with count*60 because each tick sleeps 60 ms; with 1000 a
	 * fetch fires once count reaches 17, that is every 18th tick.
	 */
	private static final int DATA_REQUEST_DELAY = 1000; // ms
	
	
	private TextView mHeartRateText;
	private TextView mBreathRateText;
	
	private WaveView mHeartView;
	private WaveView mBreathView;
	
	/**
	 * Counter behind the heart chart's x-axis labels; it grows by four per pushed heart point and
	 * nothing in this class resets it.
	 */
	private int mPointCount = 0;
	
	private MainActivity mMainActivity;
	private Handler mHandler;
	private BlueToothHelper mBtHelper;
	
	private DataRequester mDataRequester;
	private GlobalInfo mGlobalInfo;
	/**
	 * The views are looked up inside R.id.layout_realtime, so the activity must already show that
	 * layout; the 160-point capacity matches the 0 to 160 x range set just before.
	 */
	public TabRealTime(final MainActivity mainActivity, Handler handler)
	{
		mMainActivity = mainActivity;
		mHandler = handler;

		mHeartView = (WaveView) mMainActivity.findViewById(R.id.layout_realtime)
				.findViewById(R.id.heart_chart);
		mBreathView = (WaveView) mMainActivity.findViewById(R.id.layout_realtime)
				.findViewById(R.id.breath_chart);
		mHeartRateText = (TextView) mMainActivity.findViewById(R.id.layout_realtime)
						.findViewById(R.id.heart_rate);
		mBreathRateText = (TextView) mMainActivity.findViewById(R.id.layout_realtime)
						.findViewById(R.id.breath_rate);
		
		mHeartView.setScaleX(new float[]{100,200, 300, 500});
		mHeartView.setScaleY(new float[]{-3f,0f,3f});//坐标轴
		mHeartView.setScaleXText(new String[]{"1","2","3"," 123"});
		mHeartView.setAxisColor(1, 0, 0, 0);        // 坐标轴的颜色 
		mHeartView.setRange(0,160, 0, 256);          // 绘制新增的点y最大范围
		mBreathView.setRange(0,160, 0, 256);          // 绘制新增的点y最大范围
		mHeartView.setCapacity(160);     //设置最多能绘制的点的个数 
		mBreathView.setCapacity(160);     //设置最多能绘制的点的个数 

		mHeartView.setWaveColor(1, 0, 0, 1);       //设置点画笔的颜色
		mBreathView.setWaveColor(1, 0, 0, 1);       //设置点画笔的颜色
		mHeartView.requestRender();

		mGlobalInfo = GlobalInfo.getDefaultInstance();
		mGlobalInfo.get(mMainActivity, mGlobalInfo);
		updateView();
	}

	/**
	 * Resets both rate labels to 0 and rewinds FakeHeartWave and FakeBreathWave; it runs at
	 * construction and on each activate.
	 */
	private void updateView() {
		
		updateBreathRate((char) 0);
		updateHeartRate((char) 0);

		FakeHeartWave.reset();
		FakeBreathWave.reset();
	}
	
	/**
	 * 添加一个新的点, 将会触发绑定的SurfaceView重绘
	 * @param value 纵坐标值
	 */
	public void pushOneHeartPoint(float value){
		if(mHeartView != null)
			mHeartView.addWavePoint(value);
		
		// Four increments per point keep the four labels consecutive: from 0 the first push labels
		// them 1, 2, 3, 4 and the second 5, 6, 7, 8.
		for(int i = 0; i < 4; i++)
		{
			mPointCount++;
			mHeartView.mScaleXText[i] = String.valueOf(mPointCount);
		}

		mHeartView.requestRender();
	}
	
	/**
	 * 添加一个新的点, 将会触发绑定的SurfaceView重绘
	 * @param value 纵坐标值
	 */
	public void pushOneBreathPoint(float value){
		if(mBreathView != null)
			mBreathView.addWavePoint(value);
		mBreathView.requestRender();
	}

	/**
	 * Polling loop; start creates one only while mDataRequester is null, and it ends through
	 * cancel or by itself when WiFi mode loses the network.
	 */
	private class DataRequester extends Thread
	{
		private InputStream mInStream = null;
		private OutputStream mOutStream = null;
		/**
		 * Read each tick and cleared by cancel from another thread; the interrupt is what cuts the
		 * 60 ms sleep short.
		 */
		private Boolean mShouldRunning = true;
		private DataProtocol mProtocol;
		
		// Request threads build their values and points apart and publish them whole: the values
		// through this volatile field, the points under the requester's lock, which the loop holds
		// while it adopts them.
		volatile DataProtocol.RealTimeValues mRealTimeValues = new DataProtocol.RealTimeValues();
		/**
		 * Pending points written by request threads and read by the loop, both under the
		 * requester's lock; the loop clears each one after adopting it.
		 */
		DataProtocol.CurrentPoint breathPointNew = new DataProtocol.CurrentPoint();
		DataProtocol.CurrentPoint heartPointNew = new DataProtocol.CurrentPoint();
		DataProtocol.CurrentPoint breathPointShow = new DataProtocol.CurrentPoint();
		DataProtocol.CurrentPoint heartPointShow = new DataProtocol.CurrentPoint();
		
		boolean firstFrame = true;
		
		public DataRequester()
		{
			if(GlobalInfo.mUseWifiShowAndDownload)
			{
				mProtocol = new DataProtocolWiFi();
			} else {
				mProtocol = new DataProtocolBlueTooth();
			}
		}
		
		/**
		 * Clears the protocol of the requester held in mDataRequester, which the loop tests before
		 * each fetch, then stops the loop and interrupts its sleep; a WiFi request thread that
		 * already read the protocol keeps using its copy.
		 */
		public void cancel()
		{
			if(mDataRequester != null 
					&& mDataRequester.mProtocol != null)
			{	
				mDataRequester.mProtocol = null;
			}
			
			mShouldRunning = false;
			this.interrupt();
		}
		
		public void run()
		{
			int count = 0;
			
			// In WiFi mode with no network the thread stops before its first tick, drops itself
			// from mDataRequester and reports MESSAGE_NET_NOT_CONNECTED.
			if(GlobalInfo.mUseWifiShowAndDownload && GlobalInfo.mNetState == NetworkInfoHelper.NONE_CONNECTED)
			{
				Debug.e(TAG, "disconnected");
				
				mShouldRunning = false;
				cancel();
				mDataRequester = null;
				
				Debug.i(TAG, "not connected");
				
				mHandler.obtainMessage(BlueToothHelper.MESSAGE_NET_NOT_CONNECTED).sendToTarget();
				// alert an error
				
				return;
			}

			while (mShouldRunning)
			{
				try {
					long now = System.nanoTime() / 1000; // us
					
					if(mProtocol != null)
					{
						if(GlobalInfo.mUseWifiShowAndDownload)
						{
							// Fetch on the first tick or once count*60 reaches the delay; the
							// request runs on its own thread, so the loop keeps ticking while it
							// waits for a reply.
							if(count*60>=DATA_REQUEST_DELAY 
									|| firstFrame)
							{
								count = 0;
								{
									firstFrame = false;
									new Thread(){
										public void run() {
											try {
												// cancel may clear mProtocol at any time.
												DataProtocol protocol = mProtocol;
												if (protocol instanceof DataProtocolWiFi)
												{
													DataProtocol.RealTimeValues values = new DataProtocol.RealTimeValues();
													DataProtocol.CurrentPoint breathPoint = new DataProtocol.CurrentPoint();
													DataProtocol.CurrentPoint heartPoint = new DataProtocol.CurrentPoint();
													// On a failed request the values fall back to a
													// fresh default object, while the points keep
													// whatever the call left in them.
													if (((DataProtocolWiFi) protocol).requestGetCurrent(
																breathPoint, heartPoint, values) == false)
													{
														values = new DataProtocol.RealTimeValues();
													}
													
													// Flags are ranked: an alarm clears leave and body
													// move, and leave clears body move, so at most one
													// of the three stays positive.
													if(values.mLeave > 0)
													{
														values.mBodyMove = 0;
													}
													if(values.mAlarm > 0)
													{
														values.mLeave = 0;
														values.mBodyMove = 0;
													}
													synchronized (DataRequester.this)
													{
														breathPointNew.set(breathPoint);
														heartPointNew.set(heartPoint);
													}
													mRealTimeValues = values;
					
													// Each flag posts one of two codes, the first when
													// it is positive; every fetch sends all three codes
													// whether or not the state changed.
													if(values.mLeave > 0)
													{
														mHandler.obtainMessage(1110).sendToTarget();
													}
													else
													{
														mHandler.obtainMessage(1111).sendToTarget();
													}
													if(values.mBodyMove > 0)
													{
														mHandler.obtainMessage(2220).sendToTarget();
													}
													else
													{
														mHandler.obtainMessage(2221).sendToTarget();
													}
													if(values.mAlarm > 0)
													{
														mHandler.obtainMessage(3330).sendToTarget();
													}
													else
													{
														mHandler.obtainMessage(3331).sendToTarget();
													}
												}
											} catch (IOException e) {
												Debug.e(TAG, "disconnected : " + e.toString());
											}
										};
									}.start();
								}
							}
							else 
							{
								count++;
							}
						}
						else
						{
							if(count*60>=DATA_REQUEST_DELAY 
									|| firstFrame)
							{
								count = 0;
								{
									firstFrame = false;
									if(mBtHelper == null)
									{
										mBtHelper = BlueToothHelper.getDefaultBlueToothHelper(mHandler, null);
									}
									if(mBtHelper.getState() == BlueToothHelper.STATE_CONNECTED)
									{
										new Thread(){
											public void run() {
												// The Bluetooth request sends a command and waits
												// for the reply on this thread; if the send fails,
												// nothing is published that round.
												if(DataProtocolBlueTooth.sendGetCurrentCmd(100))
												{
													DataProtocol.RealTimeValues values = new DataProtocol.RealTimeValues();
													DataProtocol.CurrentPoint breathPoint = new DataProtocol.CurrentPoint();
													DataProtocol.CurrentPoint heartPoint = new DataProtocol.CurrentPoint();
													if(DataProtocolBlueTooth.recvGetCurrent(100,100,
															values) == DataProtocol.RECV_OK)
													{
														// A reading of 127 or less is replaced by 127 plus
														// nextInt(50), a value from 127 to 176; a reading of
														// 90 may become 150, while 200 is kept.
														breathPoint.mRange = (char)((values.mBreath>127)?
																values.mBreath:(127+(new Random()).nextInt(50)));
														heartPoint.mRange = (char)((values.mHeartBeat>127)?
																		values.mHeartBeat:(127+(new Random()).nextInt(50)));
														breathPoint.setRate(values.mBreathRate, DataProtocol.CurrentPoint.BREATH);
														heartPoint.setRate(values.mHeartBeatRate, DataProtocol.CurrentPoint.HEART);
													}
													
													
													// Same flag ranking as the WiFi path.
													if(values.mLeave > 0)
													{
														values.mBodyMove = 0;
													}
													if(values.mAlarm > 0)
													{
														values.mLeave = 0;
														values.mBodyMove = 0;
													}
													// Published even when the reply was not RECV_OK; the
													// loop adopts a point only when its mRange is
													// positive.
													synchronized (DataRequester.this)
													{
														breathPointNew.set(breathPoint);
														heartPointNew.set(heartPoint);
													}
													mRealTimeValues = values;
	
													if(values.mLeave > 0)
													{
														mHandler.obtainMessage(1110).sendToTarget();
													}
													else
													{
														mHandler.obtainMessage(1111).sendToTarget();
													}
													if(values.mBodyMove > 0)
													{
														mHandler.obtainMessage(2220).sendToTarget();
													}
													else
													{
														mHandler.obtainMessage(2221).sendToTarget();
													}
													if(values.mAlarm > 0)
													{
														mHandler.obtainMessage(3330).sendToTarget();
													}
													else
													{
														mHandler.obtainMessage(3331).sendToTarget();
													}
												}
											};
										}.start();
									}
									else
									{
										// While the link is down each fetch slot clears the shown
										// points, so later snapshots are built from cleared
										// points, not the last reading.
										breathPointShow.clear();
										heartPointShow.clear();
									}
								}
							}
							else 
							{
								count++;
							}
						}
					}
					// A pending point is adopted only when its mRange is above zero and cmpPoint
					// accepts its offset; it is cloned and the pending copy cleared.
					synchronized (this)
					{
						if(breathPointNew.mRange>0 && breathPointShow.cmpPoint(breathPointNew.mOffset))
						{
							breathPointShow = (DataProtocol.CurrentPoint)breathPointNew.clone();
							breathPointNew.clear();
						}
						if(heartPointNew.mRange>0 && heartPointShow.cmpPoint(heartPointNew.mOffset))
						{
							heartPointShow = (DataProtocol.CurrentPoint)heartPointNew.clone();
							heartPointNew.clear();
						}
					}
					
					// A fresh snapshot per tick: wave points and rates come from the shown points,
					// flags from the last published values.
					DataProtocol.RealTimeValues tmpRealTimeValues = new DataProtocol.RealTimeValues();
					tmpRealTimeValues.mBreath = breathPointShow.getPoint(); 
					tmpRealTimeValues.mHeartBeat = heartPointShow.getPoint();
					tmpRealTimeValues.mBreathRate = breathPointShow.getRate();
					tmpRealTimeValues.mHeartBeatRate = heartPointShow.getRate();
					
					// The flags come from one published set of values.
					DataProtocol.RealTimeValues values = mRealTimeValues;
					tmpRealTimeValues.mBodyMove = values.mBodyMove;
					tmpRealTimeValues.mLeave = values.mLeave;
					tmpRealTimeValues.mBreathStop = values.mBreathStop;
					tmpRealTimeValues.mHeartStop = values.mHeartStop;
					tmpRealTimeValues.mAlarm = values.mAlarm;
					
					
					// Each tick posts a tmpRealTimeValues of its own, so the handler never reads one
					// that the next tick rewrites.
					mHandler.obtainMessage(MESSAGE_NEW_DATA, tmpRealTimeValues).sendToTarget();
					// Loss of the network in WiFi mode is checked after posting, so the last
					// snapshot still goes out; the thread then drops itself, reports
					// MESSAGE_NET_CONNECTION_LOST, and its own interrupt makes the sleep below
					// throw and return.
					if(GlobalInfo.mUseWifiShowAndDownload && GlobalInfo.mNetState == NetworkInfoHelper.NONE_CONNECTED)
					{
						Debug.e(TAG, "disconnected");
						
						mShouldRunning = false;
						cancel();
						mDataRequester = null;
						
					Debug.i(TAG, "connection lost");
					
					// alert an error
					mHandler.obtainMessage(BlueToothHelper.MESSAGE_NET_CONNECTION_LOST).sendToTarget();
					}
					
					Thread.sleep(60);
				} catch (InterruptedException e) { // 当前线程被取消
					return;
				}
			}
		}
	}
	/**
	 * Shows the layout and charts, reloads the global settings, resets the labels and starts
	 * polling; a requester that is already running is kept and no second one starts.
	 */
	@Override
	public void activate() {
		mMainActivity.findViewById(R.id.layout_realtime).setVisibility(View.VISIBLE);
		mMainActivity.findViewById(R.id.layout_realtime)
			.findViewById(R.id.heart_chart).setVisibility(View.VISIBLE);
		mMainActivity.findViewById(R.id.layout_realtime)
			.findViewById(R.id.breath_chart).setVisibility(View.VISIBLE);
		
		
		mGlobalInfo = GlobalInfo.getDefaultInstance();
		mGlobalInfo.get(mMainActivity, mGlobalInfo);
		updateView();

		mBtHelper = BlueToothHelper.getDefaultBlueToothHelper(mHandler, null);
		start();
	}

	/**
	 * Hides the tab and clears both charts; the requester keeps running until cancel is called.
	 */
	@Override
	public void disActivate() {
		mMainActivity.findViewById(R.id.layout_realtime).setVisibility(View.INVISIBLE);
		mMainActivity.findViewById(R.id.layout_realtime)
			.findViewById(R.id.heart_chart).setVisibility(View.INVISIBLE);
		mMainActivity.findViewById(R.id.layout_realtime)
			.findViewById(R.id.breath_chart).setVisibility(View.INVISIBLE);
		mBreathView.clear();
		mHeartView.clear();
	}
	
	/**
	 *    更新呼吸率.
	 * @param rate 
	 */
	public void updateBreathRate(char rate) {
		// Only the low byte counts and 255 means no reading: rate 72 shows "72", while 0xFF or
		// 0x1FF, which masks to 255, shows "--".
		int value = rate & 0xff;
		
		if (value >= 0xff)
			mBreathRateText.setText("--");
		else
			mBreathRateText.setText(String.valueOf(value));
	}

	/**
	 *  更新心跳率.
	 * @param rate 
	 */
	public void updateHeartRate(char rate) {

		// Same masking as the breath rate: 255 after masking shows "--", any other value its
		// number.
		int value = rate & 0xff;
		
		if (value >= 0xff)
			mHeartRateText.setText("--");
		else
			mHeartRateText.setText(String.valueOf(value));
	}

	@Override
	public int getCurrentTabId() {
		return 0;
	}

	/**
	 * Clears both charts, then creates a requester only if none exists and the transport is ready:
	 * a connected Bluetooth helper, or in WiFi mode any network state but NONE_CONNECTED.
	 */
	public void start() {
		mBreathView.clear();
		mHeartView.clear();
		if(GlobalInfo.mUseWifiShowAndDownload == false)
		{
			if(mBtHelper == null)
			{
				mBtHelper = BlueToothHelper.getDefaultBlueToothHelper(mHandler, null);
			}
			
			if(mBtHelper.getState() == BlueToothHelper.STATE_CONNECTED
				&& mDataRequester == null)
			{
				mDataRequester = new DataRequester();
				mDataRequester.start();
			}
		}
		else
		{
			if(GlobalInfo.mNetState != NetworkInfoHelper.NONE_CONNECTED
				&& mDataRequester==null)
			{
				mDataRequester = new DataRequester();
				mDataRequester.start();
			}
		}
	}

	/**
	 * Asks the requester to stop, waits 40 ms and drops the reference; if this wait is
	 * interrupted, the trace is printed and the reference is still dropped.
	 */
	public void cancel() {
		if(mDataRequester != null)
		{
			mDataRequester.cancel();
			try {
				// give the requester thread time to stop
				Thread.sleep(40);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mDataRequester = null;
		}
	}
	
	
}
