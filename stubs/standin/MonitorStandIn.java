package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * Stands in for the MD004 monitor's Bluetooth protocol, so the app can be run under Robolectric.
 * It is a plain stand-in written from the app's side of the protocol (BlueToothHelper and
 * DataProtocolBlueTooth), not the device's firmware, and carries its own copy of the constants.
 *
 * A request is the marker "#medica##start#", a 16-byte little-endian header (length, cmdType,
 * cmdTid, checkSum) and, when length is above 0, the payload and the CRC32 of the payload. An
 * answer is the marker, a header whose length is the body size, then 0x55AA55AA, the body and the
 * CRC32 of magic and body. Nights are held in the app's .dat format, one STAT group per night.
 */
public class MonitorStandIn {

	private static final byte[] MARKER = "#medica##start#".getBytes(Charset.forName("US-ASCII"));
	private static final Charset UTF8 = Charset.forName("UTF-8");

	private static final int HEARTBEAT				= 0x84210000;
	private static final int GET_CURRENT			= 0x95270000;
	private static final int GET_ALARM_SETTINGS		= 0x95270001;
	private static final int SET_ALARM_SETTINGS		= 0x95270002;
	private static final int GET_FILE				= 0x9527000E;
	private static final int GET_FILE_LENGTH		= 0x9527000F;
	private static final int GET_MONTH_FILES_LENGTH	= 0x95270010;
	private static final int GET_WIFI_STATUS		= 0x95270011;
	private static final int GET_SERVER_INFO		= 0x95270012;
	private static final int GET_WIFI				= 0x95270013;
	private static final int SET_WIFI				= 0x95270015;
	private static final int SET_LANGUAGE			= 0x95270016;
	private static final int UPDATE					= 0x95272000;

	private static final int ANSWER_MAGIC = 0x55AA55AA;
	private static final int STAT_MARKER = 0x53544154;
	private static final int SAMPLE_RATE = 60;	// one item a minute; the app only logs it
	private static final int SAMPLING_LENGTH = 0xFF111112;
	private static final int GET_FILE_WITH_STOP_SAMPLER = 0x10;
	private static final int WIFI_CLIENT_ON = 0x10;
	private static final int WIFI_CLIENT_OFF = 0x11;
	private static final int WIFI_CONNECT = 0x1456AAAA;
	private static final int WIFI_DISCONNECT = 0x1456BBBB;

	/**
	 * The monitor's Wi-Fi settings, as the 128-byte block of the get and set commands.
	 */
	public static class WifiSettings {
		public String ssid;
		public int pskMode;
		public String psk;
		public int ipMode;
		public String ip;
		public int flag;

		public WifiSettings(String ssid, int pskMode, String psk, int ipMode, String ip, int flag) {
			this.ssid = ssid;
			this.pskMode = pskMode;
			this.psk = psk;
			this.ipMode = ipMode;
			this.ip = ip;
			this.flag = flag;
		}
	}

	private final String mDeviceId;
	private final String mSecretKey = "md004-secret-key";
	private final int mVersion = 100;

	private int mTime;
	private int mTimeZoneOffset;
	private int mLanguage;
	private byte[] mCurrent = { 127, 127, 0, 0, 0, 0, 0, 0, 0 };
	private int[] mAlarmSettings = { 25, 1, 10, 1, 20, 1, 110, 1, 55, 1, 20, 1 };
	private WifiSettings mWifi = new WifiSettings("", 0, "", 0, "", WIFI_CLIENT_OFF);
	private boolean mWifiClientOn = false;
	private final Map<Integer, byte[]> mNights = new HashMap<Integer, byte[]>();
	private int mRecordingDate = 0;
	private final Map<Integer, Integer> mServed = new HashMap<Integer, Integer>();

	private volatile boolean mRunning;
	private volatile boolean mSilent;
	private InputStream mIn;
	private OutputStream mOut;
	private Thread mThread;

	public MonitorStandIn(String deviceId) {
		mDeviceId = deviceId;
	}

	/**
	 * Serves the requests read from fromApp on a daemon thread, until the stream ends or stop().
	 */
	public void start(InputStream fromApp, OutputStream toApp) {
		mIn = fromApp;
		mOut = toApp;
		mRunning = true;
		mThread = new Thread("MonitorStandIn") {
			public void run() {
				serve();
			}
		};
		mThread.setDaemon(true);
		mThread.start();
	}

	/**
	 * Closes the request stream, which ends the serving thread.
	 */
	public void stop() {
		mRunning = false;
		try {
			if (mIn != null)
				mIn.close();
		} catch (IOException e) { }
		if (mThread != null)
			mThread.interrupt();
	}

	/**
	 * A silent monitor still reads every request but answers none, like one that hung.
	 */
	public void setSilent(boolean silent) {
		mSilent = silent;
	}

