/*
 * Sends a log JSON to the /log path of the configured server on a new thread for each call.
 * Failures are only written to the debug log and never reach the caller.
 */
package com.cmic.sso.sdk.log;

import android.content.Context;

import com.cmic.sso.sdk.auth.AuthManager;
import com.cmic.sso.sdk.utils.Logger;

import org.json.JSONObject;

/**
 * 登录日志上报
 */
public class LogReporter {

	public void report(final Context context, final JSONObject log) {
		new Thread() {
			@Override
			public void run() {
				try {
					AuthManager.post(context, "/log", log);
				} catch (Exception e) {
					Logger.debug("LogReporter", "日志上报失败" + e);
				}
			}
		}.start();
	}
}
