/*
 * Classifies the active connection as 0 for any connected non-Wi-Fi type, 1 for Wi-Fi and 2 for
 * none, and also exposes the device model and OS release.
 */
package com.cmic.sso.sdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

public class NetworkUtils {

	/**
	 * @return 0 移动数据, 1 WIFI, 2 无数据网络
	 */
	public static int getNetworkType(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return 2;
		}
		// Ethernet, for example, also counts as 0.
		return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 0;
	}

	public static String getDeviceModel() {
		return Build.MODEL;
	}

	public static String getSystemVersion() {
		return Build.VERSION.RELEASE;
	}
}
