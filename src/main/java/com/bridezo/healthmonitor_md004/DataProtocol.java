/*
 * Defines the message format and data holders used by the app: a 16-byte message header with an
 * additive checksum, command and reply codes, and plain records for users, devices, Wi-Fi, alarms,
 * files and real-time readings. MsgHeader.parse and setBuffer read and write that header at the
 * start of a ByteBuffer. StatisticsHistoryData.parse walks a little-endian buffer for records that
 * begin with DATA_TYPE_STATISTICS_HEADER, builds one StatisticsHistoryDataGroup per record, and
 * recounts the stop and leave episodes from the four-byte items. CurrentPoint turns a rate into a
 * spacing at which getPoint emits the range value, and 127 at every other call. CString converts
 * between zero-terminated UTF-8 byte arrays and Strings.
 */
package com.bridezo.healthmonitor_md004;

import java.io.UnsupportedEncodingException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

interface DataProtocol{
	static final String TAG = "DataProtocol";

	static final int MAX_DATA_SIZE = 100 * 1024;

	static class MsgHeader{
		/**
		 * Byte size of the header: four ints, written and read in the order length, cmdType,
		 * cmdTid, checkSum.
		 */
		public static final int LEN = 16;
		public int length;		// 数据区长度
		public int cmdType;	// 命令类型
		public int cmdTid;		// 命令ID
		public int checkSum;	// 检验和

		public MsgHeader(int length, int cmdType, int cmdTid){
			set(length, cmdType, cmdTid);
		}

		public MsgHeader(){
			clear();
		}

		public void set(int length, int cmdType, int cmdTid){
			this.length = length;
			this.cmdType = cmdType;
			this.cmdTid = cmdTid;
			// The checksum is a plain int sum that wraps on overflow; parse recomputes it the same
			// way, so wrapped sums still match. For example, length 8, type 1 and tid 2 give 11.
			checkSum = this.length + this.cmdType + this.cmdTid;
		}

		public void clear(){
			length = cmdType = cmdTid = checkSum = 0;
		}

		/**
		 * Validates the header passed in, not this instance's own fields.
		 */
		public boolean check(MsgHeader h){
			return h.checkSum == h.length + h.cmdType + h.cmdTid;
		}

		public boolean parse(ByteBuffer buffer) throws BufferUnderflowException {
			try{
				// clear() sets position to 0 and limit to capacity, so the header is always read
				// from the first 16 bytes whatever the earlier position was; the byte order is
				// whatever the buffer already has.
				buffer.clear();
				clear();
				length = buffer.getInt();
				cmdType = buffer.getInt();
				cmdTid = buffer.getInt();
				checkSum = buffer.getInt();
				// The buffer is rewound again, so the caller gets it back at position 0 after a
				// successful read.
				buffer.clear();
			}catch(BufferUnderflowException e){
				buffer.clear();
				return false;
			}
			return checkSum == length + cmdType + cmdTid ? true : false;
		}

		public void setBuffer(ByteBuffer buffer){
			// Writes the 16 bytes from position 0 and leaves the position at 16; checkSum is
			// written as stored, so set must have been called first for the header to pass parse.
			buffer.clear();
			buffer.putInt(length);
			buffer.putInt(cmdType);
			buffer.putInt(cmdTid);
			buffer.putInt(checkSum);
		}
	}

	static class UserItem{
		public String name;
		public String password;
		public static final int MALE = 0x00;
		public static final int FEMALE = 0x01;
		public int age;
		public int sex;
		public String email;
		public String deviceid;
		public String boundaddr;

		public UserItem(){
			name = null;
			password = null;
			sex = MALE;
			email = null;
			deviceid = null;
			boundaddr = null;
		}
	}

	static class DeviceInformation{
		public String deviceId;
		public String secretKey;

		public DeviceInformation(){
			deviceId = null;
			secretKey = null;
		}
	}

	static class VersionInformation{
		public int version;
	}

	static class TimeDescription{
		public int timeStamp;		// 世界标准时间（UnixTime），标准时间 00:00:00, GMT, Jan 1, 1970
		public int timeZoneOffset;	// 时区偏移量（初始值 -1）

		public TimeDescription(){
			timeStamp = -1;
			timeZoneOffset = -1;
		}
	}

