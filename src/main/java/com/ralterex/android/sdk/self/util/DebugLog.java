/*
 * Thin static front over android.util.Log: each method writes one line at its level under the tag
 * the caller passes, while isEnabled checks only the fixed SDK tag, so callers can skip building
 * verbose dumps unless that tag is set to VERBOSE.
 */
package com.ralterex.android.sdk.self.util;

import android.util.Log;

/**
 * SDK log. Each line goes to logcat under the caller's tag; isEnabled tells whether the verbose
 * dumps are wanted (adb shell setprop log.tag.RalterexSDK VERBOSE).
 */
public final class DebugLog {

	private static final String SDK_TAG = "RalterexSDK";

	private DebugLog() {
	}

	public static boolean isEnabled() {
		return Log.isLoggable(SDK_TAG, Log.VERBOSE);
	}

	public static void verbose(String tag, String msg) {
		Log.v(tag, msg);
	}

	public static void debug(String tag, String msg) {
		Log.d(tag, msg);
	}

	/**
	 * Same level as info: both write at INFO.
	 */
	public static void log(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void info(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void warn(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void error(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void error(String tag, String msg, Throwable e) {
		Log.e(tag, msg, e);
	}
}
