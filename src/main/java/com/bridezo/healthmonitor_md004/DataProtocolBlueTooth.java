/*
 * Encodes commands to the device as little-endian byte messages, sends them through
 * BlueToothHelper, and decodes the matching replies. Each send method builds a buffer: a MsgHeader
 * carrying payload length, request code and cmdTid, then the fixed-layout payload, then a CRC32 of
 * the payload. It returns whatever BlueToothHelper.sendCmd reports. Each recv method waits on
 * BlueToothHelper.recvBuffer for the reply tagged with the same request code. It accepts the reply
 * only if the status word, the CRC and the exact length all match, and then fills the caller's
 * object. The result is one of the RECV_* codes, so a caller pairs each send with the recv for the
 * same request.
 */
package com.bridezo.healthmonitor_md004;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.CRC32;

/**
 * The DS_REQUEST_* and RECV_* constants used unqualified throughout come from DataProtocol, since
 * nothing here declares or imports them.
 */
class DataProtocolBlueTooth implements DataProtocol {

	/**
	 * Holds no state; every operation is a static method.
	 */
	public DataProtocolBlueTooth() {
	}

	/**
	 * Computes the standard CRC32 over length bytes of data starting at start, with the same
	 * polynomial the device is expected to use on both directions.
	 */
	private static final int getCRC32(byte[] data, int start, int length) {
		CRC32 crc32 = new CRC32();
		crc32.update(data, start, length);
		// The cast keeps only the low 32 bits as a signed int so it can be compared directly with
		// ByteBuffer.getInt; for example, a CRC of 0xFFFFFFFF becomes -1 and matches a stored FF
		// FF FF FF.
		return (int) (crc32.getValue() & 0xffffffffL);
	}

	// Results: 256 = failure, 257 = success, 258 = no response.
	// A reply starts with the magic DS_REQUEST_OK and ends with the CRC32
	// of all bytes before it.
	private static int getResponse(ByteBuffer buffer) {
		if (buffer == null) {
			return RECV_TIMEOUT;
		}

		buffer.order(ByteOrder.LITTLE_ENDIAN);
		// clear resets position to 0 and limit to capacity, so every later limit check is really a
		// check on the size of the received buffer.
		buffer.clear();
		if (buffer.getInt() == DS_REQUEST_OK) {
			// Unlike outgoing commands, the reply CRC covers everything before the trailer,
			// including the status word, and assumes the backing array is exactly the reply.
			if (getCRC32(buffer.array(), 0, buffer.array().length - 4) == buffer
					.getInt()) {
				// An acknowledgement is exactly 8 bytes: the status word and the CRC. A longer
				// buffer fails even if its first CRC read happened to match.
				if (buffer.limit() == 8) {
					return RECV_OK;
				}
			}
		}
		return RECV_FAILED;

	}

	public static boolean sendHeartBeatCmd(int cmdTid) {
		// Header-only command: payload length 0 and no CRC trailer, so the buffer is just the
		// header.
		ByteBuffer cmdBuffer = ByteBuffer.allocate(MsgHeader.LEN).order(
				ByteOrder.LITTLE_ENDIAN);
		new MsgHeader(0x0000, DS_REQUEST_HEARTBEAT, cmdTid)
				.setBuffer(cmdBuffer);
		return BlueToothHelper.sendCmd(cmdBuffer);
	}

	public static boolean sendGetCurrentCmd(int cmdTid) {
		ByteBuffer cmdBuffer = ByteBuffer.allocate(MsgHeader.LEN).order(
				ByteOrder.LITTLE_ENDIAN);
		new MsgHeader(0x0000, DS_REQUEST_GET_CURRENT, cmdTid)
				.setBuffer(cmdBuffer);
		return BlueToothHelper.sendCmd(cmdBuffer);
	}

