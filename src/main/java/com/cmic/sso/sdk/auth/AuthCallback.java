/*
 * Receives an auth outcome: the result code, the message, the request Bundle and the raw JSON.
 */
package com.cmic.sso.sdk.auth;

import android.os.Bundle;

import org.json.JSONObject;

/**
 * 鉴权结果回调
 */
public interface AuthCallback {

	void onResult(String resultCode, String resultString, Bundle bundle, JSONObject jsonObject);
}
