/*
 * Thin wrappers over runtime permissions. checkSelfPermission and requestPermissions exist only
 * from API 23, which is what needsRuntimePermission tests, so they fit only where it returns true.
 */
package com.cmic.sso.sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * 6.0 动态权限
 */
public class PermissionUtils {

	public static boolean needsRuntimePermission() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}

	public static boolean hasPermission(Context context, String permission) {
		return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
		activity.requestPermissions(permissions, requestCode);
	}
}
