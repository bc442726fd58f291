/*
 * Starts the SDK's login pages with the Bundle copied into the intent extras. startAuthPage goes
 * through BufferActivity, while startAuthPageWithResult and startLoginAuth open LoginAuthActivity
 * directly.
 */
package com.cmic.sso.sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.cmic.sso.sdk.activity.BufferActivity;
import com.cmic.sso.sdk.activity.LoginAuthActivity;
import com.cmic.sso.sdk.activity.SmsLoginActivity;

import java.util.UUID;

/**
 * 页面跳转
 */
public class LoginIntentUtils {

	/**
	 * 32 hex characters: a random UUID with its dashes removed.
	 */
	public static String generateTraceId() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	public static void startAuthPage(Context context, Bundle bundle) {
		start(context, BufferActivity.class, bundle);
	}

	public static void startAuthPageWithResult(Context context, Bundle bundle) {
		start(context, LoginAuthActivity.class, bundle);
	}

	public static void startLoginAuth(Context context, Bundle bundle) {
		start(context, LoginAuthActivity.class, bundle);
	}

	public static void startSmsLogin(Context context, Bundle bundle) {
		start(context, SmsLoginActivity.class, bundle);
	}

	private static void start(Context context, Class<?> page, Bundle bundle) {
		Intent intent = new Intent(context, page);
		intent.putExtras(bundle);
		// A non-Activity context such as the application has no task to start into, so NEW_TASK is
		// added; from an Activity the page joins that Activity's task.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
}
