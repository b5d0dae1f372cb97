/*
 * Thin static wrappers over android.util.Log at four levels; messages, like tags, go through
 * String.valueOf, so neither reaches Log as null.
 */
package com.bridezo.healthmonitor_md004;

import android.util.Log;

/**
 * The app's log calls, passed on to android.util.Log. A null tag (BlueToothHelper.TAG) is logged
 * as "null".
 */
public class Debug {
	public static void i(String tag, String msg) {
		Log.i(String.valueOf(tag), String.valueOf(msg));
	}

	public static void d(String tag, String msg) {
		Log.d(String.valueOf(tag), String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		Log.e(String.valueOf(tag), String.valueOf(msg));
	}

	public static void w(String tag, String msg) {
		Log.w(String.valueOf(tag), String.valueOf(msg));
	}
}
