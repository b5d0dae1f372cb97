/*
 * Keeps one serial Bluetooth link to a monitoring device and moves framed messages over it.
 * getDefaultBlueToothHelper creates a single instance, and all connection state lives in static
 * fields shared by the helper and its three threads. connect starts ConnectThread, which opens the
 * socket, starts WriteThread and ReadThread, then asks for server information up to three times
 * and compares the reported device id with the user's before it reports success. sendCmd queues a
 * command that WriteThread sends after a start marker. ReadThread finds each marker, reads a
 * header and body, and files the body in a one-slot queue chosen by the header's command type,
 * where recvBuffer waits for it. disconnect closes the socket, stops the threads, empties the
 * queues and broadcasts the new state.
 */
package com.bridezo.healthmonitor_md004;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Each connection field is static, so every reference to this class sees the same socket, threads,
 * queues and state.
 */
public class BlueToothHelper {

    /**
     * Codes for messages sent to mHandler; this class itself sends CONNECT_SUCESSED,
     * CONNECTION_LOST, CONNECT_FAIL, TOAST and CHECK_ERROR.
     */
    public static final int MESSAGE_CONNECT_SUCESSED		= 1;
    public static final int MESSAGE_CONNECTION_LOST 		= 2;
    public static final int MESSAGE_CONNECT_FAIL 			= 3;
    public static final int MESSAGE_NET_CONNECT_SUCESSED	= 4;
    public static final int MESSAGE_NET_CONNECTION_LOST 	= 5;
	public static final int MESSAGE_TOAST 					= 6;
	public static final int MESSAGE_NO_DATA 				= 21;
	public static final int MESSAGE_TIMEOUT 				= 22;
	public static final int MESSAGE_BLUETOOTH_NOT_CONNECTED = 31;
	public static final int MESSAGE_NET_NOT_CONNECTED 		= 32;
	public static final int MESSAGE_CHECK_ERROR 			= 40;
    /**
     * Bundle key for the text carried by a MESSAGE_TOAST message.
     */
    public static final String TOAST = "toast";
    public static final int REQUEST_ENABLE_BT = 0;
    /**
     * mState moves to STATE_CONNECTING when ConnectThread starts, to STATE_CONNECTED only after
     * the device id matches, and back to STATE_NULL on failure or disconnect.
     */
    public static final int STATE_NULL = 10;
    public static final int STATE_CONNECTING = 11;
    public static final int STATE_CONNECTED = 12;
    /**
     * Intent action broadcast through mMainActivity each time mState changes, so receivers can
     * read the state through getState.
     */
    public static final String BROADCAST_BT_STATE_CHANGE = "com.bridezo.healthmonitor_md004.btstateChange";
    public static BlueToothHelper mDefaultBlueToothHelper = null;
    
    private static BluetoothAdapter mBluetoothAdapter = null;
    private static Handler	mHandler = null;
    
    private static ReadThread mReadThread = null;
    private static WriteThread mWriteThread = null;
    private static ConnectThread mConnectThread = null;
    private static BluetoothSocket mSocket = null;
	/**
	 * Outgoing commands wait here for WriteThread; each reply queue below holds one buffer for one
	 * command type.
	 */
	private static BlockingQueue<ByteBuffer> mCmdQueue = null;
	private static BlockingQueue<ByteBuffer> mHeartBeatQueue = null;
	private static BlockingQueue<ByteBuffer> mGetCurrentQueue = null;
	private static BlockingQueue<ByteBuffer> mGetAlarmSettingsQueue = null;
	private static BlockingQueue<ByteBuffer> mGetHistoryDataQueue = null;
	private static BlockingQueue<ByteBuffer> mGetFileLengthQueue = null;
	private static BlockingQueue<ByteBuffer> mGetMonthFilesLengthListQueue = null;
	private static BlockingQueue<ByteBuffer> mGetServerInfoQueue = null;
	private static BlockingQueue<ByteBuffer> mGetWifiSettingsQueue = null;
	private static BlockingQueue<ByteBuffer> mGetWifiStatusQueue = null;
	private static BlockingQueue<ByteBuffer> mResponseSetAlarmSettingsQueue = null;
	private static BlockingQueue<ByteBuffer> mResponseSetLanguageQueue = null;
	private static BlockingQueue<ByteBuffer> mResponseSetWifiQueue = null;
	private static BlockingQueue<ByteBuffer> mServerUpdateQueue = null;

