/*
 * Runs the phone-number auth requests. Each public method wraps a Task in execute, which runs it
 * on a thread pool, turns any exception into 102102, and posts resultCode and desc with the
 * caller's Bundle through a main-looper Handler. Tasks POST JSON to UMC_SERVER_URL plus a path,
 * and every body carries appid, appkey and traceId from the Bundle. On success fetchPhone writes
 * openId, phonescrip and securityphone into that Bundle, which is where requestToken later finds
 * phonescrip. One shared instance keeps the application context and the page to close after a
 * switch to SMS login.
 */
package com.cmic.sso.sdk.auth;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.cmic.sso.sdk.utils.DeviceInfoUtils;
import com.cmic.sso.sdk.utils.NetworkUtils;
import com.cmic.sso.sdk.utils.SpUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 说明: 取号、短信上行、获取token、短信验证码登录; 网络请求在子线程, 回调在主线程
 */
public class AuthManager {

	private static AuthManager instance;

	private final Context context;

	/**
	 * Every callback passes through execute and is posted here, so AuthCallback runs on the main
	 * thread.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * A cached pool, so each concurrent request gets a thread and idle threads are reused.
	 */
	private final ExecutorService executor = Executors.newCachedThreadPool();

	private Activity currentActivity;// 切换账号前的页面, 短信登录成功后关闭

	/**
	 * One request's work: the returned JSON goes to the callback, and a thrown exception makes
	 * execute report 102102.
	 */
	private interface Task {
		JSONObject run() throws Exception;
	}

	private AuthManager(Context context) {
		// Keeps the application context so the singleton does not hold an Activity passed in by a
		// caller.
		this.context = context.getApplicationContext();
	}

	/**
	 * The context counts only on the first call; later calls get the first instance whatever
	 * context they pass.
	 */
	public static synchronized AuthManager getInstance(Context context) {
		if (instance == null) {
			instance = new AuthManager(context);
		}
		return instance;
	}

	public void setCurrentActivity(Activity activity) {
		currentActivity = activity;
	}

	/**
	 * WAP取号; 隐式登录(logintype 0)同时获取token, 预取号(logintype 3)缓存脱敏手机号
	 */
	public void authenticate(final String authType, final Bundle bundle, final AuthCallback callback) {
		execute(bundle, callback, new Task() {
			@Override
			public JSONObject run() throws Exception {
				// The original type list decides the fallback, and authType stands in when the
				// Bundle has no authtypeoriginal.
				String original = bundle.getString("authtypeoriginal", authType);
				// NetworkUtils type 2 means no connection: the result is 200012 if the list
				// contains AUTH_TYPE_DYNAMIC_SMS, otherwise 102103.
				if (NetworkUtils.getNetworkType(context) == 2) {
					return original.contains(AuthnHelper.AUTH_TYPE_DYNAMIC_SMS) ? result("200012", "无数据网络") : result("102103", "无数据网络");
				}
				JSONObject res = fetchPhone(bundle, AuthnHelper.AUTH_TYPE_WAP);
				if (!"103000".equals(res.optString("resultCode"))) {
					// On a failed fetch AUTH_TYPE_SMS takes precedence (200006), then
					// AUTH_TYPE_DYNAMIC_SMS (200007); a list with neither returns the server's
					// failure JSON unchanged. For example, a list with both gives 200006.
					if (original.contains(AuthnHelper.AUTH_TYPE_SMS)) {
						return result("200006", "取号失败, 尝试短信上行");
					}
					return original.contains(AuthnHelper.AUTH_TYPE_DYNAMIC_SMS) ? result("200007", "取号失败") : res;
				}
				// getInt yields 0 when logintype is missing, so a Bundle without it takes the
				// token route.
				int loginType = bundle.getInt("logintype");
				if (loginType == 0) {
					return requestToken(bundle);
				}
				if (loginType == 3) {
					// The pre-fetch caches the fetch result together with the current IMSI and
					// time in shared preferences.
					SpUtils.putString(context, "prephonescrip", res.optString("phonescrip"));
					SpUtils.putString(context, "preimsi", DeviceInfoUtils.getInstance(context).getImsi());
					SpUtils.putLong(context, "pretimestamp", System.currentTimeMillis());
					SpUtils.putString(context, "preopenid", res.optString("openId"));
					SpUtils.putString(context, "securityphone", res.optString("securityphone"));
				}
				return res;
			}
		});
	}

	/**
	 * 指定方式登录: 4 短信上行取号, 2 短信验证码登录
	 */
	public void authenticateByType(final Bundle bundle, final String type, final AuthCallback callback) {
		execute(bundle, new AuthCallback() {
			@Override
			public void onResult(String resultCode, String resultString, Bundle resultBundle, JSONObject json) {
				// On success of a login switched to from another page, that page is finished and
				// the reference dropped before the caller's callback runs, on the main thread.
				if ("103000".equals(resultCode) && bundle.getBoolean("isLoginSwitch") && currentActivity != null) {
					currentActivity.finish();
					currentActivity = null;
				}
				callback.onResult(resultCode, resultString, resultBundle, json);
			}
		}, new Task() {
			@Override
			public JSONObject run() throws Exception {
				// SMS-code login skips the number fetch and posts the phone number and code
				// directly.
				if (AuthnHelper.AUTH_TYPE_DYNAMIC_SMS.equals(type)) {
					return post(context, "/smsLogin", request(bundle)
							.put("phonenumber", bundle.getString("phonenumber"))
							.put("smscode", bundle.getString("smscode")));
				}
				JSONObject res = fetchPhone(bundle, type);
				// A failure becomes 200007 only when the original list contains
				// AUTH_TYPE_DYNAMIC_SMS; otherwise the server JSON is returned as it came.
				if (!"103000".equals(res.optString("resultCode"))
						&& bundle.getString("authtypeoriginal", "").contains(AuthnHelper.AUTH_TYPE_DYNAMIC_SMS)) {
					return result("200007", "短信上行取号失败");
				}
				return res;
			}
		});
	}