	public static boolean sendGetAlarmSettingsCmd(int cmdTid) {
		ByteBuffer cmdBuffer = ByteBuffer.allocate(MsgHeader.LEN).order(
				ByteOrder.LITTLE_ENDIAN);
		new MsgHeader(0x0000, DS_REQUEST_GET_ALARM_SETTINGS, cmdTid)
				.setBuffer(cmdBuffer);
		return BlueToothHelper.sendCmd(cmdBuffer);
	}

	public static boolean sendSetAlarmSettingsCmd(int cmdTid,
			AlarmSettings settings) {
		// Size 68 is 16 header bytes, 12 ints of payload (0x30 = 48 bytes) and a 4-byte CRC.
		ByteBuffer cmdBuffer = ByteBuffer.allocate(68).order(
				ByteOrder.LITTLE_ENDIAN);
		new MsgHeader(0x0030, DS_REQUEST_SET_ALARM_SETTINGS, cmdTid)
				.setBuffer(cmdBuffer);

		// Field order is the wire layout and must stay identical to the order recvGetAlarmSettings
		// reads them back in.
		cmdBuffer.putInt(settings.mBreathHighThrehold);
		cmdBuffer.putInt(settings.mBreathHighThreholdWarning);
		cmdBuffer.putInt(settings.mBreathLowThrehold);
		cmdBuffer.putInt(settings.mBreathLowThreholdWarning);
		cmdBuffer.putInt(settings.mBreathStopCondition);
		cmdBuffer.putInt(settings.mBreathStopWarning);
		cmdBuffer.putInt(settings.mHeartBeatHighThrehold);
		cmdBuffer.putInt(settings.mHeartBeatHighThreholdWarning);
		cmdBuffer.putInt(settings.mHeartBeatLowThrehold);
		cmdBuffer.putInt(settings.mHeartBeatLowThreholdWarning);
		cmdBuffer.putInt(settings.mHeartBeatStopCondition);
		cmdBuffer.putInt(settings.mHeartBeatStopWarning);
		// The CRC covers only the payload, from offset 0x10 for 0x30 bytes; the header is not
		// included.
		cmdBuffer.putInt(getCRC32(cmdBuffer.array(), 0x10, 0x30));

		return BlueToothHelper.sendCmd(cmdBuffer);
	}

	public static boolean sendGetFileLengthCmd(int cmdTid, int dateNum) {
		// 24 bytes = 16 header + 4 dateNum + 4 CRC.
		ByteBuffer cmdBuffer = ByteBuffer.allocate(24).order(
				ByteOrder.LITTLE_ENDIAN);
		new MsgHeader(0x0004, DS_REQUEST_GET_FILE_LENGTH, cmdTid)
				.setBuffer(cmdBuffer);

		cmdBuffer.putInt(dateNum);
		cmdBuffer.putInt(getCRC32(cmdBuffer.array(), 0x10, 0x04));

		return BlueToothHelper.sendCmd(cmdBuffer);
	}
	public static boolean sendGetOneMonthFilesLengthCmd(int cmdTid, int dateNum) {
		ByteBuffer cmdBuffer = ByteBuffer.allocate(24).order(
				ByteOrder.LITTLE_ENDIAN);
		new MsgHeader(0x0004, DS_REQUEST_GET_ONE_MONTH_FILES_LENGTH, cmdTid)
				.setBuffer(cmdBuffer);

		cmdBuffer.putInt(dateNum);
		cmdBuffer.putInt(getCRC32(cmdBuffer.array(), 0x10, 0x04));

		return BlueToothHelper.sendCmd(cmdBuffer);
	}

	public static boolean sendGetFileCmd(int cmdTid, int dateNum, int flag) {
		// 28 bytes = 16 header + dateNum + flag + CRC, matching the 0x08 payload length.
		ByteBuffer cmdBuffer = ByteBuffer.allocate(28).order(
				ByteOrder.LITTLE_ENDIAN);
		new MsgHeader(0x0008, DS_REQUEST_GET_FILE, cmdTid).setBuffer(cmdBuffer);

		cmdBuffer.putInt(dateNum);
		cmdBuffer.putInt(flag);
		cmdBuffer.putInt(getCRC32(cmdBuffer.array(), 0x10, 0x08));

		return BlueToothHelper.sendCmd(cmdBuffer);
	}

