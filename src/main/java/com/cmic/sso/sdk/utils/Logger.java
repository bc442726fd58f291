/*
 * Writes to the Android Log: info always, debug and verbose only while the static flag from
 * setDebug is true. The flag is off by default and shared by all callers.
 */
package com.cmic.sso.sdk.utils;

import android.util.Log;

/**
 * 日志输出, setDebug(true)后输出debug和verbose日志
 */
public class Logger {

	private static boolean debug = false;

	public static void setDebug(boolean isDebug) {
		debug = isDebug;
	}

	public static void info(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void debug(String tag, String msg) {
		if (debug) {
			Log.d(tag, msg);
		}
	}

	public static void verbose(String tag, String msg) {
		if (debug) {
			Log.v(tag, msg);
		}
	}
}