	/**
	 * 一键登录: 用取号得到的phonescrip换取token
	 */
	public void authorizeLogin(final Bundle bundle, AuthCallback callback) {
		execute(bundle, callback, new Task() {
			@Override
			public JSONObject run() throws Exception {
				return requestToken(bundle);
			}
		});
	}

	/**
	 * 下发短信验证码
	 */
	public void sendSmsCode(final Bundle bundle, AuthCallback callback) {
		execute(bundle, callback, new Task() {
			@Override
			public JSONObject run() throws Exception {
				return post(context, "/sendSms", request(bundle).put("phonenumber", bundle.getString("phonenumber")));
			}
		});
	}

	/**
	 * Sends the IMSI (empty when unreadable) and the auth type; on 103000 the returned identifiers
	 * are copied into the Bundle for later steps.
	 */
	private JSONObject fetchPhone(Bundle bundle, String type) throws Exception {
		JSONObject res = post(context, "/getPhone", request(bundle)
				.put("imsi", DeviceInfoUtils.getInstance(context).getImsi())
				.put("authtype", type));
		if ("103000".equals(res.optString("resultCode"))) {
			bundle.putString("openId", res.optString("openId"));
			bundle.putString("phonescrip", res.optString("phonescrip"));
			bundle.putString("securityphone", res.optString("securityphone"));
			// Stores the milliseconds since the phonetimes preference; if that was never written,
			// the default 0 makes this the whole epoch time.
			SpUtils.putLong(context, "phonebetweentimes", System.currentTimeMillis() - SpUtils.getLong(context, "phonetimes", 0L));
		}
		return res;
	}

	/**
	 * userCapaid defaults to 200. phonescrip comes from an earlier fetchPhone on the same Bundle;
	 * if it is absent, put with null leaves the key out of the body.
	 */
	private JSONObject requestToken(Bundle bundle) throws Exception {
		JSONObject res = post(context, "/getToken", request(bundle)
				.put("phonescrip", bundle.getString("phonescrip"))
				.put("userCapaid", bundle.getString("userCapaid", "200")));
		if ("103000".equals(res.optString("resultCode"))) {
			SpUtils.putLong(context, "tokenbetweentimes", System.currentTimeMillis() - SpUtils.getLong(context, "phonetimes", 0L));
		}
		return res;
	}

	private JSONObject request(Bundle bundle) throws JSONException {
		return new JSONObject().put("appid", bundle.getString("appid")).put("appkey", bundle.getString("appkey"))
				.put("traceId", bundle.getString("traceId"));
	}

	/**
	 * Has the same shape as a server reply, so callers read resultCode and desc the same way.
	 */
	private static JSONObject result(String code, String desc) {
		JSONObject json = new JSONObject();
		try {
			json.put("resultCode", code).put("desc", desc);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	private void execute(final Bundle bundle, final AuthCallback callback, final Task task) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				JSONObject res;
				try {
					res = task.run();
				} catch (Exception e) {
					// Network, HTTP and parse failures all end here, and the exception is
					// discarded.
					res = result("102102", "网络异常");
				}
				final JSONObject json = res;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						// optString gives an empty string when the reply lacks resultCode or desc.
						callback.onResult(json.optString("resultCode"), json.optString("desc"), bundle, json);
					}
				});
			}
		});
	}

	/**
	 * @return 宿主应用 meta-data UMC_SERVER_URL 配置的服务地址
	 */
	public static String serverUrl(Context context) {
		return metaData(context, "UMC_SERVER_URL");
	}

	/**
	 * @return 宿主应用 manifest 中名为 name 的 meta-data
	 */
	public static String metaData(Context context, String name) {
		// Returns null when the key is absent; post then builds a URL starting with "null", which
		// new URL rejects, so execute reports 102102.
		try {
			return context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).metaData.getString(name);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static JSONObject post(Context context, String path, JSONObject body) throws Exception {
		return post(serverUrl(context) + path, body);
	}

	/**
	 * POST一个JSON, 返回服务端的JSON
	 */
	public static JSONObject post(String url, JSONObject body) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// 5 s to connect and 10 s for each read.
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(10000);
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
		try (OutputStream out = conn.getOutputStream()) {
			out.write(body.toString().getBytes("UTF-8"));
		}
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// A status of 400 or more makes getInputStream throw; the connection is disconnected
		// either way.
		try (InputStream in = conn.getInputStream()) {
			byte[] bytes = new byte[4096];
			// Stops when read returns -1 (or 0).
			for (int n; (n = in.read(bytes)) > 0; ) {
				buffer.write(bytes, 0, n);
			}
		} finally {
			conn.disconnect();
		}
		// The whole reply must be one JSON object, or parsing throws.
		return new JSONObject(buffer.toString("UTF-8"));
	}
}