	/**
	 * The values the next current-values answer carries, one byte each.
	 */
	public synchronized void setCurrent(int breath, int heartBeat, int breathRate, int heartRate,
			int bodyMove, int leave, int breathStop, int heartStop, int alarm) {
		mCurrent = new byte[] { (byte) breath, (byte) heartBeat, (byte) breathRate, (byte) heartRate,
				(byte) bodyMove, (byte) leave, (byte) breathStop, (byte) heartStop, (byte) alarm };
	}

	/**
	 * The 12 alarm ints, in the order sendSetAlarmSettingsCmd writes them.
	 */
	public synchronized void setAlarmSettings(int[] settings) {
		mAlarmSettings = Arrays.copyOf(settings, 12);
	}

	public synchronized int[] getAlarmSettings() {
		return Arrays.copyOf(mAlarmSettings, 12);
	}

	/**
	 * Stores the settings as a set command would: flag 16 turns the client on, 17 off.
	 */
	public synchronized void setWifiSettings(WifiSettings settings) {
		mWifi = new WifiSettings(settings.ssid, settings.pskMode, settings.psk, settings.ipMode,
				settings.ip, settings.flag);
		if (settings.flag == WIFI_CLIENT_ON)
			mWifiClientOn = true;
		else if (settings.flag == WIFI_CLIENT_OFF)
			mWifiClientOn = false;
	}

	public synchronized WifiSettings getWifiSettings() {
		return new WifiSettings(mWifi.ssid, mWifi.pskMode, mWifi.psk, mWifi.ipMode, mWifi.ip, mWifi.flag);
	}

	/**
	 * Appends one night to the bytes of day dateNum (yyyymmdd), so several calls make several
	 * groups.
	 */
	public synchronized void recordNight(int dateNum, int startTimeSec, String userName,
			int sleepPoint, int[] report8, byte[][] items) {
		byte[] old = mNights.get(dateNum);
		byte[] group = night(startTimeSec, userName, sleepPoint, report8, items);
		if (old == null) {
			mNights.put(dateNum, group);
		} else {
			byte[] all = Arrays.copyOf(old, old.length + group.length);
			System.arraycopy(group, 0, all, old.length, group.length);
			mNights.put(dateNum, all);
		}
	}

	/**
	 * Marks the day still being recorded; a file request with flag 16 for it stops the recording.
	 */
	public synchronized void setRecording(int dateNum) {
		mRecordingDate = dateNum;
	}

	/**
	 * How many requests of cmdType were answered, e.g. served(0x84210000) for heartbeats.
	 */
	public synchronized int served(int cmdType) {
		Integer count = mServed.get(cmdType);
		return count == null ? 0 : count;
	}

	/**
	 * One STAT group as a .dat file holds it: marker, 0, sample rate, start time, 32-byte name,
	 * item count, sleep point, 0, the 8 report ints (breath high, breath slow, breath stop times,
	 * breath stop duration, heart high, heart slow, heart stop times, heart stop duration), 4 bytes
	 * per item (breath rate, heart rate, quality, other) and a trailing 0.
	 */
	public static byte[] night(int startTimeSec, String userName, int sleepPoint, int[] report8,
			byte[][] items) {
		ByteBuffer buf = ByteBuffer.allocate(96 + 4 * items.length).order(ByteOrder.LITTLE_ENDIAN);
		buf.putInt(STAT_MARKER);
		buf.putInt(0);
		buf.putInt(SAMPLE_RATE);
		buf.putInt(startTimeSec);
		putString(buf, userName, 32);
		buf.putInt(items.length);
		buf.putInt(sleepPoint);
		buf.putInt(0);
		for (int i = 0; i < 8; i++)
			buf.putInt(report8[i]);
		for (byte[] item : items)
			buf.put(item, 0, 4);
		buf.putInt(0);
		return buf.array();
	}

