/*
 * Puts the app in Wi-Fi mode for a test. The use_wifi_show_download flag is written as true to the
 * globalInfo preferences with commit(), so it is stored before the call returns. Robolectric's
 * ConnectivityManager is then made to report one connected Wi-Fi network, both as the Wi-Fi entry
 * and as the active network.
 */
package com.bridezo.healthmonitor_md004;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Wi-Fi mode as a user leaves it: "use Wi-Fi to show and download" stored on, and the phone on a
 * connected Wi-Fi network. Call before Harness.login.
 */
final class WifiMode {
	private WifiMode() {
	}

	static void turnOn() {
		Application app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("globalInfo", 0).edit().putBoolean("use_wifi_show_download", true).commit();
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(connectivity).setActiveNetworkInfo(wifi);
	}
}
