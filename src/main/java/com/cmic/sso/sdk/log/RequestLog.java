/*
 * Collects the fields of one login log entry through setters and renders them with toJson, ready
 * for LogReporter.report.
 */
package com.cmic.sso.sdk.log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录日志
 */
public class RequestLog {

	/**
	 * Each field stays null until its setter is called.
	 */
	private String deviceId;
	private String networkType;
	private String loginMethod;
	private String appId;
	/**
	 * result and deviceInfo are nested in the output as JSON objects, not as strings.
	 */
	private JSONObject result;
	private JSONObject deviceInfo;
	private String requestTime;
	private String responseTime;
	private String sdkVersion;
	private String traceId;

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public void setNetworkType(String networkType) {
		this.networkType = networkType;
	}

	public void setLoginMethod(String loginMethod) {
		this.loginMethod = loginMethod;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public void setResult(JSONObject result) {
		this.result = result;
	}

	public void setDeviceInfo(JSONObject deviceInfo) {
		this.deviceInfo = deviceInfo;
	}

	public void setRequestTime(String requestTime) {
		this.requestTime = requestTime;
	}

	public void setResponseTime(String responseTime) {
		this.responseTime = responseTime;
	}

	public void setSdkVersion(String sdkVersion) {
		this.sdkVersion = sdkVersion;
	}

	public void setTraceId(String traceId) {
		this.traceId = traceId;
	}

	/**
	 * put with a null value removes the key, so the output holds only the fields that were set.
	 */
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("deviceId", deviceId);
			json.put("networkType", networkType);
			json.put("loginMethod", loginMethod);
			json.put("appId", appId);
			json.put("result", result);
			json.put("deviceInfo", deviceInfo);
			json.put("requestTime", requestTime);
			json.put("responseTime", responseTime);
			json.put("sdkVersion", sdkVersion);
			json.put("traceId", traceId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
}