	private static GlobalInfo mGlobalInfo = null;

	private static MainActivity mMainActivity = null;

	private static int mState = 0;

	public static final String TAG = null;

	/**
	 * Set to true by ReadThread whenever bytes arrive and never cleared here; it is separate from
	 * Thread.isAlive, which cancelConnecting calls on the threads.
	 */
	private boolean isAlive = false;

	public boolean getAlive() {
		return this.isAlive;
	}

	public void setAlive(boolean isAlive) {
		this.isAlive = isAlive;
	}

    /**
     * Runs once, from getDefaultBlueToothHelper, so the queues are created once and later
     * connections reuse them after mQueuesClear.
     */
    private BlueToothHelper(Handler handler) {
    	mGlobalInfo = GlobalInfo.getDefaultInstance();
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		mState = STATE_NULL;
		mQueuesInit();
    }

    /**
     * The command queue holds five pending commands, so sendCmd blocks when five are waiting; each
     * reply queue holds just the newest reply of its type.
     */
    private void mQueuesInit() {
		mCmdQueue = new ArrayBlockingQueue<ByteBuffer>(5);
		mHeartBeatQueue = new ArrayBlockingQueue<ByteBuffer>(1);
		mGetCurrentQueue = new ArrayBlockingQueue<ByteBuffer>(1);
		mGetAlarmSettingsQueue = new ArrayBlockingQueue<ByteBuffer>(1);
		mGetHistoryDataQueue = new ArrayBlockingQueue<ByteBuffer>(1);
		mGetFileLengthQueue = new ArrayBlockingQueue<ByteBuffer>(1);
		mGetMonthFilesLengthListQueue = new ArrayBlockingQueue<ByteBuffer>(1);
		mGetServerInfoQueue = new ArrayBlockingQueue<ByteBuffer>(1);
		mGetWifiSettingsQueue = new ArrayBlockingQueue<ByteBuffer>(1);
		mGetWifiStatusQueue = new ArrayBlockingQueue<ByteBuffer>(1);
		mResponseSetAlarmSettingsQueue = new ArrayBlockingQueue<ByteBuffer>(1);
		mResponseSetLanguageQueue = new ArrayBlockingQueue<ByteBuffer>(1);
		mResponseSetWifiQueue = new ArrayBlockingQueue<ByteBuffer>(1);
		mServerUpdateQueue = new ArrayBlockingQueue<ByteBuffer>(1);
    }

    /**
     * Drops unsent commands and unread replies so that a later connection never receives answers
     * from an earlier one.
     */
    private void mQueuesClear() {
    	if (mCmdQueue != null)
    		mCmdQueue.clear();
    	if (mHeartBeatQueue != null)
    		mHeartBeatQueue.clear();
    	if (mGetCurrentQueue != null)
    		mGetCurrentQueue.clear();
    	if (mGetAlarmSettingsQueue != null)
    		mGetAlarmSettingsQueue.clear();
    	if (mGetHistoryDataQueue != null)
    		mGetHistoryDataQueue.clear();
    	if (mGetFileLengthQueue != null)
    		mGetFileLengthQueue.clear();
    	if (mGetMonthFilesLengthListQueue != null)
    		mGetMonthFilesLengthListQueue.clear();
    	if (mGetServerInfoQueue != null)
    		mGetServerInfoQueue.clear();
    	if (mGetWifiSettingsQueue != null)
    		mGetWifiSettingsQueue.clear();
    	if (mGetWifiStatusQueue != null)
    		mGetWifiStatusQueue.clear();
    	if (mResponseSetAlarmSettingsQueue != null)
    		mResponseSetAlarmSettingsQueue.clear();
    	if (mResponseSetLanguageQueue != null)
    		mResponseSetLanguageQueue.clear();
    	if (mResponseSetWifiQueue != null)
    		mResponseSetWifiQueue.clear();
    	if (mServerUpdateQueue != null)
    		mServerUpdateQueue.clear();
    }

