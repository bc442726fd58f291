/*
 * Entry point that starts three kinds of phone-number token requests (auth page, implicit login,
 * number pre-fetch) and delivers each outcome once to the caller. Every public entry stores the
 * caller's listener in the shared listener field, fills a Bundle with a trace id, method name, app
 * id and app key, validates it, and then hands off. The implicit and pre-fetch paths call
 * AuthManager.authenticate under a one-second timer. Whichever comes first, the authenticate
 * callback or the timer expiring, calls callBackResult, which notifies the listener, clears it and
 * reports a request log. The auth-page path can reuse cached masked-number data kept with SpUtils.
 */
package com.cmic.sso.sdk.auth;

import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.cmic.sso.sdk.log.LogReporter;
import com.cmic.sso.sdk.log.RequestLog;
import com.cmic.sso.sdk.utils.DeviceInfoUtils;
import com.cmic.sso.sdk.utils.IdUtils;
import com.cmic.sso.sdk.utils.LoginIntentUtils;
import com.cmic.sso.sdk.utils.Logger;
import com.cmic.sso.sdk.utils.NetworkUtils;
import com.cmic.sso.sdk.utils.SpUtils;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 说明:  相关接口实例获取类；相关登录方法
 */
public class AuthnHelper {

	/**
	 * Holds the application context, so the singleton never keeps a caller's Activity alive.
	 */
	private Context mContext;// 上下文

	private AuthManager authnBusiness;// 登录引导页相关类

	private static final String TAG = "AuthnHelper";

	private static AuthnHelper mInstance = null;// 实例

	public static final String AUTH_TYPE_USER_PASSWD = "1";

	public static final String AUTH_TYPE_DYNAMIC_SMS = "2";

	public static final String AUTH_TYPE_WAP = "3";

	public static final String AUTH_TYPE_SMS = "4";

	public static final String SDK_VERSION = "quick_login_android_5.3.1.180105";

	/**
	 * Shared by all requests. Each entry method overwrites it, and callBackResult clears it after
	 * delivery. A new request made before an earlier result arrives replaces the earlier listener,
	 * and the earlier callback then fails its listener check and is dropped.
	 */
	public TokenListener listener;// 异步登录回调接口

	/**
	 * True from executeImplicitTask until resetImplicitTask or endImplicitTask. Authenticate
	 * callbacks deliver only while it is set.
	 */
	private boolean isTasking = false;// 是否有隐式登录任务正在执行

	/**
	 * Counts timer ticks and is reset to 0 whenever the timer stops.
	 */
	private int taskTime = 0;// 隐式登录当前执行任务的时间

	private ImplicitTimerTask implicitTask = null;// 隐式登录定时TASk

	private Timer implicitTimer = null;// 隐式登录定时器

	/**
	 * Set by an authenticate callback so that overTimeResult sends no timeout result after a real
	 * result.
	 */
	private boolean implicitSuccess = false;// 标记隐式登录是否成功

	/**
	 *  获取实例
	 * @param context
	 *            Context
	 *            AuthnHelper object
	 */
	public static AuthnHelper getInstance(Context context) {
		// Only the first caller's context is used. Contexts passed on later calls are ignored.
		if (mInstance == null) {
			synchronized (AuthnHelper.class) {
				if (mInstance == null) {
					mInstance = new AuthnHelper(context);
				}
			}
		}
		return mInstance;
	}

	/**
	 * Instantiates a new authn helper.
	 *
	 * @param context the context
	 */
	private AuthnHelper(Context context) {
		mContext = context.getApplicationContext();
		authnBusiness = AuthManager.getInstance(mContext);
	}