	static class ServerInformation{
		TimeDescription mTime;
		DeviceInformation mDevice;
		UserItem mUser;
		VersionInformation mVersion;

		public ServerInformation(){
			mTime = new TimeDescription();
			mDevice = new DeviceInformation();
			mUser = new UserItem();
			mVersion = new VersionInformation();
		}
	}

	static class CString{
		public static final String getString(byte[] cstr){
			// A null array, or one whose first byte is zero, yields null.
			if (cstr == null || 0 == cstr[0]) return null;
			String tmp = null;
			int len = 0;
			// 查找结束符；无结束符时取整个数组
			while(len < cstr.length && 0 != cstr[len]) len++;
			// E.g. {'a','b',0,'x'} gives "ab", and {'a','b','c'} gives "abc".
			try{
				tmp = new String(cstr, 0, len, "UTF-8");
			}catch(UnsupportedEncodingException e){
				tmp = null;
			}
			return tmp;
		}

		public static final byte[] getCString(String str){
			byte[] tmp = null;
			try {
				// Returns the UTF-8 bytes with no terminating zero appended; null input gives
				// null.
				if (str != null) tmp = str.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				// UTF-8 始终可用
			}
			return tmp;
		}
	}

	static class Filebuffer{
		public ByteBuffer mBuffer;	// 缓冲区
		public int mLength;			// 数据区长度
		public int mOffset;			// 缓冲区相对于文件的起始时间点
		public int mDateNum;

		public Filebuffer(){
			mBuffer = null;
			mLength = 0;
			mOffset = 0;
		}

		public Filebuffer(ByteBuffer buf, int date, int offset, int length){
			mBuffer = buf;
			mDateNum = date;
			mOffset = offset;
			mLength = length;
		}

		public void clear(){
			mBuffer = null;
			mDateNum = 0;
			mOffset = 0;
			mLength = 0;
		}
	}

	static class CurrentPoint implements Cloneable{
		public static final int BREATH = 0x00;
		public static final int HEART = 0x01;

		private int index;
		public int mOffset;
		private char mRate;
		public char mRange;

		@Override
		public Object clone(){
			CurrentPoint point = null;
			try {
				point = (CurrentPoint)super.clone();
			}catch(CloneNotSupportedException e){
				e.printStackTrace();
			}
			return point;
		}

		public CurrentPoint(){
			index = 0;
			mOffset = 0;
			mRate = 0;
			mRange = 0;
		}

		/**
		 * Copies all four fields, including the private index and rate.
		 */
		public void set(CurrentPoint point){
			index = point.index;
			mOffset = point.mOffset;
			mRate = point.mRate;
			mRange = point.mRange;
		}

		public void clear(){
			index = 0;
			mOffset = 0;
			mRate = 0;
			mRange = 0;
		}

		public void setRate(char rate, int type){
			mRate = rate;
			// mRate is a char, so this branch only covers 0. Otherwise mOffset is round(1000 /
			// rate), with rates of 0xff or more replaced by 15 for BREATH and 80 for any other
			// type. Rate 20 gives 50, 0xff as BREATH gives 67 (66.67 rounded), and 0xff as HEART
			// gives 13 (12.5 rounded up).
			if (mRate <= 0 ) mOffset = 0;
			else mOffset = (int)Math.round(1000. / (mRate >= 0xff ? type == BREATH ? 15 : 80 : mRate));
		}

		public void setRange(char range){ mRange = range; }

		public char getRate(){ return mRate; }

		/**
		 * Returns mRange only when index is 0, else 127. index runs 0..mOffset - 1 and wraps, so
		 * with mOffset 50 one call in 50 yields the range.
		 */
		public char getPoint(){
			char point = 127;
			// A zero range or a zero spacing yields 127 on every call, whatever the index.
			if (mRange <= 0 || mOffset == 0 || index != 0) point = 127;
			else point = mRange;
			// index advances on every call, so the spacing only holds if getPoint is called once
			// per sample; with mOffset 0 the index stays at 0.
			if (++index >= mOffset) index = 0;
			return point;
		}

		/**
		 * True when no spacing is set, when index has reached the last slot of its period, or when
		 * index is at least point - 1. With mOffset 50 and index 10, point 11 gives true and point
		 * 20 gives false.
		 */
		public boolean cmpPoint(int point){
			return (mOffset <= 0 || index >= mOffset - 1 || index >= point - 1) ? true : false;
		}
	}