    /**
     * A null argument leaves the stored value unchanged, which lets the no-argument overload fetch
     * the instance without erasing mHandler; the handler is replaced whenever a non-null one is
     * given, but the activity is kept from the first non-null call.
     */
    public static BlueToothHelper getDefaultBlueToothHelper(Handler handler, MainActivity mainActivity) {
    	if (mDefaultBlueToothHelper == null)
    		mDefaultBlueToothHelper = new BlueToothHelper(handler);
    	if (handler != null)
    		mHandler = handler;
    	if (mMainActivity == null)
			mMainActivity = mainActivity;
    	
    	if (mGlobalInfo == null)
    		mGlobalInfo = GlobalInfo.getDefaultInstance();
    	
    	return mDefaultBlueToothHelper;
    }

    public static BlueToothHelper getDefaultBlueToothHelper() {
    	return getDefaultBlueToothHelper(null, null);
    }
    
    public BluetoothAdapter getDefaultAdapter() {
    	return BluetoothAdapter.getDefaultAdapter();
    }
    
    /**
     * Reports false when the device has no Bluetooth adapter.
     */
    public static Boolean isBluetoothEnable() {
    	BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    	
    	if (adapter == null)
    		return false;
    	
    	return adapter.isEnabled();
    }
    
    /**
     * The ConnectThread constructor creates the socket into mSocket on the caller's thread; the
     * blocking connect happens in the new thread.
     */
    public void connect(BluetoothDevice device) {
    	mConnectThread = new ConnectThread(device);
    	mConnectThread.start();
    }
    
    /**
     * Cancels each thread that is still running and drops every reference, so the size and
     * position getters return -1 afterwards.
     */
    public void cancelConnecting() {
    	if (mConnectThread != null) {
    		if (mConnectThread.isAlive())
        		mConnectThread.cancel();
        	mConnectThread = null;
    	}
    	
    	if (mWriteThread != null) {
	    	if (mWriteThread.isAlive())
	    		mWriteThread.cancel();
	    	mWriteThread = null;
    	}
    	
    	if (mReadThread != null) {
	    	if (mReadThread.isAlive())
	    		mReadThread.cancel();
	    	mReadThread = null;
    	}
    }
    