	/**
	 * 登录授权页方式
	 * @param appId
	 *            the app id
	 * @param appKey
	 *            the app key
	 * @param loginType
	 *            登录类型
	 * @param tokenListener
	 *           异步回调实例
	 */
	public void getTokenExp(String appId, String appKey,
							String loginType, TokenListener tokenListener) {
		Logger.info(TAG, "\t appId : " + appId + "\t LoginType : " + loginType);

		Bundle bundle = new Bundle();
		listener = tokenListener;

		// Only this entry checks for a SIM. An empty operator string ends the request before the
		// trace id and app data are added to the bundle.
		TelephonyManager manager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

		if (TextUtils.isEmpty(manager.getSimOperator())) {
			callBackResult("200002", "手机未安装SIM卡", bundle, null);
			return;
		}

		bundle.putString("traceId", LoginIntentUtils.generateTraceId());
		bundle.putString("loginMethod", "getTokenExp");
		bundle.putString("appkey", appKey);
		bundle.putString("appid", appId);

		// Null and whitespace-only values count as empty, so "  " is rejected just as null is.
		if (TextUtils.isEmpty(appId == null ? "" : appId.trim())) {
			callBackResult("102203", "appId不能为空", bundle, null);
			return;
		}

		if (TextUtils.isEmpty(appKey == null ? "" : appKey.trim())) {
			callBackResult("102203", "appKey不能为空", bundle, null);
			return;
		}
		// The caller's loginType becomes the auth page type, and displayLogin adds the WAP type
		// when it is missing.
		displayLogin(bundle, loginType);
	}

	/**
	 * 隐式登录方式
	 * Gets the token imp.
	 *
	 * @param appId
	 *            the app id
	 * @param appKey
	 *            the app key
	 * @param tokenListener
	 *            异步回调实例
	 */
	public void getTokenImp(String appId, String appKey,
			TokenListener tokenListener) {
		Logger.info(TAG, "\t appId : " + appId);

		Bundle bundle = new Bundle();
		listener = tokenListener;

		bundle.putString("loginMethod", "getTokenImp");
		bundle.putString("traceId", LoginIntentUtils.generateTraceId());
		bundle.putString("appkey", appKey);
		bundle.putString("appid", appId);

		if (TextUtils.isEmpty(appId == null ? "" : appId.trim())) {
			callBackResult("102203", "appId不能为空", bundle, null);
			return;
		}

		if (TextUtils.isEmpty(appKey == null ? "" : appKey.trim())) {
			callBackResult("102203", "appKey不能为空", bundle, null);
			return;
		}
		// Implicit login always authenticates with the WAP type.
		implicitLogin(bundle, AUTH_TYPE_WAP);
	}

	/**
	 * 预取号接口
	 * Umc login pre.
	 *
	 * @param appId        the app id
	 * @param appKey       the app key
	 */
	public void umcLoginPre(String appId, String appKey,TokenListener tokenListener) {
		Bundle bundle = new Bundle();
		int networkType = NetworkUtils.getNetworkType(mContext);
		listener = tokenListener;

		bundle.putString("traceId", LoginIntentUtils.generateTraceId());
		bundle.putString("loginMethod", "umcLoginPre");
		bundle.putString("appkey", appKey);
		bundle.putString("appid", appId);

		// Network type 2 ends the request before any other check. Because code is null,
		// callBackResult passes the makeJson result to the listener unchanged.
		if (networkType == 2) {
			callBackResult(null, null, bundle, makeJson("102103", "无数据网络"));
			return;
		}

		if (TextUtils.isEmpty(appId == null ? "" : appId.trim())) {
			callBackResult("102203", "appId不能为空", bundle, null);
			return;
		}

		if (TextUtils.isEmpty(appKey == null ? "" : appKey.trim())) {
			callBackResult("102203", "appKey不能为空", bundle, null);
			return;
		}
		preGetPhones(bundle, AUTH_TYPE_WAP);
	}
	
