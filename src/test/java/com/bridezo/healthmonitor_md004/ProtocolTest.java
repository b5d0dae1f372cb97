package com.bridezo.healthmonitor_md004;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.CRC32;

import standin.MonitorStandIn;

/**
 * The rules of the Bluetooth frames, on a link brought up by BlueToothHelper as the app does; the
 * test itself plays the monitor: it answers the handshake, reads what the app sends and feeds the
 * replies (good and damaged) that the ReadThread queues for DataProtocolBlueTooth.recvXxx.
 */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {
	/**
	 * Every frame in either direction begins with these bytes, so their length is the first term
	 * of each size sum below.
	 */
	private static final byte[] MARKER = "#medica##start#".getBytes();
	private static final int MAGIC = 0x55AA55AA;
	private static final int HEARTBEAT = 0x84210000;
	private static final int GET_CURRENT = 0x95270000;
	private static final int SET_ALARM_SETTINGS = 0x95270002;
	private static final int GET_FILE_LENGTH = 0x9527000F;
	private static final int GET_SERVER_INFO = 0x95270012;

	private DataInputStream mFromApp;
	private OutputStream mToApp;

	@Before
	public void linkUp() throws Exception {
		GlobalInfo.getDefaultInstance(); // makes mServerInformation
		// The handshake answer below carries the same DEVICE_ID, so the id the app compares it
		// with matches.
		GlobalInfo.mServerInformation.mUser.deviceid = Harness.DEVICE_ID;
		BluetoothDevice device = Harness.hookMonitor(new MonitorStandIn(Harness.DEVICE_ID) {
			@Override
			public void start(InputStream fromApp, OutputStream toApp) {
				mFromApp = new DataInputStream(fromApp);
				mToApp = toApp;
			}
		});
		// the handshake's answer (server information with the user's device id) waits in the pipe
		ByteBuffer info = le(116);
		// The device id sits 8 bytes into the 116-byte body; every other byte stays zero.
		info.position(8);
		info.put(Harness.DEVICE_ID.getBytes());
		// Written before connect, so the answer is already waiting when the app sends its
		// handshake request.
		mToApp.write(frame(GET_SERVER_INFO, MAGIC, info.array()));
		Harness.bluetooth().connect(device);
		// Waits up to 5 s for link state 12, which these tests treat as connected.
		Harness.waitFor("the link", () -> Harness.bluetooth().getState() == 12, 5000);
		// Marker, 16-byte header, 116-byte body and 4-byte CRC; reading them all means later sent
		// calls see only what the tests trigger.
		sent(MARKER.length + 16 + 116 + 4); // the handshake request
	}

	@After
	public void linkDown() {
		Harness.bluetooth().disconnect();
	}

	@Test
	public void damagedRepliesAreDroppedOrGive256AndNoReplyGives258() throws Exception {
		DataProtocol.RealTimeValues values = new DataProtocol.RealTimeValues();
		byte[] current = new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9 };

		byte[] badChecksum = frame(GET_CURRENT, MAGIC, current);
		// Offset MARKER.length + 12 is the low byte of the header's fourth int, so only the header
		// checksum stops matching size plus command.
		badChecksum[MARKER.length + 12] ^= 1;
		mToApp.write(badChecksum);
		// The heartbeat behind the damaged frame still gives 257, so the damaged frame was skipped
		// rather than stalling the link; the GET_CURRENT receive after it then waits only 300 ms
		// and gets 258, because nothing was queued for it.
		mToApp.write(frame(HEARTBEAT, MAGIC, new byte[0]));
		assertEquals(257, DataProtocolBlueTooth.recvHeartBeat(0, 5000));
		assertEquals("dropped", 258, DataProtocolBlueTooth.recvGetCurrent(0, 300, values));

		byte[] badCrc = frame(GET_CURRENT, MAGIC, current);
		// The last byte is the high byte of the little-endian CRC; the header is still valid, so
		// the frame is queued and recvGetCurrent reports 256.
		badCrc[badCrc.length - 1] ^= 1;
		mToApp.write(badCrc);
		assertEquals("crc", 256, DataProtocolBlueTooth.recvGetCurrent(0, 5000, values));

		// frame computes the CRC over whatever magic it is given, so here only the magic check can
		// reject the reply.
		mToApp.write(frame(GET_CURRENT, MAGIC + 1, current));
		assertEquals("magic", 256, DataProtocolBlueTooth.recvGetCurrent(0, 5000, values));

		// An 8-byte body where good GET_CURRENT replies carry 9; the header is consistent with it,
		// so only the size check can reject it.
		mToApp.write(frame(GET_CURRENT, MAGIC, new byte[8]));
		assertEquals("size", 256, DataProtocolBlueTooth.recvGetCurrent(0, 5000, values));
		assertEquals(127, values.mBreath); // nothing parsed from a rejected reply
	}

	@Test
	public void goodRepliesGive257WithTheirValues() throws Exception {
		DataProtocol.RealTimeValues values = new DataProtocol.RealTimeValues();
		// The body bytes map in order to breath, heartbeat, breath rate, heartbeat rate and body
		// move, then three zeros and the alarm; (byte) 200 and (byte) 130 are -56 and -126, so the
		// expected 200 and 130 show that they are read unsigned.
		mToApp.write(frame(GET_CURRENT, MAGIC, new byte[] { (byte) 200, (byte) 130, 16, 72, 1, 0, 0, 0, 1 }));
		assertEquals(257, DataProtocolBlueTooth.recvGetCurrent(0, 5000, values));
		assertEquals(200, values.mBreath);
		assertEquals(130, values.mHeartBeat);
		assertEquals(16, values.mBreathRate);
		assertEquals(72, values.mHeartBeatRate);
		assertEquals(1, values.mBodyMove);
		assertEquals(1, values.mAlarm);

		DataProtocol.FileDescription file = new DataProtocol.FileDescription();
		// A length equal to SAMPLING_LENGTH is what sets isSampling on the parsed description.
		mToApp.write(frame(GET_FILE_LENGTH, MAGIC, le(4).putInt(DataProtocol.FileDescription.SAMPLING_LENGTH).array()));
		assertEquals(257, DataProtocolBlueTooth.recvGetFileLength(0, 5000, file));
		assertTrue(file.isSampling);
	}

	@Test
	public void theSetAlarmSettingsFrameCarriesTheTwelveIntsInOrderWithTheirCrc() throws Exception {
		DataProtocol.AlarmSettings settings = new DataProtocol.AlarmSettings();
		settings.mBreathHighThrehold = 1;
		settings.mBreathHighThreholdWarning = 2;
		settings.mBreathLowThrehold = 3;
		settings.mBreathLowThreholdWarning = 4;
		settings.mBreathStopCondition = 5;
		settings.mBreathStopWarning = 6;
		settings.mHeartBeatHighThrehold = 7;
		settings.mHeartBeatHighThreholdWarning = 8;
		settings.mHeartBeatLowThrehold = 9;
		settings.mHeartBeatLowThreholdWarning = 10;
		settings.mHeartBeatStopCondition = 11;
		settings.mHeartBeatStopWarning = 12;
		// The 7 is expected back as the header's third int.
		assertTrue(DataProtocolBlueTooth.sendSetAlarmSettingsCmd(7, settings));

		// The command is read back as marker, 16-byte header, 48-byte body and 4-byte CRC, with no
		// magic word.
		ByteBuffer sent = ByteBuffer.wrap(sent(MARKER.length + 16 + 48 + 4)).order(ByteOrder.LITTLE_ENDIAN);
		byte[] marker = new byte[MARKER.length];
		sent.get(marker);
		assertArrayEquals(MARKER, marker);
		// 0x30 is 48, the twelve 4-byte ints of the body.
		assertEquals(0x30, sent.getInt());
		assertEquals(SET_ALARM_SETTINGS, sent.getInt());
		assertEquals(7, sent.getInt());
		// The header checksum is size + command + id as a wrapping int sum; frame uses id 0, so
		// its checksum is body.length + cmdType.
		assertEquals(0x30 + SET_ALARM_SETTINGS + 7, sent.getInt());
		for (int i = 1; i <= 12; i++) {
			assertEquals(i, sent.getInt());
		}
		// With no magic in a sent command, the CRC covers the 48 body bytes alone.
		assertEquals(crc(sent.array(), MARKER.length + 16, 48), sent.getInt());
	}

	/**
	 * The next n bytes the app sent.
	 */
	private byte[] sent(int n) throws IOException {
		// Polls available() for up to 5 s, so readFully below only starts once all n bytes are
		// there; the lambda cannot throw IOException, hence the unchecked wrapper.
		Harness.waitFor(n + " bytes from the app", () -> {
			try {
				return mFromApp.available() >= n;
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}, 5000);
		byte[] bytes = new byte[n];
		mFromApp.readFully(bytes);
		return bytes;
	}

	/**
	 * A reply as the monitor sends it: marker, header (body size, command, id 0, checksum), magic,
	 * body and the CRC32 of magic and body.
	 */
	private static byte[] frame(int cmdType, int magic, byte[] body) {
		// For example, a 9-byte body gives 15 + 16 + 4 + 9 + 4 = 48 bytes, since the marker is 15
		// bytes.
		ByteBuffer frame = le(MARKER.length + 16 + 4 + body.length + 4);
		// The fourth header int is the checksum for id 0; the int addition wraps, so for a command
		// such as 0x95270000 it stays negative.
		frame.put(MARKER).putInt(body.length).putInt(cmdType).putInt(0).putInt(body.length + cmdType);
		frame.putInt(magic).put(body);
		// The CRC starts right after the 16-byte header and covers magic and body; the cast keeps
		// the low 32 bits of getValue.
		frame.putInt(crc(frame.array(), MARKER.length + 16, 4 + body.length));
		return frame.array();
	}

	/**
	 * Every multi-byte field of the protocol is little-endian, so all buffers here come from this
	 * helper.
	 */
	private static ByteBuffer le(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	private static int crc(byte[] data, int start, int length) {
		CRC32 crc = new CRC32();
		crc.update(data, start, length);
		return (int) crc.getValue();
	}
}
