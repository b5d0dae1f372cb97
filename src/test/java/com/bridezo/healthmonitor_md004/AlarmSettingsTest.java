/*
 * Robolectric tests of the alarm settings. The first test checks that the alarm sub-tab shows the
 * monitor's twelve alarm ints, sends edits back and saves them to the "globalInfo" preferences,
 * and rejects a set that has a cleared field. The second checks that GlobalInfo.restore and get
 * round-trip the thresholds and the Wi-Fi flag. The twelve ints run as value-then-switch pairs in
 * VALUES order, and shown, settings and ints all use that layout, so arrays compare directly. A
 * test that logs in leaves mMain for tearDown to stop.
 */
package com.bridezo.healthmonitor_md004;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.MonitorStandIn;

@RunWith(RobolectricTestRunner.class)
public class AlarmSettingsTest {
	/** Breath high, low, stop, heart high, low, stop: the order of the monitor's alarm ints. */
	private static final int[] VALUES = { R.id.alarm_breath_fast_value, R.id.alarm_breath_low_value,
			R.id.alarm_breath_stop_value, R.id.alarm_heart_fast_value, R.id.alarm_heart_low_value,
			R.id.alarm_heart_stop_value };
	/**
	 * Same order as VALUES: SWITCHES[i] is the on/off toggle for VALUES[i].
	 */
	private static final int[] SWITCHES = { R.id.alarm_breath_fast_button, R.id.alarm_breath_low_button,
			R.id.alarm_breath_stop_button, R.id.alarm_heart_fast_button, R.id.alarm_heart_low_button,
			R.id.alarm_heart_stop_button };
	/**
	 * Set only by tests that start MainActivity; it stays null in the test that only uses
	 * GlobalInfo, so tearDown skips it.
	 */
	private MainActivity mMain;

	@After
	public void tearDown() {
		if (mMain != null) {
			Harness.stopMain(mMain);
		}
	}

	@Test
	public void showsTheMonitorsAlarmsAndSendsAndKeepsEditedOnes() throws Exception {
		MonitorStandIn monitor = new MonitorStandIn(Harness.DEVICE_ID);
		// Set before login so the sub-tab loads these values from the monitor when it opens.
		monitor.setAlarmSettings(new int[] { 26, 1, 9, 0, 21, 1, 115, 0, 52, 1, 25, 0 });
		mMain = SettingsScreen.loginConnected(monitor);
		SettingsScreen.open(mMain, R.id.more_set_alarm);
		assertArrayEquals(new int[] { 26, 1, 9, 0, 21, 1, 115, 0, 52, 1, 25, 0 }, shown());

		((TextView) mMain.findViewById(R.id.alarm_breath_fast_value)).setText("28");
		((TextView) mMain.findViewById(R.id.alarm_heart_low_value)).setText("48");
		// Each click flips a switch: breath low goes from 0 to 1 and heart low from 1 to 0, as
		// positions 3 and 9 of edited show.
		mMain.findViewById(R.id.alarm_breath_low_button).performClick();
		mMain.findViewById(R.id.alarm_heart_low_button).performClick();
		mMain.findViewById(R.id.more_set_alarm_button).performClick();

		// Only the two typed values and the two flipped switches differ from the monitor's
		// starting array.
		int[] edited = { 28, 1, 9, 1, 21, 1, 115, 0, 48, 0, 25, 0 };
		assertEquals(mMain.getString(R.string.more_set_successful), ShadowToast.getTextOfLatestToast());
		assertArrayEquals(edited, monitor.getAlarmSettings());
		// The values sent are also kept in these preferences, under the keys GlobalInfo writes.
		SharedPreferences prefs = mMain.getSharedPreferences("globalInfo", 0);
		assertEquals(28, prefs.getInt("breathHighThrehold", 0));
		assertEquals(1, prefs.getInt("breathLowThreholdWarning", 0));
		assertEquals(48, prefs.getInt("HeartBeatLowThrehold", 0));
		// The default is 1 here so that a missing key cannot pass as the expected 0.
		assertEquals(0, prefs.getInt("HeartBeatLowThreholdWarning", 1));

		// a cleared field fails the set, and no field of the settings changes
		((TextView) mMain.findViewById(R.id.alarm_breath_fast_value)).setText("30");
		((TextView) mMain.findViewById(R.id.alarm_heart_stop_value)).setText("");
		mMain.findViewById(R.id.more_set_alarm_button).performClick();
		assertEquals(mMain.getString(R.string.more_set_fail), ShadowToast.getTextOfLatestToast());
		// GlobalInfo still holds 28, not the 30 typed before the failed set, and the monitor still
		// holds edited.
		assertEquals(28, GlobalInfo.mAlarmSettings.mBreathHighThrehold);
		assertArrayEquals(edited, monitor.getAlarmSettings());
	}