	/**
	 * Convenience form that requests the file with flag 0.
	 */
	public static boolean sendGetFileCmd(int cmdTid, int dateNum) {
		return sendGetFileCmd(cmdTid, dateNum, 0);
	}

	public static boolean sendGetServerInformationCmd(int cmdTid,
			ServerInformation serverInfo) {

		// 0x88 = 136 bytes = 16 header + 0x74 payload + 4 CRC; the payload is 8 bytes of time,
		// three 32-byte strings and three ints.
		ByteBuffer cmdBuffer = ByteBuffer.allocate(0x88).order(
				ByteOrder.LITTLE_ENDIAN);
		new MsgHeader(0x0074, DS_REQUEST_GET_SERVER_INFO, cmdTid)
				.setBuffer(cmdBuffer);

		cmdBuffer.putInt(serverInfo.mTime.timeStamp);
		cmdBuffer.putInt(serverInfo.mTime.timeZoneOffset);
		byte[] deviceID = CString.getCString(serverInfo.mDevice.deviceId);
		byte[] secretKey = CString.getCString(serverInfo.mDevice.secretKey);
		// Each string field is padded to its fixed width of 32 bytes
		if(deviceID != null){
			cmdBuffer.put(deviceID);
		}
		// Advances past the unused rest of the 32-byte field. A 10-byte encoded id moves the
		// position 22 further, and a null leaves all 32 bytes as the zeros ByteBuffer.allocate
		// filled in. Each encoded string must be at most 32 bytes or the following fields shift.
		cmdBuffer.position(32 - (deviceID== null? 0 : deviceID.length) + cmdBuffer.position());
		if(secretKey != null){
			cmdBuffer.put(secretKey);
		}
		cmdBuffer.position(32 - (secretKey==null? 0 : secretKey.length) + cmdBuffer.position());
		byte[] name = CString.getCString(serverInfo.mUser.name);
		if(name != null){
			cmdBuffer.put(name);
		}
		cmdBuffer.position(cmdBuffer.position() +  (32 -(name==null? 0 : name.length )));


		// These three ints fill the last 12 bytes of the payload, so the CRC at 0x10 for 0x74
		// bytes ends right before the trailer.
		cmdBuffer.putInt(serverInfo.mUser.sex);
		cmdBuffer.putInt(serverInfo.mUser.age);
		Debug.i("DataProtocol", "-------------------------"+serverInfo.mUser.sex+"---------"+serverInfo.mUser.age);
		cmdBuffer.putInt(serverInfo.mVersion.version);
		cmdBuffer.putInt(getCRC32(cmdBuffer.array(), 0x10, 0x74));

		return BlueToothHelper.sendCmd(cmdBuffer);
	}

	public static boolean sendSetServerLaguageCmd(int cmdTid, int index) {
		ByteBuffer cmdBuffer = ByteBuffer.allocate(24).order(
				ByteOrder.LITTLE_ENDIAN);
		new MsgHeader(0x0004, DS_REQUEST_SET_LANGUAGE, cmdTid)
				.setBuffer(cmdBuffer);

		cmdBuffer.putInt(index);
		cmdBuffer.putInt(getCRC32(cmdBuffer.array(), 0x10, 0x004));

		return BlueToothHelper.sendCmd(cmdBuffer);
	}