    /**
     * The streams are closed before the socket. mSocket is cleared before cancelConnecting, so
     * ConnectThread.cancel finds no socket left to close. It is synchronized with ReadThread, which
     * drops a link whose stream fails unless this has already cancelled it.
     */
    public synchronized void disconnect() {
    	if (mSocket != null) {
			try {
				if (mSocket.getInputStream() != null)
					mSocket.getInputStream().close();
				if (mSocket.getOutputStream() != null)
					mSocket.getOutputStream().close();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (mSocket != null)
						mSocket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
    	}
    	
    	// Cleared even when closing threw, so no later call reuses a closed socket.
    	mSocket = null;
    	
    	this.cancelConnecting();
    	mQueuesClear();
    	
    	mState = STATE_NULL;
		
    	if (mMainActivity != null) {
    		Intent intent = new Intent().setAction(BROADCAST_BT_STATE_CHANGE);
    		mMainActivity.sendBroadcast(intent);
    	}
    }
    
    public int getState() { return mState; }
    public void setState(int state) { mState = state; }
    
    /**
     * Returns -1 when no writer exists, 0 while the writer waits for a command, and otherwise the
     * length of the command being sent.
     */
    public int getWriteSize() {
    	return (mWriteThread != null) ? mWriteThread.GetSize() : -1;
    }
    
    public int getWritePos() {
    	return (mWriteThread != null) ? mWriteThread.GetPos() : -1;
    }
    
    public int getReadSize() {
    	return (mReadThread != null) ? mReadThread.GetSize() : -1;
    }
    
    public int getReadPos() {
    	return (mReadThread != null) ? mReadThread.GetPos() : -1;
    }

    /**
     * Blocks while five commands are waiting; if interrupted it restores the interrupt flag and
     * returns false without queueing the buffer.
     */
    public static boolean sendCmd(ByteBuffer cmdBuffer) {
    	try {
			mCmdQueue.put(cmdBuffer);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
    	return true;
    }

	/**
	 * Waits up to mSecTimeout milliseconds for the reply queue of msgCmd and removes what it
	 * returns; it returns null on timeout or for a command type with no queue. For example,
	 * recvBuffer(DataProtocol.DS_REQUEST_GET_CURRENT, 1000) returns the newest current-data reply,
	 * or null after one second.
	 */
	public static ByteBuffer recvBuffer(int msgCmd, int mSecTimeout) throws InterruptedException {
		ByteBuffer buf = null;
		switch (msgCmd) {
			case DataProtocol.DS_REQUEST_HEARTBEAT:
				buf = mHeartBeatQueue.poll(mSecTimeout, TimeUnit.MILLISECONDS);
				break;
			case DataProtocol.DS_REQUEST_GET_CURRENT:
				buf = mGetCurrentQueue.poll(mSecTimeout, TimeUnit.MILLISECONDS);
				break;
			case DataProtocol.DS_REQUEST_GET_ALARM_SETTINGS:
				buf = mGetAlarmSettingsQueue.poll(mSecTimeout, TimeUnit.MILLISECONDS);
				break;
			case DataProtocol.DS_REQUEST_SET_ALARM_SETTINGS:
				buf = mResponseSetAlarmSettingsQueue.poll(mSecTimeout, TimeUnit.MILLISECONDS);
				break;
			case DataProtocol.DS_REQUEST_GET_FILE:
				buf = mGetHistoryDataQueue.poll(mSecTimeout, TimeUnit.MILLISECONDS);
				break;
			case DataProtocol.DS_REQUEST_GET_FILE_LENGTH:
				buf = mGetFileLengthQueue.poll(mSecTimeout, TimeUnit.MILLISECONDS);
				break;
			case DataProtocol.DS_REQUEST_GET_ONE_MONTH_FILES_LENGTH:
				buf = mGetMonthFilesLengthListQueue.poll(mSecTimeout, TimeUnit.MILLISECONDS);
				break;
			case DataProtocol.DS_REQUEST_GET_WIFI_STATUS:
				buf = mGetWifiStatusQueue.poll(mSecTimeout, TimeUnit.MILLISECONDS);
				break;
			case DataProtocol.DS_REQUEST_GET_SERVER_INFO:
				buf = mGetServerInfoQueue.poll(mSecTimeout, TimeUnit.MILLISECONDS);
				break;
			case DataProtocol.DS_REQUEST_GET_WIFI:
				buf = mGetWifiSettingsQueue.poll(mSecTimeout, TimeUnit.MILLISECONDS);
				break;
			case DataProtocol.DS_REQUEST_SET_WIFI:
				buf = mResponseSetWifiQueue.poll(mSecTimeout, TimeUnit.MILLISECONDS);
				break;
			case DataProtocol.DS_REQUEST_SET_LANGUAGE:
				buf = mResponseSetLanguageQueue.poll(mSecTimeout, TimeUnit.MILLISECONDS);
				break;
			case DataProtocol.DS_REQUEST_UPDATE:
				buf = mServerUpdateQueue.poll(mSecTimeout, TimeUnit.MILLISECONDS);
				break;
			default:
				break;
		}
		return buf;
	}
    
    class ConnectThread extends Thread {
		/**
		 * The well-known Serial Port Profile service UUID.
		 */
		private final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

		/**
		 * Stores the new socket in the shared mSocket. If creation fails, mSocket becomes null and
		 * run reports a failed connect.
		 */
		public ConnectThread(BluetoothDevice device) {
			BluetoothSocket tmp = null;
			try {
				tmp = device.createRfcommSocketToServiceRecord(MY_UUID);
			} catch (IOException e) { }
			mSocket = tmp;
		}

		/**
		 * Synchronizes on this thread object, not on the helper, so it does not block disconnect
		 * or the ReadThread failure path.
		 */
		public synchronized void run() {
			Message msg;
			Bundle bundle;
			// cancel and disconnect may clear the shared mSocket at any time, so run keeps its own.
			final BluetoothSocket socket = mSocket;

			// A running discovery slows connection setup, so it is stopped first.
			mBluetoothAdapter.cancelDiscovery();

			try {
				mState = STATE_CONNECTING;

				Intent intent = new Intent().setAction(BROADCAST_BT_STATE_CHANGE);
				if (mMainActivity != null)
					mMainActivity.sendBroadcast(intent);

				if (BuildConfig.DEBUG)
					Debug.d(TAG, "connecting ...");
				if (socket == null)
					throw new IOException("no socket");
				// Blocks until the link is up or throws IOException; cancel closing the socket
				// also ends it with IOException.
				socket.connect();

				// Both threads must run before the server-information exchange, because the
				// request goes through mCmdQueue and the reply comes back through a queue filled
				// by ReadThread.
				mWriteThread = new WriteThread(socket);
				mWriteThread.start();

				mReadThread = new ReadThread(socket);
				mReadThread.start();

        		// Each failed attempt records an error and tries again, and only the last
        		// attempt's error counts. If attempt one gets no reply, attempt two reports a
        		// mismatched id and attempt three gets no reply again, the result is "get server
        		// info error" and MESSAGE_CONNECT_FAIL.
        		final int mRetries = 3; // recv time out retries
        		DataProtocol.ServerInformation mServerInformation = mGlobalInfo.mServerInformation;
        		String mErrorString = null;
		    	for (int i = 0; i < mRetries; i++) {
		    		TimeZone tz = TimeZone.getDefault();
		    		// Sends the phone's time in seconds and its zone offset in seconds without
		    		// daylight saving; a zone one hour east of UTC gives 3600.
		    		mServerInformation.mTime.timeStamp = (int)(System.currentTimeMillis() / 1000);
		    		mServerInformation.mTime.timeZoneOffset = (tz.getRawOffset() / 1000);
		    		if (DataProtocolBlueTooth.sendGetServerInformationCmd(100, mServerInformation) == false) {
		    			mErrorString = "get server info error";
		    			continue;
		    		}
		    		if (DataProtocolBlueTooth.recvGetServerInformation(100, 1000, mServerInformation) != DataProtocol.RECV_OK) {
		    			mErrorString = "get server info error";
		    			continue;
		    		}
		    		// A missing id or one that is only spaces counts as a failed read, not as an
		    		// id mismatch.
		    		if (mServerInformation.mDevice.deviceId == null || mServerInformation.mDevice.deviceId.trim().equals("")) {
		    			mErrorString = "get server info error";
		    			continue;
		    		}
		    		// The device's id is trimmed and compared without regard to case; the user's
		    		// stored id is compared as it is.
		    		if (mServerInformation.mDevice.deviceId.trim().equalsIgnoreCase(mServerInformation.mUser.deviceid)) {
		    			mGlobalInfo.mIDCheckError = false;
		    			mErrorString  = null;
		    			break;
		    		} else {
		    			mGlobalInfo.mIDCheckError = true;
		    			mErrorString = "server check error";
		    		}
		    	}
		    	Debug.i(TAG, "ERR = " + mErrorString + ",ID = " + mServerInformation.mDevice.deviceId);
		    	Debug.i(TAG, "Server Version = " + mServerInformation.mVersion.version);

				// disconnect closes the socket, stops both threads, empties the queues and
				// broadcasts STATE_NULL after the handler has been told why.
				if (mErrorString != null) {
					if (mErrorString.equals("get server info error")) {
						msg = mHandler.obtainMessage(MESSAGE_CONNECT_FAIL);
						msg.sendToTarget();
					} else if (mErrorString.equals("server check error")) {
						msg = mHandler.obtainMessage(MESSAGE_CHECK_ERROR);
						msg.sendToTarget();
					}
					disconnect();
					return;
				}

                if (BuildConfig.DEBUG)
                    Debug.d(TAG, "connect successful");
                // The intent built before connecting is sent again, now with mState at
                // STATE_CONNECTED.
                mState = STATE_CONNECTED;
                if (mMainActivity != null)
                    mMainActivity.sendBroadcast(intent);

                if (mHandler != null) {
                    // The message's obj is the remote device's address string.
                    msg = mHandler.obtainMessage(MESSAGE_CONNECT_SUCESSED,
                            socket.getRemoteDevice().getAddress());
                    msg.sendToTarget();
                }
			} catch (IOException e) {
				// The socket is closed here while the shared threads and queues are left as they
				// are; the state drops to STATE_NULL and the handler gets a toast and then
				// MESSAGE_CONNECT_FAIL.
				try {
					if (socket != null)
						socket.close();

					msg = mHandler.obtainMessage(MESSAGE_TOAST);
					bundle = new Bundle();
					bundle.putString(TOAST, "connect failed");
					msg.setData(bundle);
					mHandler.sendMessage(msg);
	
					mState = STATE_NULL;
					Intent intent = new Intent().setAction(BROADCAST_BT_STATE_CHANGE);
					if (BuildConfig.DEBUG)
						Debug.d(TAG, "connect fail");
					if (mMainActivity != null)
						mMainActivity.sendBroadcast(intent);

					if (mHandler != null) {
						msg = mHandler.obtainMessage(MESSAGE_CONNECT_FAIL);
						msg.sendToTarget();
					}
				} catch (IOException e2) {
				}
			}
		}

		/**
		 * Closing the socket makes a blocked connect throw, so run leaves through its failure
		 * path.
		 */
		public void cancel() {
			try {
			    if (mSocket != null)
				    mSocket.close();
				mSocket = null;
			} catch (IOException e) { }
		}
	}
    
    private class ReadThread extends Thread {

		/**
		 * Bytes asked of the stream in one read call; the header and body reads are split into
		 * pieces of at most this size.
		 */
		private static final int MAX_READ_SIZE = 512;
		private final InputStream mInStream;
		private boolean mShouldRunning;
        /**
         * Size of the current read and bytes received so far, exposed through getReadSize and
         * getReadPos.
         */
        int mBufferSize;
        int mPos;

		public ReadThread(BluetoothSocket socket) {
			InputStream tmpIn = null;
			try {
				if(socket != null) {
					tmpIn = socket.getInputStream();
				}
			} catch (IOException e) { }
			mInStream = tmpIn;
			mShouldRunning = true;
		}

		public int GetSize() {
			return mBufferSize;
		}

		public int GetPos() {
			return mPos;
		}

	    /**
	     * Fills the whole array from mInStream, reading at most 512 bytes at a time; a 1200-byte
	     * array takes reads of up to 512, 512 and 176 bytes. It returns false at end of stream.
	     */
	    private boolean readBuffer(InputStream in, byte buffer[]) throws IOException {
	    	int offset = 0;
	    	int countRemaining = buffer.length - offset;
	    	mBufferSize = buffer.length;
	    	mPos = 0;
	    	do {
	    		int countRead = countRemaining < MAX_READ_SIZE? countRemaining:MAX_READ_SIZE;
	    		countRead = mInStream.read(buffer, offset, countRead);
	    		if(countRead < 0) {
	    			return false;
	    		}
	    		offset += countRead;
	    		mPos = offset;
	    		countRemaining -= countRead;

	    		setAlive(true);
	    	} while(countRemaining > 0);
			
			return true;
	    }

	    /**
	     * Reads exactly size bytes and returns them as a little-endian buffer whose array is
	     * exactly size long, or null at end of stream. The array starts at no more than 512 bytes
	     * and doubles only as data arrives, so a large length from a header allocates memory in
	     * step with the data actually received. For size 1500 the array grows from 512 to 1024 to
	     * 1500 while reads of 512, 512 and 476 bytes fill it; size 0 returns an empty buffer.
	     */
	    private ByteBuffer readMessage(InputStream in, int size) throws IOException {
	    	if (size < 0)
	    		throw new IllegalArgumentException("size: " + size);
	    	byte buffer[] = new byte[Math.min(size, MAX_READ_SIZE)];
	    	int offset = 0;
	    	mBufferSize = size;
	    	mPos = 0;
	    	while (offset < size) {
	    		if (offset == buffer.length)
	    			buffer = Arrays.copyOf(buffer, (int) Math.min((long) size, 2L * buffer.length));
	    		int countRead = Math.min(buffer.length - offset, MAX_READ_SIZE);
	    		countRead = in.read(buffer, offset, countRead);
	    		if (countRead < 0)
	    			return null;
	    		offset += countRead;
	    		mPos = offset;

	    		setAlive(true);
	    	}
	    	return ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN);
	    }

		/**
		 * Each message is the start marker, a fixed-length header, then header.length + 8 bytes,
		 * which are delivered to the queue for the header's command type.
		 */
		public void run() {
			final byte START_ARR[] = "#medica##start#".getBytes();
			DataProtocol.MsgHeader header = new DataProtocol.MsgHeader();
			if (mInStream != null) {
				while(mShouldRunning) {
					try {
						while(true) {
							int ret;
							boolean shouldBreak = false;
							// every message starts with the start marker
							for(int i = 0; i < START_ARR.length; ++i) {
								ret = mInStream.read();
								// End of stream means the link is gone.
								if(ret < 0)
									throw new IOException("end of stream");
								// A byte that does not match abandons this attempt. The outer
								// loop then starts matching from the first marker byte again.
								if((ret & 0xff) != START_ARR[i]) {
									shouldBreak = true;
									break;
								}
							}
							if(shouldBreak) {
				            	break;
							}

							// A new header buffer is allocated for each message because
							// header.parse reads it from the start.
							ByteBuffer headerBuf = ByteBuffer.allocate(DataProtocol.MsgHeader.LEN).order(ByteOrder.LITTLE_ENDIAN);
				            // A short read or a header that fails to parse sends the loop back to
				            // look for the next marker; at end of stream the next marker read then
				            // throws IOException.
				            if(!readBuffer(mInStream, headerBuf.array()) || !header.parse(headerBuf)) {
				            	continue;
				            }
				            
				            // body plus two trailing 4-byte fields
				            ByteBuffer msgBuf = readMessage(mInStream, header.length + 4 + 4);
				            if(msgBuf == null) {
				            	continue;
				            }
				            
							// Clearing first keeps only the newest reply, so put on a one-slot
							// queue does not wait while this thread is the only writer; unknown
							// command types are dropped.
							switch(header.cmdType) {
								case DataProtocol.DS_REQUEST_HEARTBEAT:
									mHeartBeatQueue.clear();
									mHeartBeatQueue.put(msgBuf);
									break;
								case DataProtocol.DS_REQUEST_GET_CURRENT:
									mGetCurrentQueue.clear();
									mGetCurrentQueue.put(msgBuf);
									break;
								case DataProtocol.DS_REQUEST_GET_ALARM_SETTINGS:
									mGetAlarmSettingsQueue.clear();
									mGetAlarmSettingsQueue.put(msgBuf);
									break;
								case DataProtocol.DS_REQUEST_SET_ALARM_SETTINGS:
									mResponseSetAlarmSettingsQueue.clear();
									mResponseSetAlarmSettingsQueue.put(msgBuf);
									break;
								case DataProtocol.DS_REQUEST_GET_FILE:
									mGetHistoryDataQueue.clear();
									mGetHistoryDataQueue.put(msgBuf);
									break;
								case DataProtocol.DS_REQUEST_GET_FILE_LENGTH:
									mGetFileLengthQueue.clear();
									mGetFileLengthQueue.put(msgBuf);
									break;
								case DataProtocol.DS_REQUEST_GET_ONE_MONTH_FILES_LENGTH:
									mGetMonthFilesLengthListQueue.clear();
									mGetMonthFilesLengthListQueue.put(msgBuf);
									break;
								case DataProtocol.DS_REQUEST_GET_WIFI_STATUS:
									mGetWifiStatusQueue.clear();
									mGetWifiStatusQueue.put(msgBuf);
									break;
								case DataProtocol.DS_REQUEST_GET_SERVER_INFO:
									mGetServerInfoQueue.clear();
									mGetServerInfoQueue.put(msgBuf);
									break;
								case DataProtocol.DS_REQUEST_GET_WIFI:
									mGetWifiSettingsQueue.clear();
									mGetWifiSettingsQueue.put(msgBuf);
									break;
								case DataProtocol.DS_REQUEST_SET_WIFI:
									mResponseSetWifiQueue.clear();
									mResponseSetWifiQueue.put(msgBuf);
									break;
								case DataProtocol.DS_REQUEST_SET_LANGUAGE:
									mResponseSetLanguageQueue.clear();
									mResponseSetLanguageQueue.put(msgBuf);
									break;
								case DataProtocol.DS_REQUEST_UPDATE:
									mServerUpdateQueue.clear();
									mServerUpdateQueue.put(msgBuf);
									break;
								default:
									break;
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
						// The stream failed or ended, so this thread stops. Unless disconnect has
						// already cancelled it, a connected link is dropped and reported lost.
						synchronized (BlueToothHelper.this) {
							// mReadThread == this keeps a reader from an earlier link from closing
							// a newer one, and the STATE_CONNECTED check leaves failures during
							// connecting to ConnectThread; disconnect is synchronized on the same
							// helper, and the lock is reentrant, so calling it here cannot
							// deadlock.
							if (mShouldRunning && mState == STATE_CONNECTED && mReadThread == this) {
								disconnect();
								if (mHandler != null)
									mHandler.obtainMessage(MESSAGE_CONNECTION_LOST).sendToTarget();
							}
							mShouldRunning = false;
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					} catch (BufferUnderflowException e) {
						e.printStackTrace();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					}
				}
			}
		}

		/**
		 * interrupt wakes a thread waiting on a queue. The loop ends once it sees mShouldRunning
		 * is false, so the flag is cleared before the interrupt.
		 */
		public void cancel() {
			mShouldRunning = false;
			interrupt();
		}
	}
    
    private class WriteThread extends Thread {

		/**
		 * Bytes written in one call; longer commands are split into pieces of this size.
		 */
		private static final int MAX_WRITE_SIZE = 512;
		private final OutputStream mOutStream;
		private boolean mShouldRunning;
        int mBufferSize;
        int mPos;

		public WriteThread(BluetoothSocket socket) {
			OutputStream tmpOut = null;
			try {
				tmpOut = socket.getOutputStream();
			} catch (IOException e) { }
			mOutStream = tmpOut;
			mShouldRunning = true;
		}

		public int GetSize() {
			return mBufferSize;
		}

		public int GetPos() {
			return mPos;
		}
		
		/**
		 * Each command goes out as the start marker followed by the entire backing array of the
		 * queued buffer, whatever its position or limit, so command buffers must be array-backed.
		 */
		public void run() {
			final byte START_ARR[] = "#medica##start#".getBytes();

	        if(mOutStream != null) {
	        	while(mShouldRunning) {
					try {
						do {
							// Progress resets before waiting, so getWriteSize and getWritePos read
							// 0 while the queue is empty; the marker is not counted in either
							// value.
							mPos = 0;
							mBufferSize = 0;
							// Blocks until sendCmd queues a command; cancel's interrupt ends the
							// wait.
							ByteBuffer buffer = mCmdQueue.take();
							mOutStream.write(START_ARR);
							byte buf[] = buffer.array();
							int offset = 0, countWrite;
							mBufferSize = buf.length;
							int countRemaining = buf.length - offset;
							do {
								countWrite = countRemaining < MAX_WRITE_SIZE? countRemaining:MAX_WRITE_SIZE;
								mOutStream.write(buf, offset, countWrite);
								offset += countWrite;
								mPos = offset;
								countRemaining -= countWrite;
							} while(countRemaining > 0);
						} while(false);
	            	} catch (IOException e) {
	            		e.printStackTrace();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
	            }
	        }
		}

		/**
		 * Clears the flag before interrupting, so the woken run loop sees it and stops.
		 */
		public void cancel() {
			mShouldRunning = false;
			interrupt();
		}
	}
}
