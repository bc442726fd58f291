/*
 * A process-wide map from view id name to click handler, where adding under an existing name
 * replaces the earlier handler. get returns the live map itself, so changes made through it reach
 * every user.
 */
package com.cmic.sso.sdk.utils.rglistener;

import java.util.HashMap;

/**
 * 自定义控件点击事件注册: key为控件id的名称
 */
public class RegistListener {

	private static final RegistListener instance = new RegistListener();

	private final HashMap<String, CustomInterface> listeners = new HashMap<String, CustomInterface>();

	public static RegistListener getInstance() {
		return instance;
	}

	public void add(String viewIdName, CustomInterface customInterface) {
		listeners.put(viewIdName, customInterface);
	}

	public HashMap<String, CustomInterface> get() {
		return listeners;
	}
}