	/**
	 * 唤起登录页
	 * Display login.
	 *
	 * @param bundle
	 *            the bundle
	 *
	 */
	private void displayLogin(Bundle bundle, String authPageType) {
		
		//登录类型
		
		if(authPageType == null || !authPageType.contains(AUTH_TYPE_WAP)) {
			// Appends the WAP type when it is not already present, e.g. "1" becomes "13"; null becomes "3".
			authPageType = (authPageType == null ? "" : authPageType) + AUTH_TYPE_WAP;
		}

		// The current time is stored under "phonetimes" before the page opens.
		SpUtils.putLong(mContext, "phonetimes", System.currentTimeMillis());

		// Stops a running implicit or pre-fetch timer without a timeout result. Its pending
		// authenticate callback then sees isTasking false and drops its result.
		if (implicitTask != null && isTasking) {
			resetImplicitTask();
		}

		//判断脱敏手机号缓存是否可用；可用，则跳至授权页进行取号

		String phoneScrip = SpUtils.getString(mContext, "prephonescrip", "");

		// The cached number is reused only when it exists, the IMSI matches, and it is under
		// 300000 ms old. For example, stored at 1,000,000 and read at 1,200,000 gives 200,000, so
		// it is reused. Read at 1,400,000 it is not.
		if (phoneScrip != null && !phoneScrip.equals("")) {

			String imsi = DeviceInfoUtils.getInstance(mContext).getImsi();
			String preImsi = SpUtils.getString(mContext, "preimsi", "");

			long preTimestamp = SpUtils.getLong(mContext, "pretimestamp",0L);
			long currentTimeMillis = System.currentTimeMillis();

			//脱敏手机号有效期为5分钟

			if (imsi.equals(preImsi) && currentTimeMillis - preTimestamp < 300000) {
				bundle.putString("resultCode", "103000");

				String openId = SpUtils.getString(mContext, "preopenid", "");

				bundle.putString("openId", openId);
				bundle.putString("phonescrip", phoneScrip);

				String securityPhone = SpUtils.getString(mContext, "securityphone", "");

				bundle.putString("securityphone", securityPhone);
				// Clearing the cache means one pre-fetched number serves a single page launch.
				SpUtils.putString(mContext, "preopenid", "");
				SpUtils.putString(mContext, "prephonescrip", "");
				SpUtils.putString(mContext, "securityphone", "");

				LoginIntentUtils.startAuthPageWithResult(mContext, bundle);
				return;
			}
		}
		// Without a usable cache, the page opens with logintype 1 and must fetch the number
		// itself.
		bundle.putString("authtype", authPageType);
		bundle.putString("authtypeoriginal", authPageType);
		bundle.putInt("logintype", 1);
		LoginIntentUtils.startAuthPage(mContext, bundle);
	}

	/**
	 * @param bundle
	 * @param authPageType
	 * @description:取号
	 */
	private void preGetPhones(Bundle bundle, String authPageType) {
		// The timer starts before authenticate so that an immediate callback already sees
		// isTasking true. If a timer is already running, this call reuses it, so the new request
		// only gets the time that remains.
		executeImplicitTask();
		// The listener is captured so the callback can tell whether a later request has replaced
		// it.
		final TokenListener requester = listener;
		SpUtils.putLong(mContext, "phonetimes", System.currentTimeMillis());
		bundle.putInt("logintype", 3);
		authnBusiness.authenticate(authPageType, bundle, new AuthCallback() {
			@Override
			public void onResult(String resultCode, String resultString,
						  Bundle resultBundle, JSONObject resultJson) {
				// Only a result that arrives while the timer runs, for the request whose listener
				// is still waiting, is delivered. After the timeout has fired, a late result is dropped.
				synchronized (AuthnHelper.this) {
					if (isTasking && listener == requester) {
						implicitSuccess = true;
						// Passing a null code makes callBackResult forward resultJson as is.
						callBackResult(null, null, resultBundle, resultJson);
						resetImplicitTask();
					}
				}
			}
		});
	}

	/**
	 * 隐式登录
	 * Launch login page.
	 *
	 * @param bundle the bundle
	 */
	private void implicitLogin(Bundle bundle, String authPageType) {
		executeImplicitTask();
		final TokenListener requester = listener;
		bundle.putInt("logintype", 0);
		authnBusiness.authenticate(authPageType, bundle, new AuthCallback() {
			@Override
			public void onResult(String resultCode, String resultString,
				Bundle resultBundle, JSONObject resultJson) {
				synchronized (AuthnHelper.this) {
					if (isTasking && listener == requester) {
						implicitSuccess = true;
						// Unlike the pre-fetch path, the code and message are passed on, so
						// callBackResult builds the result with ResultJsonBuilder whenever the
						// bundle is non-null.
						callBackResult(resultCode, resultString,resultBundle, resultJson);
						resetImplicitTask();
					}
				}
			}
		});
	}

