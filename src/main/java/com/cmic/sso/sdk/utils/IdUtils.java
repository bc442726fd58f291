/*
 * Formats the current time as 17 digits, from year through milliseconds, with no separators.
 */
package com.cmic.sso.sdk.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class IdUtils {

	/**
	 * @return 当前时间, 精确到毫秒
	 */
	public static String currentTime() {
		return new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.CHINA).format(new Date());
	}
}