	public static boolean sendSetWIFICmd(int cmdTid, WifiSettings wifiSettings) {
		// 0x94 = 148 bytes = 16 header + 0x80 payload + 4 CRC; the payload is 32 SSID + 4 + 64 PSK
		// + 4 + 20 IP + 4 bytes.
		ByteBuffer cmdBuffer = ByteBuffer.allocate(0x94).order(
				ByteOrder.LITTLE_ENDIAN);
		new MsgHeader(0x0080, DS_REQUEST_SET_WIFI, cmdTid).setBuffer(cmdBuffer);

		byte[] ssid = CString.getCString(wifiSettings.mSSID);
		byte[] psk = CString.getCString(wifiSettings.mPSK);
		byte[] ip = CString.getCString(wifiSettings.mIP);

		// Strings are padded to fixed widths: SSID 32, PSK 64, IP 20 bytes
		if(ssid != null){
			cmdBuffer.put(ssid);
		}
		// Same padding rule as the server-info strings: the position always lands at the end of
		// the fixed-width field whatever the string length, provided it fits.
		cmdBuffer.position(32  - (ssid==null? 0: ssid.length) +  cmdBuffer.position());
		cmdBuffer.putInt(wifiSettings.mPSKMode);
		
		if(psk != null){
			cmdBuffer.put(psk);
		}
		cmdBuffer.position(64  - (psk==null?0: psk.length) +  cmdBuffer.position());
		cmdBuffer.putInt(wifiSettings.mIPMode);

		if(ip != null){
			cmdBuffer.put(ip);
		}
		cmdBuffer.position(cmdBuffer.position() +  (20 - (ip==null?0: ip.length)));
		cmdBuffer.putInt(wifiSettings.mFlag);
		// After the flag the position is 0x90, so the CRC trailer fills the last 4 bytes exactly.
		cmdBuffer.putInt(getCRC32(cmdBuffer.array(), 0x10, 0x80));
		return BlueToothHelper.sendCmd(cmdBuffer);
	}

	public static boolean sendGetWIFICmd(int cmdTid) {
		ByteBuffer cmdBuffer = ByteBuffer.allocate(MsgHeader.LEN).order(
				ByteOrder.LITTLE_ENDIAN);
		new MsgHeader(0x0000, DS_REQUEST_GET_WIFI, cmdTid).setBuffer(cmdBuffer);
		return BlueToothHelper.sendCmd(cmdBuffer);
	}

	public static boolean sendGetWIFIStatusCmd(int cmdTid) {
		ByteBuffer cmdBuffer = ByteBuffer.allocate(MsgHeader.LEN).order(
				ByteOrder.LITTLE_ENDIAN);
		new MsgHeader(0x0000, DS_REQUEST_GET_WIFI_STATUS, cmdTid)
				.setBuffer(cmdBuffer);
		return BlueToothHelper.sendCmd(cmdBuffer);
	}

	public static boolean sendServerUpdateCmd(int cmdTid, byte[] buffer) {
		int len = buffer.length;
		// Variable-size command: 20 covers the 16-byte header plus the CRC, and the header
		// advertises the caller's byte count as payload length.
		ByteBuffer cmdBuffer = ByteBuffer.allocate(20 + len).order(
				ByteOrder.LITTLE_ENDIAN);
		new MsgHeader(len, DS_REQUEST_UPDATE, cmdTid)
				.setBuffer(cmdBuffer);
		cmdBuffer.put(buffer);
		// The CRC runs over exactly the copied update bytes starting at 0x10, for example 512
		// bytes for a 512-byte image.
		cmdBuffer.putInt(getCRC32(cmdBuffer.array(), 0x10, len));

		return BlueToothHelper.sendCmd(cmdBuffer);
	}

