/*
 * Builds the result handed to the caller: every field of the server JSON except phonescrip, then
 * resultCode and resultString from the arguments, then whichever of the six Bundle strings are
 * present. Later puts win, so a Bundle value such as openId replaces a server field of the same
 * name.
 */
package com.cmic.sso.sdk.auth;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * 组装返回给调用方的结果
 */
public class ResultJsonBuilder {

	private static final String[] BUNDLE_KEYS = {"traceId", "authtype", "openId", "securityphone",
			"phonebetweentimes", "tokenbetweentimes"};

	public static JSONObject build(String code, String msg, Bundle bundle, JSONObject json) {
		JSONObject result = new JSONObject();
		try {
			if (json != null) {
				Iterator<String> keys = json.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					if (!key.equals("phonescrip")) {
						result.put(key, json.get(key));
					}
				}
			}
			result.put("resultCode", code);
			result.put("resultString", msg);
			for (String key : BUNDLE_KEYS) {
				if (bundle != null && bundle.getString(key) != null) {
					result.put(key, bundle.getString(key));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
}
