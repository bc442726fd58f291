/*
 * A singleton over TelephonyManager that reads the subscriber id and device id. It returns an
 * empty string when the value is null or when reading is refused with a SecurityException.
 */
package com.cmic.sso.sdk.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * 设备信息: IMSI, 设备号
 */
public class DeviceInfoUtils {

	private static DeviceInfoUtils instance;

	private final TelephonyManager manager;

	private DeviceInfoUtils(Context context) {
		manager = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
	}

	/**
	 * The first caller's context decides; later contexts are ignored.
	 */
	public static synchronized DeviceInfoUtils getInstance(Context context) {
		if (instance == null) {
			instance = new DeviceInfoUtils(context);
		}
		return instance;
	}

	public String getImsi() {
		try {
			String imsi = manager.getSubscriberId();
			return imsi == null ? "" : imsi;
		} catch (SecurityException e) {
			return "";
		}
	}

	public String getDeviceId() {
		try {
			String deviceId = manager.getDeviceId();
			return deviceId == null ? "" : deviceId;
		} catch (SecurityException e) {
			return "";
		}
	}
}