	/**
	 * Four-byte marker that starts each record in a statistics buffer; parse compares it against
	 * ints read little-endian.
	 */
	public static final int DATA_TYPE_STATISTICS_HEADER = 0x53544154;

	static class StatisticsItem{
		public int mBreathRate;
		public int mHeartRate;
		public int mQuality;
		public int mOther;

		public StatisticsItem(){
			mBreathRate = mHeartRate = mQuality = mOther = 0;
		}

		public StatisticsItem(byte breath, byte heart, byte quality, byte other){
			// Masking maps each signed byte to 0..255, so a byte of -56 becomes 200.
			mBreathRate = breath & 0xff;
			mHeartRate = heart & 0xff;
			mQuality = quality & 0xff;
			mOther = other & 0xff;
		}
	}

	static class ReportData{
		public int mSleepDuration;
		public int mBreathStopTimes;		// 呼吸暂停总次数
		public int mBreathStopDuration;		// 呼吸暂停总时间
		public int mHeartStopTimes;			// 心跳暂停总次数
		public int mHeartStopDuration;		// 心跳暂停总时间
		public int mBreathSlowDuration;		// 呼吸过低总时间
		public int mBreathHighDuration;		// 呼吸过高总时间
		public int mHeartSlowDuration;		// 心跳过低总时间
		public int mHeartHighDuration;		// 心跳过高总时间
		public int mLeaveTimes;				// 离床总次数
		public int mLeaveDuration;			// 离床总时间

		public ReportData(){
			mSleepDuration = 0;
			mBreathStopTimes = 0;
			mBreathStopDuration = 0;
			mHeartStopTimes = 0;
			mHeartStopDuration = 0;
			mBreathSlowDuration = 0;
			mBreathHighDuration = 0;
			mHeartSlowDuration = 0;
			mHeartHighDuration = 0;
			mLeaveTimes = 0;
			mLeaveDuration = 0;
		}
	}

	static class StatisticsHistoryDataGroup{
		public int mGroup;			//当前组号
		public int mStartTime;		//开始时间
		public String mUserName;	//用户名
		public int mSampleRate;		//采样频率
		public int mEndTime;		//结束时间
		public int mItemsCount;		//数据总点数，数据区每项占 4 字节
		public int mSleepPoint;		//入睡点
		public int mTotalSleepTime;	//总共睡眠时间

		public ArrayList<StatisticsItem> mItems;

		public ReportData mReport;

		public StatisticsHistoryDataGroup(){
			mItems = new ArrayList<StatisticsItem>();
			mReport = new ReportData();
		}
	}

	static class StatisticsHistoryData{
		public static final int PART_ALL = 0x00;
		public static final int PART_HEADER = 0x01;

		/**
		 * Chooses whether parse decodes every item (PART_ALL) or only each record's fixed part and
		 * report (PART_HEADER).
		 */
		private int mPart;

		public static final int INTERVAL = 1;

		/**
		 * These episode flags are instance state and parse never resets them, so they carry across
		 * items, groups and parse calls. An episode that spans a record boundary is counted only
		 * once.
		 */
		private boolean mHeartStop;
		private boolean mBreathStop;
		private boolean mLeave;
		public ArrayList<StatisticsHistoryDataGroup> mGroups;

		public StatisticsHistoryData(){
			mPart = PART_ALL;
			mHeartStop = false;
			mBreathStop = false;
			mLeave = false;
			mGroups = new ArrayList<StatisticsHistoryDataGroup>();
		}

		public StatisticsHistoryData(int part){
			mPart = part;
			mHeartStop = false;
			mBreathStop = false;
			mLeave = false;
			mGroups = new ArrayList<StatisticsHistoryDataGroup>();
		}

		public boolean parse(ByteBuffer buf){
			return parse(buf, 0);
		}

