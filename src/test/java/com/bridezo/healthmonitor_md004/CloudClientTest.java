/*
 * Tests that DataProtocolWiFi rejects live and file replies that carry another device id or a
 * nonzero retCode. They also check that it drops queued points on an out-of-date code and ignores
 * a sequence that is not above the last. Replies wait in REPLIES and are used one per request,
 * with "{}" once the queue is empty. sRequests counts requests, so tests can check how often the
 * cloud was asked. knownUser clears both and sets the user's device id before each test, and reply
 * and current build the JSON the client parses.
 */
package com.bridezo.healthmonitor_md004;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The checks DataProtocolWiFi makes on the cloud's replies. A tiny server on 127.0.0.1 answers
 * each request with the next fixed reply, so the test can send faults the cloud stand-in never
 * sends. Its address is set before DataProtocolWiFi loads, which reads it once.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudClientTest {
	private static final String DEVICE = Harness.DEVICE_ID;
	/**
	 * Shared by the server thread and the test thread, so every access holds its lock, along with
	 * sRequests.
	 */
	private static final Deque<String> REPLIES = new ArrayDeque<String>();
	private static HttpServer sServer;
	private static int sRequests;

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the system pick a free port, which is read back for the md004.server
		// property.
		sServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		sServer.createContext("/", exchange -> {
			InputStream request = exchange.getRequestBody();
			// The request body is read and ignored; every request gets the next queued reply
			// whatever it asked for.
			while (request.read() >= 0) {
			}
			String reply;
			synchronized (REPLIES) {
				sRequests++;
				reply = REPLIES.isEmpty() ? "{}" : REPLIES.poll();
			}
			byte[] body = reply.getBytes(StandardCharsets.UTF_8);
			// The exact body length is declared, so the client receives a fixed-length response.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		sServer.start();
		System.setProperty("md004.server", "127.0.0.1:" + sServer.getAddress().getPort());
	}

	@AfterClass
	public static void stopServer() {
		sServer.stop(0);
	}

	@Before
	public void knownUser() {
		GlobalInfo.getDefaultInstance();
		GlobalInfo.mServerInformation.mUser.deviceid = DEVICE;
		synchronized (REPLIES) {
			REPLIES.clear();
			sRequests = 0;
		}
	}

	private static void reply(String deviceId, int retCode, String more) {
		synchronized (REPLIES) {
			// retMsg is fixed, and more is appended as it is, so it must start with a comma unless
			// it is empty.
			REPLIES.add("{\"deviceId\":\"" + deviceId + "\",\"retCode\":" + retCode + ",\"retMsg\":\"m\"" + more + "}");
		}
	}

	/** A getCurrent reply with one row per breath range: [range, 200, 16, 72, 0, 0, 0, 0, 0]. */
	private static void current(long sequence, int... breathRanges) {
		StringBuilder rows = new StringBuilder();
		for (int range : breathRanges) {
			// Example: current(1, 201, 202) builds breathHeart [[201,...],[202,...]], with commas
			// only between rows.
			rows.append(rows.length() == 0 ? "" : ",").append("[" + range + ",200,16,72,0,0,0,0,0]");
		}
		reply(DEVICE, 0, ",\"sequence\":" + sequence + ",\"breathHeart\":[" + rows + "]");
	}

	/** One live poll: the breath range it hands out (0 for none) and whether the call succeeded. */
	private static int poll(DataProtocolWiFi cloud, boolean expectOk) throws Exception {
		DataProtocol.CurrentPoint breath = new DataProtocol.CurrentPoint();
		DataProtocol.CurrentPoint heart = new DataProtocol.CurrentPoint();
		assertEquals(expectOk, cloud.requestGetCurrent(breath, heart, new DataProtocol.RealTimeValues()));
		return breath.mRange;
	}

	@Test
	public void liveRepliesForAnotherDeviceOrWithAnErrorCodeAreRejected() throws Exception {
		current(1, 201);
		// Each poll uses a new client, so each one sends its own request, and sRequests ends at 3.
		assertEquals(201, poll(new DataProtocolWiFi(), true));

		reply("fedcba9876543210", 0, ",\"sequence\":2,\"breathHeart\":[[202,200,16,72,0,0,0,0,0]]");
		assertEquals(0, poll(new DataProtocolWiFi(), false));

		reply(DEVICE, 1001, ",\"sequence\":3,\"breathHeart\":[[203,200,16,72,0,0,0,0,0]]");
		assertEquals(0, poll(new DataProtocolWiFi(), false));
		assertEquals(3, sRequests);
	}

	@Test
	public void outOfDateDropsThePointsStillQueued() throws Exception {
		DataProtocolWiFi cloud = new DataProtocolWiFi();
		current(1, 201, 202, 203, 204, 205, 206, 207);
		// every fifth poll asks the cloud; the others hand out what it sent
		for (int range = 201; range <= 205; range++) {
			assertEquals(range, poll(cloud, true));
		}
		// Poll 1 fetched all seven rows and handed out 201, and polls 2 to 5 handed out 202 to 205
		// without asking. The sixth poll asks, gets 1003 and fails, and the seventh hands out
		// nothing although 206 and 207 were sent; only two requests went out.
		reply(DEVICE, 1003, "");
		poll(cloud, false);
		assertEquals(0, poll(cloud, true));
		assertEquals(2, sRequests);
	}

	@Test
	public void aSequenceNotAboveTheLastIsRejected() throws Exception {
		DataProtocolWiFi cloud = new DataProtocolWiFi();
		current(5, 201);
		current(5, 202);
		current(6, 203);
		// Trace: poll 0 asks and gets sequence 5 with 201; polls 1 to 4 have nothing queued. Poll
		// 5 asks, gets sequence 5 again and fails; poll 10 asks, gets 6 and hands out 203. That
		// makes three requests in all.
		int[] ranges = new int[11];
		for (int i = 0; i < ranges.length; i++) {
			ranges[i] = poll(cloud, i != 5);
		}
		assertArrayEquals(new int[] { 201, 0, 0, 0, 0, 0, 0, 0, 0, 0, 203 }, ranges);
		assertEquals(3, sRequests);
	}

	@Test
	public void aDayComesAsUppercaseHexAndIsDecoded() throws Exception {
		GlobalInfo.mNetState = NetworkInfoHelper.WIFI_CONNECTED;
		reply(DEVICE, 0, ",\"length\":5,\"breathHeart\":\"0A1BCDEF09\"");
		DataProtocol.Filebuffer day = new DataProtocolWiFi().requestGetFile(20260105, 500);
		assertEquals(20260105, day.mDateNum);
		assertEquals(5, day.mLength);
		// copyOf limits the comparison to the reported length, whatever the buffer's capacity.
		assertArrayEquals(new byte[] { 0x0A, 0x1B, (byte) 0xCD, (byte) 0xEF, 0x09 },
				Arrays.copyOf(day.mBuffer.array(), 5));

		reply("fedcba9876543210", 0, ",\"length\":5,\"breathHeart\":\"0A1BCDEF09\"");
		// The same payload tagged with another device id yields null instead of a buffer.
		assertNull(new DataProtocolWiFi().requestGetFile(20260105, 500));
	}
}
