/*
 * Looks up resource ids by name and type in the context's own package, so code can refer to
 * layouts and views without compiled R constants. getIdentifier returns 0 when nothing matches.
 */
package com.cmic.sso.sdk.utils;

import android.content.Context;

/**
 * 按名称查找资源id
 */
public class ResourceUtils {

	private static int getId(Context context, String name, String type) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static int getLayoutId(Context context, String name) {
		return getId(context, name, "layout");
	}

	public static int getViewId(Context context, String name) {
		return getId(context, name, "id");
	}

	public static int getDrawableId(Context context, String name) {
		return getId(context, name, "drawable");
	}

	public static int getAnimId(Context context, String name) {
		return getId(context, name, "anim");
	}
}