		public boolean parse(ByteBuffer buf, int offset){
			if (buf == null) return false;
			// The byte-order change stays on the caller's buffer, and clear() rewinds it, so
			// parsing always starts at the buffer start plus offset.
			buf.order(ByteOrder.LITTLE_ENDIAN);
			buf.clear();
			// At least 60 bytes past offset are needed before anything is read; a shorter buffer
			// returns false, while each later truncation returns true with the groups parsed so
			// far.
			if (buf.limit() < 60 + offset) return false;
			if (offset > 0){
				byte[] tmp = new byte[offset];
				// The offset bytes are skipped by reading them into a throwaway array.
				buf.get(tmp);
			}
			do{
				// Ints that are not the marker are passed over four bytes at a time, so the loop
				// scans forward until it meets a record.
				if (buf.getInt() == DATA_TYPE_STATISTICS_HEADER){
					// The fixed part read next is 56 bytes: an ignored int, sample rate, start
					// time, a 32-byte name, item count, sleep point and another ignored int.
					if (buf.position() + 60 > buf.limit()) return true;
					buf.getInt();
					StatisticsHistoryDataGroup group = new StatisticsHistoryDataGroup();
					group.mSampleRate = buf.getInt();
					group.mStartTime = buf.getInt();
					byte[] userName = new byte[32];
					buf.get(userName);
					group.mItemsCount = buf.getInt();
					group.mSleepPoint = buf.getInt();

					buf.getInt();
					Debug.d("++++", "" + group.mItemsCount);

					// Inside a do-while, continue jumps to the loop condition, so a record with no
					// items is dropped after its fixed part has been consumed.
					if (group.mItemsCount <= 0) continue;
					// The eight report ints need 32 bytes.
					if (buf.position() + 32 > buf.limit()) return true;
					group.mUserName = CString.getString(userName);
					// Each item adds 60 to the end time: a start of 1000 with 480 items gives
					// 29800.
					group.mEndTime = group.mStartTime + 60 * group.mItemsCount;
					group.mTotalSleepTime = group.mItemsCount;
					group.mReport.mSleepDuration = group.mTotalSleepTime;
					group.mReport.mBreathHighDuration = buf.getInt();
					group.mReport.mBreathSlowDuration = buf.getInt();
					group.mReport.mBreathStopTimes = buf.getInt();
					group.mReport.mBreathStopDuration = buf.getInt();
					group.mReport.mHeartHighDuration = buf.getInt();
					group.mReport.mHeartSlowDuration = buf.getInt();
					group.mReport.mHeartStopTimes = buf.getInt();
					group.mReport.mHeartStopDuration = buf.getInt();

					// The breath and heart stop counts just read, and both leave totals, are
					// zeroed so the item loop can recount them; the stop durations read from the
					// buffer are kept.
					group.mReport.mBreathStopTimes = group.mReport.mHeartStopTimes = group.mReport.mLeaveTimes = group.mReport.mLeaveDuration = 0;

					// Requires the items at 4 bytes each plus 4 more bytes. PART_ALL reads only
					// the items and leaves those 4 bytes to the next loop pass, while PART_HEADER
					// skips both.
					if (buf.position() + 4 * group.mItemsCount + 4 > buf.limit()) return true;
					if (mPart == PART_ALL) for (int i = 0 ; i < group.mItemsCount ; i++){
						// Arguments are evaluated left to right, so the four bytes map in order to
						// breath, heart, quality and other.
						StatisticsItem item = new StatisticsItem(buf.get(), buf.get(), buf.get(), buf.get());
						group.mItems.add(item);
						// A nonzero rate ends the matching stop episode and any leave episode, so
						// a later zero starts a new count.
						if (item.mBreathRate != 0) mBreathStop = mLeave = false;
						if (item.mHeartRate != 0) mHeartStop = mLeave = false;

						// Only the first item of a run is counted: three items with breath 0 and a
						// nonzero heart rate add one breath stop. When both rates are zero, one
						// leave is counted per run, and 60 is added to the leave duration for each
						// such item.
						if (item.mBreathRate == 0 && item.mHeartRate != 0 && mBreathStop == false){
							mBreathStop = true;
							group.mReport.mBreathStopTimes++;
						}else if (item.mHeartRate == 0 && item.mBreathRate != 0  && mHeartStop == false){
							mHeartStop = true;
							group.mReport.mHeartStopTimes++;
						}else if (item.mBreathRate == 0 && item.mHeartRate == 0){
							if (mLeave == false){
								mLeave = true;
								group.mReport.mLeaveTimes++;
							}
							group.mReport.mLeaveDuration += 60;
						}
					}else if (mPart == PART_HEADER) buf.position(buf.position() + 4 * group.mItemsCount + 4);

					// With PART_HEADER no items are read, so both counts stay zero and both stop
					// durations are cleared too.
					if (group.mReport.mBreathStopTimes == 0) group.mReport.mBreathStopDuration = 0;
					if (group.mReport.mHeartStopTimes == 0) group.mReport.mHeartStopDuration = 0;
					Debug.i(TAG,
							group.mReport.mSleepDuration + ","
									+ group.mReport.mBreathHighDuration + ","
									+ group.mReport.mBreathSlowDuration + ","
									+ group.mReport.mBreathStopTimes + ","
									+ group.mReport.mBreathStopDuration + ","
									+ group.mReport.mHeartHighDuration + ","
									+ group.mReport.mHeartSlowDuration + ","
									+ group.mReport.mHeartStopTimes + ","
									+ group.mReport.mHeartStopDuration + ","
									+ group.mReport.mLeaveTimes + ","
									+ group.mReport.mLeaveDuration
					);
					mGroups.add(group);
				}
			}while(buf.limit() - buf.position() > 4);
			return true;
		}

