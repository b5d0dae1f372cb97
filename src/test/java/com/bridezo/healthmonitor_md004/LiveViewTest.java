/*
 * Drives MainActivity's real-time tab from outside. One test feeds readings through MonitorStandIn
 * over the hooked Bluetooth socket. Another turns on Wi-Fi mode and lets a CloudStandIn, whose
 * address the app gets from the md004.server property, supply samples posted by a scheduler. Both
 * wait for the shown rate texts, then check that the WaveView point lists keep growing and are not
 * flat. The cloud lives for the whole class, while tearDown stops the uploads and MainActivity's
 * threads after each test.
 */
package com.bridezo.healthmonitor_md004;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.view.View;
import android.view.WindowManagerImpl;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import standin.CloudStandIn;
import standin.MonitorStandIn;

/**
 * The real-time tab, shown first, fed by the monitor over Bluetooth or by the cloud
 * in Wi-Fi mode.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveViewTest {
	private static CloudStandIn sCloud;
	private MainActivity mMain;
	/**
	 * JUnit makes a new instance for each test, so each test gets its own executor, which tearDown
	 * shuts down even when it was never used.
	 */
	private final ScheduledExecutorService mUploads = Executors.newSingleThreadScheduledExecutor();

	@BeforeClass
	public static void startCloud() throws Exception {
		sCloud = new CloudStandIn();
		sCloud.start();
		System.setProperty("md004.server", sCloud.getAddress());
	}

	@AfterClass
	public static void stopCloud() {
		sCloud.stop();
	}

	@After
	public void tearDown() {
		// Uploads stop first so no sample arrives while MainActivity is being stopped.
		mUploads.shutdownNow();
		if (mMain != null) {
			Harness.stopMain(mMain);
		}
	}

	private String text(int id) {
		return ((TextView) mMain.findViewById(id)).getText().toString();
	}

	private WaveView wave(int id) {
		return (WaveView) mMain.findViewById(id);
	}

	/** The wave has grown by more than 20 points since `before` and holds more than one value. */
	private static boolean moves(WaveView wave, int before) {
		// Both checks are needed: size alone grows even for a flat line, and more than one
		// distinct value shows the line is not flat. With before = 50, 71 points pass only if they
		// hold two different heights, and 70 points never pass.
		return wave.mWavePoints.size() > before + 20 && new HashSet<Float>(wave.mWavePoints).size() > 1;
	}

	/** The texts of the overlays on the screen's window manager. */
	private List<String> overlays() {
		WindowManagerImpl windows = (WindowManagerImpl) RuntimeEnvironment.getApplication()
				.getSystemService(Context.WINDOW_SERVICE);
		List<String> texts = new ArrayList<String>();
		// Only OverlaysTextView windows count, so an empty list means no overlay is shown whatever
		// else is attached.
		for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews()) {
			if (view instanceof OverlaysTextView) {
				texts.add(((TextView) view).getText().toString());
			}
		}
		return texts;
	}

	private void waitForOverlay(int text) {
		List<String> expected = Collections.singletonList(mMain.getString(text));
		// Comparing with a one-element list requires exactly that overlay and no other.
		Harness.waitFor("the overlay " + expected, () -> overlays().equals(expected), 8000);
	}

	@Test
	public void bluetoothShowsWavesRatesAndTheFlagsOverlays() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
		top.topActivity = new ComponentName(app, MainActivity.class);
		// Robolectric's ActivityManager reports no tasks unless told, so MainActivity is set as
		// the top task.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(Collections.singletonList(top));
		MonitorStandIn monitor = new MonitorStandIn(Harness.DEVICE_ID);
		// The arguments are positional. The third and fourth are what the rate texts show below,
		// 25 and 72. In this test, setting the sixth, the fifth, and then the ninth to 1 brings up
		// the leave, body-move and alarm overlays.
		monitor.setCurrent(200, 180, 25, 72, 0, 0, 0, 0, 0);
		mMain = SettingsScreen.loginConnected(monitor);

		Harness.waitFor("the rates", () -> text(R.id.heart_rate).equals("72") && text(R.id.breath_rate).equals("25"), 10000);
		// Sizes are taken after the rates appear, so the movement check counts only points added
		// from here on.
		int heartBefore = wave(R.id.heart_chart).mWavePoints.size();
		int breathBefore = wave(R.id.breath_chart).mWavePoints.size();
		Harness.waitFor("the waves to move", () -> moves(wave(R.id.heart_chart), heartBefore)
				&& moves(wave(R.id.breath_chart), breathBefore), 10000);
		assertTrue(overlays().isEmpty());

		monitor.setCurrent(200, 180, 25, 72, 0, 1, 0, 0, 0);
		waitForOverlay(R.string.overlays_leave);
		// The leave overlay is kept so that, after the switch to body-move, its blink callback can
		// be checked.
		OverlaysTextView leave = ReflectionHelpers.getField(mMain, "mLeaveOverlaysTextView");
		monitor.setCurrent(200, 180, 25, 72, 1, 0, 0, 0, 0);
		waitForOverlay(R.string.overlays_bodymove);
		// the removed overlay no longer blinks
		Handler blink = ReflectionHelpers.getField(leave, "handler");
		assertFalse(blink.hasCallbacks((Runnable) ReflectionHelpers.getField(leave, "update")));
		// the alarm outranks leaving and moving, and sounds
		monitor.setCurrent(200, 180, 25, 72, 1, 1, 0, 0, 1);
		waitForOverlay(R.string.overlays_alarm);
		SoundPool sounds = ReflectionHelpers.getField(mMain, "mSoundPool");
		// The shadow records each sound resource played, so this checks the alarm sounded without
		// audio.
		assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.notice));
	}

	@Test
	public void aLoweredCapacityTrimsTheWaveAtItsNextPoint() {
		WaveView wave = new WaveView(RuntimeEnvironment.getApplication());
		for (int i = 0; i < 160; i++) {
			wave.addWavePoint(i);
		}
		// Lowering the capacity trims nothing at once. The next add drops from the front until 100
		// remain: 161 values from 0 to 160, less the oldest 61, leave 61 first.
		wave.setCapacity(100);
		wave.addWavePoint(160);
		assertEquals(100, wave.mWavePoints.size());
		assertEquals(61f, wave.mWavePoints.get(0), 0f);
	}

	@Test
	public void wifiModeShowsTheCloudsSamples() throws Exception {
		// a phone with no mobile radio, on Wi-Fi
		ConnectivityManager net = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(net).setActiveNetworkInfo(wifi);
		shadowOf(net).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		// With TYPE_MOBILE null and Wi-Fi both active and registered, the app has only Wi-Fi to
		// pick.
		shadowOf(net).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		// The device is added before the first scheduled sample, which runs with no initial delay.
		sCloud.addDevice(Harness.DEVICE_ID);
		// the monitor uploads a sample every 200 ms
		mUploads.scheduleAtFixedRate(() -> sCloud.addSample(Harness.DEVICE_ID, 190, 200, 18, 66, 0, 0, 0, 0, 0),
				0, 200, TimeUnit.MILLISECONDS);
		// Wi-Fi mode is on before login, so MainActivity starts in it.
		WifiMode.turnOn();
		// The user is bound to the same device id that the cloud holds samples for.
		Harness.addUser("Ann", null, Harness.DEVICE_ID, Harness.MONITOR_ADDRESS);
		mMain = Harness.login("Ann");

		assertEquals(View.VISIBLE, mMain.findViewById(R.id.layout_realtime).getVisibility());
		// This is read right after setup, so MainActivity must have decided the network state
		// while it started.
		assertEquals(NetworkInfoHelper.WIFI_CONNECTED, GlobalInfo.mNetState);
		// 66 and 18 are the fourth and third values of the scheduled sample.
		Harness.waitFor("the cloud's rates", () -> text(R.id.heart_rate).equals("66") && text(R.id.breath_rate).equals("18"), 10000);
		int heartBefore = wave(R.id.heart_chart).mWavePoints.size();
		Harness.waitFor("the heart wave to move", () -> moves(wave(R.id.heart_chart), heartBefore), 5000);
	}
}
