/*
 * Receives the final result JSON of an asynchronous login call.
 */
package com.cmic.sso.sdk.auth;

import org.json.JSONObject;

/**
 * 异步登录回调接口
 */
public interface TokenListener {

	void onGetTokenComplete(JSONObject jsonObject);
}