		/**
		 * Returns false when any parsed group has a breath or heart stop count above zero; with no
		 * groups it returns true.
		 */
		public boolean IsNormal(){
			for (StatisticsHistoryDataGroup group : mGroups){
				if (group.mReport.mBreathStopTimes > 0
						|| group.mReport.mHeartStopTimes > 0) return false;
			}
			return true;
		}
	}

	static class SleepPointItem{
		public int dateTime;
		public int totalSleepTime;
		public float point;

		public SleepPointItem(){
			dateTime = 0;
			totalSleepTime = 0;
			point = 0.0f;
		}

		public SleepPointItem(int date, int total, float dayPoint){
			dateTime = date;
			totalSleepTime = total;
			point = dayPoint;
		}
	}

	static class SleepPointsByMonth{
		public static final int DATA_COUNT = 31; // 连续 31 天内

		public SleepPointItem[] mItems;

		public SleepPointsByMonth(){
			mItems = new SleepPointItem[DATA_COUNT];
			for (int i = 0; i < DATA_COUNT; i++){
				mItems[i] = new SleepPointItem();
			}
		}
	}

	public static final int DS_REQUEST_HEARTBEAT			= 0x84210000;	// 客户端向服务端发送状态握手申请
	public static final int DS_REQUEST_GET_ONE_MONTH_FILES_LENGTH	= 0x95270010;
	public static final int DS_REQUEST_GET_FILE_LENGTH		= 0x9527000F;
	public static final int DS_REQUEST_GET_FILE				= 0x9527000E;
	public static final int DS_REQUEST_GET_CURRENT			= 0x95270000;	// 获取当前值
	public static final int DS_REQUEST_GET_WIFI_STATUS		= 0x95270011;	// 获取Wi-Fi状态
	public static final int DS_REQUEST_GET_WIFI				= 0x95270013;	// 获取Wi-Fi配置
	public static final int DS_REQUEST_SET_WIFI				= 0x95270015;	// 设置Wi-Fi配置
	public static final int DS_REQUEST_SET_ALARM_SETTINGS	= 0x95270002;
	public static final int DS_REQUEST_GET_ALARM_SETTINGS	= 0x95270001;
	public static final int DS_REQUEST_SET_LANGUAGE			= 0x95270016;
	public static final int DS_REQUEST_GET_SERVER_INFO		= 0x95270012;	// 获取当前服务器信息
	public static final int DS_REQUEST_UPDATE				= 0x95272000;	// 升级

	public static final int DS_REQUEST_RESTORE_DEFAULT		= 0x65300000;
	public static final int DS_REQUEST_OK = 0x55AA55AA;
	public static final int DS_REQUEST_FAILED = 0xDEADDEAD;

	public static final int RECV_FAILED = 0x100;
	public static final int RECV_OK = 0x101;
	public static final int RECV_TIMEOUT = 0x102;

	public static final int USER_NAME_LENGTH = 32;

	static class FileDescription{
		public boolean isFileExists;
		public boolean isSampling;
		public int fileLength;
		/**
		 * As an int this value is negative, so set() marks a sampling file as not existing. Any
		 * positive length marks the file as existing, and zero or any other negative length marks
		 * neither.
		 */
		public static final int SAMPLING_LENGTH = 0xFF111112;