	public static int recvHeartBeat(int cmdTid, int timeOut) {
		try {
			// recvBuffer is keyed by request code, so this picks up only the heartbeat reply and
			// yields null when the wait ends without one.
			ByteBuffer buffer = BlueToothHelper.recvBuffer(DS_REQUEST_HEARTBEAT,
					timeOut);

			return getResponse(buffer);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		// Interruption is reported as failure (256), not as no response, and the interrupt flag is
		// set again so the caller can stop.
		return RECV_FAILED;

	}

	public static int recvGetCurrent(int cmdTid, int timeOut,
			RealTimeValues realTimeValues) {
		try {
			ByteBuffer buffer = BlueToothHelper.recvBuffer(DS_REQUEST_GET_CURRENT,
					timeOut);
			if (buffer == null) {
				return RECV_TIMEOUT;
			}

			buffer.order(ByteOrder.LITTLE_ENDIAN);
			buffer.clear();
			if (buffer.getInt() == DS_REQUEST_OK) {
				// The CRC is read at the absolute offset limit - 4, so the relative position stays
				// just after the status word for the field reads below.
				if (getCRC32(buffer.array(), 0, buffer.array().length - 4) == buffer
						.getInt(buffer.limit() - 4)) {
					// 17 bytes = 4 status + 9 single-byte values + 4 CRC.
					if (buffer.limit() == 17) {
						// Masking with 0xff makes each byte unsigned, so a raw byte 0xC8 is stored
						// as 200 rather than -56.
						realTimeValues.mBreath =(char) (buffer.get() & 0x00ff);
						realTimeValues.mHeartBeat = (char) (buffer.get() & 0x00ff);
						realTimeValues.mBreathRate = (char) (buffer.get() & 0x00ff);
						realTimeValues.mHeartBeatRate = (char) (buffer.get() & 0x00ff);
						realTimeValues.mBodyMove = (char) (buffer.get() & 0x00ff);
						realTimeValues.mLeave = (char) (buffer.get() & 0x00ff);
						realTimeValues.mBreathStop = (char) (buffer.get() & 0x00ff);
						realTimeValues.mHeartStop = (char) (buffer.get() & 0x00ff);
						realTimeValues.mAlarm = (char) (buffer.get() & 0x00ff);
						return RECV_OK;
					}
				}
			}
			return RECV_FAILED;

		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return RECV_FAILED;

	}

	public static int recvGetAlarmSettings(int cmdTid, int timeOut,
			AlarmSettings result) {
		try {
			ByteBuffer buffer = BlueToothHelper.recvBuffer(
					DS_REQUEST_GET_ALARM_SETTINGS, timeOut);
			if (buffer == null) {
				return RECV_TIMEOUT;
			}

			buffer.order(ByteOrder.LITTLE_ENDIAN);
			buffer.clear();

			if (buffer.getInt() == DS_REQUEST_OK) {
				if (getCRC32(buffer.array(), 0, buffer.array().length - 4) == buffer
						.getInt(buffer.limit() - 4)) {
					// 56 bytes = 4 status + 12 ints (48) + 4 CRC.
					if (buffer.limit() == 56) {
						result.mBreathHighThrehold = buffer.getInt();
						result.mBreathHighThreholdWarning = buffer.getInt();
						result.mBreathLowThrehold = buffer.getInt();
						result.mBreathLowThreholdWarning = buffer.getInt();
						result.mBreathStopCondition = buffer.getInt();
						result.mBreathStopWarning = buffer.getInt();

						result.mHeartBeatHighThrehold = buffer.getInt();
						result.mHeartBeatHighThreholdWarning = buffer.getInt();
						result.mHeartBeatLowThrehold = buffer.getInt();
						result.mHeartBeatLowThreholdWarning = buffer.getInt();
						result.mHeartBeatStopCondition = buffer.getInt();
						result.mHeartBeatStopWarning = buffer.getInt();

						return RECV_OK;
					}
				}
			}
			return RECV_FAILED;

		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return RECV_FAILED;

	}

	public static int recvAlarmSetSettings(int cmdTid, int timeOut) {
		try {
			ByteBuffer buffer = BlueToothHelper.recvBuffer(
					DS_REQUEST_SET_ALARM_SETTINGS, timeOut);

			return getResponse(buffer);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return RECV_FAILED;

	}

	public static int recvSetServerLanguage(int cmdTid, int timeOut) {
		try {
			ByteBuffer buffer = BlueToothHelper.recvBuffer(
					DS_REQUEST_SET_LANGUAGE, timeOut);
			return getResponse(buffer);

		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return RECV_FAILED;

	}

	public static int recvGetFileLength(int cmdTid, int timeOut,
			FileDescription fileDesc) throws IOException {
		try {
			ByteBuffer buffer = BlueToothHelper.recvBuffer(
					DS_REQUEST_GET_FILE_LENGTH, timeOut);
			if (buffer == null) {
				return RECV_TIMEOUT;
			}

			buffer.order(ByteOrder.LITTLE_ENDIAN);
			buffer.clear();
			if (buffer.getInt() == DS_REQUEST_OK) {
				if (getCRC32(buffer.array(), 0, buffer.array().length - 4) == buffer
						.getInt(buffer.limit() - 4)) {
					// 12 bytes = status, one length int and CRC.
					if (buffer.limit() == 12) {
						fileDesc.set(buffer.getInt());
						return RECV_OK;
					}
				}
			}
			return RECV_FAILED;

		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return RECV_FAILED;

	}
	public static int recvGetOneMonthFilesLength(int cmdTid, int timeOut,
			MonthFileDescription monthfileDesc) throws IOException {
		try {
			ByteBuffer buffer = BlueToothHelper.recvBuffer(
					DS_REQUEST_GET_ONE_MONTH_FILES_LENGTH, timeOut);
			if (buffer == null) {
				return RECV_TIMEOUT;
			}

			buffer.order(ByteOrder.LITTLE_ENDIAN);
			buffer.clear();
			if (buffer.getInt() == DS_REQUEST_OK) {
				if (getCRC32(buffer.array(), 0, buffer.array().length - 4) == buffer
						.getInt(buffer.limit() - 4)) {
					// 132 bytes = 4 status + 31 ints (124) + 4 CRC, one length per day slot.
					if (buffer.limit() == 132) {
						for(int i =0;i< 31;i++){
							// mFileList must already hold at least 31 non-null entries, since each
							// slot is filled in place.
							monthfileDesc.mFileList[i].set(buffer.getInt());
						}
						return RECV_OK;
					}
				}
			}
			return RECV_FAILED;

		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return RECV_FAILED;

	}

	public static int recvGetFile(int cmdTid, int timeOut, Filebuffer filebuffer)
			throws IOException {
		// Cleared before waiting, so the caller's buffer is reset even when the call then times
		// out or fails.
		filebuffer.clear();
		try {
			ByteBuffer buffer = BlueToothHelper.recvBuffer(
					DS_REQUEST_GET_FILE, timeOut);
			if (buffer == null) {
				return RECV_TIMEOUT;
			}

			buffer.order(ByteOrder.LITTLE_ENDIAN);
			buffer.clear();
			if (buffer.getInt() == DS_REQUEST_OK) {
				if (getCRC32(buffer.array(), 0, buffer.array().length - 4) == buffer
						.getInt(buffer.limit() - 4)) {
					// No fixed length here: the file data is whatever sits between the 8 leading
					// bytes (status and date number) and the 4-byte CRC. A 1036-byte reply gives
					// mLength 1024.
					filebuffer.mLength = buffer.limit() - 12;
					filebuffer.mDateNum = buffer.getInt();
					// The received buffer itself is handed over rather than copied, and mOffset 8
					// marks where the file data starts inside it.
					filebuffer.mBuffer = buffer;
					filebuffer.mOffset = 8;
					return RECV_OK;
				}
			}
			return RECV_FAILED;

		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return RECV_FAILED;

	}

	public static int recvGetServerInformation(int cmdTid, int timeOut,
			ServerInformation serverInfo) {
		try {
			ByteBuffer buffer = BlueToothHelper.recvBuffer(
					DS_REQUEST_GET_SERVER_INFO, timeOut);
			if (buffer == null) {
				return RECV_TIMEOUT;
			}

			buffer.order(ByteOrder.LITTLE_ENDIAN);
			buffer.clear();
			if (buffer.getInt() == DS_REQUEST_OK) {
				if (getCRC32(buffer.array(), 0, buffer.array().length - 4) == buffer
						.getInt(buffer.limit() - 4)) {
					// 0x7c = 124 bytes = 4 status + 8 time + 96 string bytes + 12 bytes of three
					// ints + 4 CRC.
					if (buffer.limit() == 0x7c) {
						byte[] deviceId = new byte[32];
						byte[] secretKey = new byte[32];
						byte[] name = new byte[32];
						serverInfo.mTime.timeStamp = buffer.getInt();
						serverInfo.mTime.timeZoneOffset = buffer.getInt();
						buffer.get(deviceId);
						serverInfo.mDevice.deviceId = CString
								.getString(deviceId);
						buffer.get(secretKey);
						serverInfo.mDevice.secretKey = CString
								.getString(secretKey);
						buffer.get(name);
						// sex and age are skipped
						buffer.getInt();
						buffer.getInt();
						serverInfo.mVersion.version = buffer.getInt();
						return RECV_OK;
					}
				}
			}
			return RECV_FAILED;

		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return RECV_FAILED;

	}

	public static int recvSetWIFI(int cmdTid, int timeOut) {
		try {
			ByteBuffer buffer = BlueToothHelper.recvBuffer(DS_REQUEST_SET_WIFI,
					timeOut);

			return getResponse(buffer);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			// Unlike the other receivers, this one returns from inside the catch, with the same
			// failure result and restored interrupt flag.
			return RECV_FAILED;
		}
	}

	public static int recvGetWIFI(int cmdTid, int timeOut,
			WifiSettings wifiSettings) {
		try {
			ByteBuffer buffer = BlueToothHelper.recvBuffer(DS_REQUEST_GET_WIFI,
					timeOut);
			if (buffer == null) {
				return RECV_TIMEOUT;
			}

			buffer.order(ByteOrder.LITTLE_ENDIAN);
			buffer.clear();
			if (buffer.getInt() == DS_REQUEST_OK) {
				if (getCRC32(buffer.array(), 0, buffer.array().length - 4) == buffer
						.getInt(buffer.limit() - 4)) {
					// 136 bytes = 4 status + the same 128-byte layout that sendSetWIFICmd writes +
					// 4 CRC.
					if (buffer.limit() == 136) {
						byte[] ssid = new byte[32];
						byte[] psk = new byte[64];
						byte[] ip = new byte[20];

						buffer.get(ssid);
						wifiSettings.mSSID = CString.getString(ssid);
						wifiSettings.mPSKMode = buffer.getInt();
						buffer.get(psk);
						wifiSettings.mPSK = CString.getString(psk);
						wifiSettings.mIPMode = buffer.getInt();
						buffer.get(ip);
						wifiSettings.mIP = CString.getString(ip);
						wifiSettings.mFlag = buffer.getInt();

						return RECV_OK;
					}
				}
			}
			return RECV_FAILED;

		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return RECV_FAILED;

	}

	public static int recvGetWIFIStatus(int cmdTid, int timeOut,
			WifiStatus wifiStatus) {
		try {
			ByteBuffer buffer = BlueToothHelper.recvBuffer(
					DS_REQUEST_GET_WIFI_STATUS, timeOut);
			if (buffer == null) {
				return RECV_TIMEOUT;
			}

			buffer.order(ByteOrder.LITTLE_ENDIAN);
			buffer.clear();
			if (buffer.getInt() == DS_REQUEST_OK) {
				if (getCRC32(buffer.array(), 0, buffer.array().length - 4) == buffer
						.getInt(buffer.limit() - 4)) {
					// 16 bytes = status, two ints and CRC.
					if (buffer.limit() == 16) {
						wifiStatus.status = buffer.getInt();
						wifiStatus.running = buffer.getInt();
						return RECV_OK;
					}
				}
			}
			return RECV_FAILED;

		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return RECV_FAILED;

	}

	public static int recvServerUpdate(int cmdTid, int timeOut) {
		try {
			ByteBuffer buffer = BlueToothHelper.recvBuffer(
					DS_REQUEST_UPDATE, timeOut);

			// A null buffer from the wait becomes RECV_TIMEOUT inside getResponse, so no separate
			// check is needed here.
			return getResponse(buffer);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return RECV_FAILED;

	}
}