	@Test
	public void restoredThresholdsAndWifiFlagAreReadBackByGet() {
		Context app = RuntimeEnvironment.getApplication();
		GlobalInfo info = GlobalInfo.getDefaultInstance();
		int[] saved = { 31, 1, 7, 1, 40, 1, 130, 1, 45, 1, 35, 1 };
		// restore writes the current static fields out, and get reads them back into those fields.
		GlobalInfo.mAlarmSettings = settings(saved);
		GlobalInfo.mUseWifiShowAndDownload = true;
		info.restore(app);

		// The fields are cleared first, so the asserts prove the values came from storage and not
		// from memory.
		GlobalInfo.mAlarmSettings = new DataProtocol.AlarmSettings();
		GlobalInfo.mUseWifiShowAndDownload = false;
		info.get(app, info);
		assertArrayEquals(saved, ints(GlobalInfo.mAlarmSettings));
		assertTrue(GlobalInfo.mUseWifiShowAndDownload);

		// A second round stores false, which shows the flag is saved both ways and not stuck at
		// true.
		GlobalInfo.mUseWifiShowAndDownload = false;
		info.restore(app);
		GlobalInfo.mUseWifiShowAndDownload = true;
		info.get(app, info);
		assertFalse(GlobalInfo.mUseWifiShowAndDownload);
	}

	/** The six values and their switches (1 on, 0 off) as the alarm sub-tab shows them. */
	private int[] shown() {
		int[] shown = new int[12];
		for (int i = 0; i < 6; i++) {
			shown[2 * i] = Integer.parseInt(((TextView) mMain.findViewById(VALUES[i])).getText().toString());
			// The toggle state maps to 1 for on and 0 for off, matching the switch ints in the
			// monitor's array.
			shown[2 * i + 1] = ((MyToggleButton) mMain.findViewById(SWITCHES[i])).isOn() ? 1 : 0;
		}
		return shown;
	}

	/**
	 * Inverse of ints: v must hold 12 entries in the VALUES pair layout.
	 */
	private static DataProtocol.AlarmSettings settings(int[] v) {
		DataProtocol.AlarmSettings s = new DataProtocol.AlarmSettings();
		s.mBreathHighThrehold = v[0];
		s.mBreathHighThreholdWarning = v[1];
		s.mBreathLowThrehold = v[2];
		s.mBreathLowThreholdWarning = v[3];
		s.mBreathStopCondition = v[4];
		s.mBreathStopWarning = v[5];
		s.mHeartBeatHighThrehold = v[6];
		s.mHeartBeatHighThreholdWarning = v[7];
		s.mHeartBeatLowThrehold = v[8];
		s.mHeartBeatLowThreholdWarning = v[9];
		s.mHeartBeatStopCondition = v[10];
		s.mHeartBeatStopWarning = v[11];
		return s;
	}

	private static int[] ints(DataProtocol.AlarmSettings s) {
		return new int[] { s.mBreathHighThrehold, s.mBreathHighThreholdWarning, s.mBreathLowThrehold,
				s.mBreathLowThreholdWarning, s.mBreathStopCondition, s.mBreathStopWarning,
				s.mHeartBeatHighThrehold, s.mHeartBeatHighThreholdWarning, s.mHeartBeatLowThrehold,
				s.mHeartBeatLowThreholdWarning, s.mHeartBeatStopCondition, s.mHeartBeatStopWarning };
	}
}
