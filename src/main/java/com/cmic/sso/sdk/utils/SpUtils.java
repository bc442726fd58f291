/*
 * Reads and writes longs and strings in the private shared preferences file umcsdk_sp. Writes use
 * apply: memory is updated at once and disk later, so a get right after a put already sees the new
 * value.
 */
package com.cmic.sso.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SpUtils {

	private static SharedPreferences sp(Context context) {
		return context.getSharedPreferences("umcsdk_sp", Context.MODE_PRIVATE);
	}

	public static long getLong(Context context, String key, long defValue) {
		return sp(context).getLong(key, defValue);
	}

	public static void putLong(Context context, String key, long value) {
		sp(context).edit().putLong(key, value).apply();
	}

	public static String getString(Context context, String key, String defValue) {
		return sp(context).getString(key, defValue);
	}

	public static void putString(Context context, String key, String value) {
		sp(context).edit().putString(key, value).apply();
	}
}