	private void serve() {
		DataInputStream in = new DataInputStream(mIn);
		byte[] window = new byte[MARKER.length];
		try {
			while (mRunning) {
				int b = in.read();
				if (b < 0)
					break;
				System.arraycopy(window, 1, window, 0, window.length - 1);
				window[window.length - 1] = (byte) b;
				if (!Arrays.equals(window, MARKER))
					continue;
				Arrays.fill(window, (byte) 0);

				ByteBuffer header = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
				in.readFully(header.array());
				int length = header.getInt();
				int cmdType = header.getInt();
				int cmdTid = header.getInt();
				if (header.getInt() != length + cmdType + cmdTid)
					continue;
				byte[] payload = new byte[length > 0 ? length : 0];
				if (length > 0) {
					in.readFully(payload);
					ByteBuffer crc = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
					in.readFully(crc.array());
					if (crc.getInt() != crc32(payload, 0, payload.length))
						continue;
				}
				byte[] body = answer(cmdType, ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN));
				if (body != null && !mSilent)
					send(cmdType, cmdTid, body);
			}
		} catch (IOException e) {
		}
	}

	/**
	 * The answer body for one request, or null for a command it does not know.
	 */
	private synchronized byte[] answer(int cmdType, ByteBuffer payload) {
		ByteBuffer body;
		switch (cmdType) {
			case GET_SERVER_INFO:
				mTime = payload.getInt();
				mTimeZoneOffset = payload.getInt();
				byte[] name = new byte[32];
				payload.position(payload.position() + 64);
				payload.get(name);
				int sex = payload.getInt();
				int age = payload.getInt();
				body = allocate(116);
				body.putInt(mTime);
				body.putInt(mTimeZoneOffset);
				putString(body, mDeviceId, 32);
				putString(body, mSecretKey, 32);
				body.put(name);
				body.putInt(sex);
				body.putInt(age);
				body.putInt(mVersion);
				break;
			case HEARTBEAT:
			case UPDATE:
				body = allocate(0);
				break;
			case GET_CURRENT:
				body = allocate(9);
				body.put(mCurrent);
				break;
			case GET_ALARM_SETTINGS:
				body = allocate(48);
				for (int value : mAlarmSettings)
					body.putInt(value);
				break;
			case SET_ALARM_SETTINGS:
				for (int i = 0; i < 12; i++)
					mAlarmSettings[i] = payload.getInt();
				body = allocate(0);
				break;
			case GET_WIFI:
				body = allocate(128);
				putString(body, mWifi.ssid, 32);
				body.putInt(mWifi.pskMode);
				putString(body, mWifi.psk, 64);
				body.putInt(mWifi.ipMode);
				putString(body, mWifi.ip, 20);
				body.putInt(mWifi.flag);
				break;
			case SET_WIFI:
				String ssid = getString(payload, 32);
				int pskMode = payload.getInt();
				String psk = getString(payload, 64);
				int ipMode = payload.getInt();
				String ip = getString(payload, 20);
				setWifiSettings(new WifiSettings(ssid, pskMode, psk, ipMode, ip, payload.getInt()));
				body = allocate(0);
				break;
			case GET_WIFI_STATUS:
				body = allocate(8);
				body.putInt(mWifiClientOn ? WIFI_CONNECT : WIFI_DISCONNECT);
				body.putInt(1);
				break;
			case SET_LANGUAGE:
				mLanguage = payload.getInt();
				body = allocate(0);
				break;
			case GET_MONTH_FILES_LENGTH:
				// yyyymm00 and yyyymm01 both ask for the month; entry i is day i + 1
				int month = payload.getInt() / 100 * 100;
				body = allocate(124);
				for (int i = 0; i < 31; i++)
					body.putInt(fileLength(month + i + 1));
				break;
			case GET_FILE_LENGTH:
				body = allocate(4);
				body.putInt(fileLength(payload.getInt()));
				break;
			case GET_FILE:
				int dateNum = payload.getInt();
				if (payload.getInt() == GET_FILE_WITH_STOP_SAMPLER && dateNum == mRecordingDate)
					mRecordingDate = 0;
				byte[] night = mNights.get(dateNum);
				body = allocate(4 + (night == null ? 0 : night.length));
				body.putInt(dateNum);
				if (night != null)
					body.put(night);
				break;
			default:
				return null;
		}
		Integer count = mServed.get(cmdType);
		mServed.put(cmdType, count == null ? 1 : count + 1);
		return body.array();
	}

	private int fileLength(int dateNum) {
		if (dateNum == mRecordingDate)
			return SAMPLING_LENGTH;
		byte[] night = mNights.get(dateNum);
		return night == null ? 0 : night.length;
	}

	/**
	 * Writes one answer in a single write.
	 */
	private void send(int cmdType, int cmdTid, byte[] body) throws IOException {
		ByteBuffer frame = ByteBuffer.allocate(MARKER.length + 16 + 4 + body.length + 4)
				.order(ByteOrder.LITTLE_ENDIAN);
		frame.put(MARKER);
		frame.putInt(body.length);
		frame.putInt(cmdType);
		frame.putInt(cmdTid);
		frame.putInt(body.length + cmdType + cmdTid);
		frame.putInt(ANSWER_MAGIC);
		frame.put(body);
		frame.putInt(crc32(frame.array(), MARKER.length + 16, 4 + body.length));
		synchronized (mOut) {
			mOut.write(frame.array());
			mOut.flush();
		}
	}

	private static ByteBuffer allocate(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	private static int crc32(byte[] data, int start, int length) {
		CRC32 crc = new CRC32();
		crc.update(data, start, length);
		return (int) crc.getValue();
	}

	/**
	 * UTF-8 in a zero-padded field of width bytes, cut to the width.
	 */
	private static void putString(ByteBuffer buf, String str, int width) {
		byte[] bytes = str == null ? new byte[0] : str.getBytes(UTF8);
		buf.put(Arrays.copyOf(bytes, width));
	}

	private static String getString(ByteBuffer buf, int width) {
		byte[] bytes = new byte[width];
		buf.get(bytes);
		int len = 0;
		while (len < width && bytes[len] != 0)
			len++;
		return new String(bytes, 0, len, UTF8);
	}
}