	/**
	 * 日志开关SDK运行过程中的日志输出操作，便于集成开发调试中发现问题
	 * 正式发布后，务必关闭日志开关
	 * @param debug true为开启，false为关闭
	 */
	public void setDebugMode(boolean debug) {
		Logger.setDebug(debug);
	}

	/**
	 * 开启隐式登录定时任务
	 */
	private synchronized void executeImplicitTask() {
		if (isTasking) {
			return;
		}
		isTasking = true;
		implicitSuccess = false;
		implicitTask = new ImplicitTimerTask();

		//启用一个子线程，每隔1000毫秒执行一次定时任务
		implicitTimer = new Timer(true);
		// The daemon timer runs its first tick at once and then one tick every 1000 ms.
		implicitTimer.schedule(implicitTask, 0, 1000L);
	}

	private class ImplicitTimerTask extends TimerTask {
		private ImplicitTimerTask() {
		}

		public void run() {
			taskTime += 1;
			// Ticks run at 0, 1000, …, 7000 ms. The eighth tick brings taskTime to 8, so 8 × 1000
			// equals 8000 and the timeout fires about 7 seconds after the start.
			if (taskTime * 1000 == 8000) {
				endImplicitTask();
			}
		}
	}

	/**
	 * Unlike resetImplicitTask, this also sends the timeout result, still inside the lock, so a
	 * racing authenticate callback waits for it.
	 */
	private synchronized void endImplicitTask() {
		implicitTask.cancel();
		implicitTimer.cancel();
		taskTime = 0;
		isTasking = false;
		overTimeResult();
	}

	private synchronized void resetImplicitTask() {
		implicitTask.cancel();
		implicitTimer.cancel();
		taskTime = 0;
		isTasking = false;
	}

	/**
	 * 超时回调
	 */
	private void overTimeResult() {
		Logger.debug(TAG, "登录超时了");

		JSONObject json = new JSONObject();
		try {
			json.put("resultCode", "102507");
			json.put("resultString", "请求超时");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (!implicitSuccess) {
			// The bundle is null here, so the log records an empty method and app id.
			callBackResult(null, null, null, json);
		}
	}

	/**
	 * @param code
	 * @param message
	 */
	private JSONObject makeJson(String code, String message) {
		JSONObject json = new JSONObject();
		try {
			json.put("resultCode", code);
			json.put("resultString", message);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * Notifies the listener at most once, then always builds and reports a request log, even when
	 * no listener remains.
	 */
	public synchronized void callBackResult(String code, String result,
			Bundle bundle, JSONObject resultJson) {

		JSONObject json;

		if (listener != null) {
			// A missing code or bundle forwards the raw JSON. Otherwise ResultJsonBuilder merges
			// the code, message and bundle.
			if (code == null || bundle == null) {
				listener.onGetTokenComplete(resultJson);
			} else {
				json = ResultJsonBuilder.build(code, result, bundle, resultJson);
				listener.onGetTokenComplete(json);
			}
			listener = null;
		}

		// The variable is reused here for the device info attached to the log.
		json = new JSONObject();
		RequestLog log = new RequestLog();
		log.setDeviceId(DeviceInfoUtils.getInstance(mContext).getDeviceId());
		log.setNetworkType(String.valueOf(NetworkUtils.getNetworkType(mContext)));
		try {
			json.put("reqDevice", NetworkUtils.getDeviceModel());
			json.put("reqSystem", NetworkUtils.getSystemVersion());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (bundle != null) {
			log.setLoginMethod(bundle.getString("loginMethod", ""));
			log.setAppId(bundle.getString("appid", ""));
			log.setResult(ResultJsonBuilder.build(code, result, bundle, resultJson));
		} else {
			log.setLoginMethod("");
			log.setAppId("");
			log.setResult(resultJson);
		}
		log.setDeviceInfo(json);
		log.setRequestTime(IdUtils.currentTime());
		log.setSdkVersion(SDK_VERSION);
		// The log's trace id is generated here and is not read from the bundle's traceId. The
		// request and response times are both taken at logging time.
		log.setTraceId(LoginIntentUtils.generateTraceId());
		log.setResponseTime(IdUtils.currentTime());
		Logger.debug(TAG, "登录日志" + log.toJson());

	    new LogReporter().report(mContext, log.toJson());
	}
}