		public static final int GET_FILE_WITH_STOP_SAMPLER			= 0x10;
		public static final int GET_FILE_WITHOUT_STOP_SAMPLER		= 0x11;
		public FileDescription(){
			isFileExists = false;
			isSampling = false;
		}
		public void set(int length) {
			fileLength = length;
			isSampling = length == SAMPLING_LENGTH;
			isFileExists = length > 0;
		}
	}

	static class MonthFileDescription{
		public static final int DATA_COUNT = 31;
		public FileDescription[] mFileList;

		public MonthFileDescription(){
			// One entry for each of the 31 slots, all created up front so none is null.
			mFileList = new FileDescription[DATA_COUNT];
			for (int i = 0; i < DATA_COUNT; i++) {
				mFileList[i] = new FileDescription();
			}
		}
	}

	static class RealTimeValues{
		public char mHeartBeat;
		public char mBreath;
		public char mHeartBeatRate;
		public char mBreathRate;
		public char mAlarm;
		public char mHeartStop;
		public char mBreathStop;
		public char mLeave;
		public char mBodyMove;

		public RealTimeValues(){
			// 127 is the same value CurrentPoint.getPoint returns off its period.
			mHeartBeat = 127;
			mBreath = 127;
			mHeartBeatRate = 0;
			mBreathRate = 0;
			mAlarm = mHeartStop = mBreathStop = mLeave = mBodyMove = 0;
		}
	}

	static class AlarmSettings{
		public int mBreathHighThrehold;
		public int mBreathHighThreholdWarning;
		public int mBreathLowThrehold;
		public int mBreathLowThreholdWarning;
		public int mBreathStopCondition;
		public int mBreathStopWarning;
		public int mHeartBeatHighThrehold;
		public int mHeartBeatHighThreholdWarning;
		public int mHeartBeatLowThrehold;
		public int mHeartBeatLowThreholdWarning;
		public int mHeartBeatStopCondition;
		public int mHeartBeatStopWarning;

		public AlarmSettings(){
		}
	}

	static class WifiStatus{
		public static final int WIFI_TYPE_CONNECTING = 0x1456CCCC;
		public static final int WIFI_TYPE_CONNECT = 0x1456AAAA;
		public static final int WIFI_TYPE_DISCONNECT = 0x1456BBBB;
		public static final int WIFI_TYPE_DISCONNECTING = 0x1456BBBC;
		public static final int WIFI_TYPE_SCANNING = 0x1456EEEE;
		public static final int WIFI_TYPE_UDHCPCING = 0x1456EEF0;
		public static final int WIFI_TYPE_COMPLETED = 0x1456EEEF;

		public static final int WIFI_CONNECT_RUNNING = 0x000;
		public static final int WIFI_CONNECT_FINISH = 0x001;

		public int status;
		public int running;

		public WifiStatus(){
			status = WIFI_TYPE_DISCONNECT;
			running = WIFI_CONNECT_RUNNING;
		}
	}

	static class WifiSettings{
		public static final int WIFI_CLIENT_OFF = 0x00000011;
		public static final int WIFI_AP_OFF = 0x00000021;
		public static final int WIFI_CLIENT_ON = 0x00000010;
		public static final int WIFI_AP_ON = 0x00000020;
		public static final int WIFI_WPS_ON = 0x00000012;
		public static final int WIFI_ALL_OFF = 0x00000030;

		public int mFlag;

		public String mSSID;
		public int mPSKMode;
		public String mPSK;
		public int mIPMode;
		public String mIP;

		public WifiSettings(){
			mSSID = "";
			mPSKMode = -1;
			mPSK = "";
			mIPMode = -1;
			mIP = "";
			mFlag = 0;
		}

		public WifiSettings(String ssid, int psk_mode, String psk, int ip_mode, String ip, int flag){
			// Null strings are stored as empty strings, so after either constructor these fields
			// are never null.
			mSSID = ssid == null ? "" : ssid;
			mPSKMode = psk_mode;
			mPSK = psk == null ? "" : psk;
			mIPMode = ip_mode;
			mIP = ip == null ? "" : ip;
			mFlag = flag;
		}
	}
}
