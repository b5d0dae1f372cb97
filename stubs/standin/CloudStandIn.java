package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for the monitor's cloud server (getCurrent.php, compare.php and getHistory.php). It
 * is a plain stand-in written from the app's client, DataProtocolWiFi, for running the app under
 * Robolectric: it listens on 127.0.0.1 only, and a test sets the system property "md004.server"
 * to {@link #getAddress()} before the client class loads. It keeps each device's nights (the
 * day's .dat bytes per date number) and the live samples given to it since the last getCurrent.
 */
public class CloudStandIn {

	private final static int EC_OK = 0;
	private final static int EC_INVALID_INPUT = 1001;
	private final static int EC_OUT_OF_DATE = 1003;

	/** What the server holds for one device id. */
	private static class Device {
		final TreeMap<Integer, byte[]> nights = new TreeMap<Integer, byte[]>();
		final List<int[]> samples = new ArrayList<int[]>();
	}

	private final Map<String, Device> mDevices = new HashMap<String, Device>();
	private long mSequence = 0;
	private final HttpServer mServer;

	/** Binds to a free port on 127.0.0.1; nothing is answered before start(). */
	public CloudStandIn() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		HttpHandler handler = new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				answer(exchange);
			}
		};
		mServer.createContext("/getCurrent.php", handler);
		mServer.createContext("/compare.php", handler);
		mServer.createContext("/getHistory.php", handler);
	}

	public void start() {
		mServer.start();
	}

	public void stop() {
		mServer.stop(0);
	}

	/** "127.0.0.1:port", the value for the system property "md004.server". */
	public String getAddress() {
		return "127.0.0.1:" + mServer.getAddress().getPort();
	}

	public synchronized void addDevice(String deviceId) {
		device(deviceId);
	}

	/** Keeps one day's .dat bytes under its date number, replacing any held before. */
	public synchronized void putNight(String deviceId, int dateNum, byte[] dat) {
		device(deviceId).nights.put(dateNum, dat.clone());
	}

	/**
	 * Queues one live row for the next getCurrent: breathRange, heartRange, breathRate,
	 * heartRate, bodyMove, leave, breathStop, heartStop, alarm.
	 */
	public synchronized void addSample(String deviceId, int... values) {
		device(deviceId).samples.add(values.clone());
	}

	private Device device(String deviceId) {
		Device device = mDevices.get(deviceId);
		if (device == null) {
			device = new Device();
			mDevices.put(deviceId, device);
		}
		return device;
	}

	private void answer(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int count;
		while ((count = in.read(buffer)) > 0)
			body.write(buffer, 0, count);
		in.close();

		byte[] reply;
		try {
			JSONObject request = new JSONObject(new String(body.toByteArray(), "UTF-8"));
			String path = exchange.getRequestURI().getPath();
			JSONObject result;
			if (path.equals("/compare.php"))
				result = compare(request);
			else if (path.equals("/getHistory.php"))
				result = getHistory(request);
			else
				result = getCurrent(request);
			reply = result.toString().getBytes("UTF-8");
		} catch (JSONException e) {
			throw new IOException(e);
		}

		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, reply.length);
		OutputStream out = exchange.getResponseBody();
		out.write(reply);
		out.close();
	}

	/** A reply holding deviceId, retCode and retMsg. */
	private static JSONObject reply(String deviceId, int retCode, String retMsg) throws JSONException {
		JSONObject result = new JSONObject();
		result.put("deviceId", deviceId);
		result.put("retCode", retCode);
		result.put("retMsg", retMsg);
		return result;
	}

	/** dateRecordedList: a [date, length] pair for each day of dateList that is held. */
	private synchronized JSONObject compare(JSONObject request) throws JSONException {
		String deviceId = request.getString("deviceId");
		Device device = mDevices.get(deviceId);
		if (device == null) return reply(deviceId, EC_INVALID_INPUT, "unknown device");
		JSONArray dateList = request.getJSONArray("dateList");
		JSONArray recorded = new JSONArray();
		for (int i = 0; i < dateList.length(); i++) {
			int date = dateList.getInt(i);
			byte[] dat = device.nights.get(date);
			if (dat == null) continue;
			JSONArray pair = new JSONArray();
			pair.put(date);
			pair.put(dat.length);
			recorded.put(pair);
		}
		JSONObject result = reply(deviceId, EC_OK, "ok");
		result.put("dateRecordedList", recorded);
		return result;
	}

	/** length and breathHeart, the day's bytes as uppercase hex. */
	private synchronized JSONObject getHistory(JSONObject request) throws JSONException {
		String deviceId = request.getString("deviceId");
		Device device = mDevices.get(deviceId);
		if (device == null) return reply(deviceId, EC_INVALID_INPUT, "unknown device");
		byte[] dat = device.nights.get(request.getInt("date"));
		if (dat == null) return reply(deviceId, EC_INVALID_INPUT, "no record");
		final String digits = "0123456789ABCDEF";
		StringBuilder hex = new StringBuilder(dat.length * 2);
		for (byte b : dat) {
			hex.append(digits.charAt((b >> 4) & 0x0F));
			hex.append(digits.charAt(b & 0x0F));
		}
		JSONObject result = reply(deviceId, EC_OK, "ok");
		result.put("length", dat.length);
		result.put("breathHeart", hex.toString());
		return result;
	}

	/** The samples queued since the last call under a new, higher sequence; then forgets them. */
	private synchronized JSONObject getCurrent(JSONObject request) throws JSONException {
		String deviceId = request.getString("deviceId");
		Device device = mDevices.get(deviceId);
		if (device == null) return reply(deviceId, EC_INVALID_INPUT, "unknown device");
		if (device.samples.isEmpty()) return reply(deviceId, EC_OUT_OF_DATE, "no new data");
		JSONArray rows = new JSONArray();
		for (int[] sample : device.samples) {
			JSONArray row = new JSONArray();
			for (int value : sample)
				row.put(value);
			rows.put(row);
		}
		device.samples.clear();
		JSONObject result = reply(deviceId, EC_OK, "ok");
		result.put("sequence", ++mSequence);
		result.put("breathHeart", rows);
		return result;
	}
}
