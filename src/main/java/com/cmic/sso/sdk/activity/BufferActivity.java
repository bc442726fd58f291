/*
 * Loading screen that runs the requested login in the background and, depending on the result
 * code, either moves on to another login screen or hands a result to the caller through
 * AuthnHelper.callBackResult. onCreate builds the views, reads "authtype" from the intent, waits
 * for READ_PHONE_STATE where runtime permissions apply, then authenticates with an 8-second
 * timeout. authCallback, timeoutRunnable and cancelLogin share the timedOut, cancelled and result
 * fields, and the callback drops results that arrive after a timeout or a cancel. A 200006 result
 * asks for SEND_SMS and retries the login by SMS.
 */
package com.cmic.sso.sdk.activity;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cmic.sso.sdk.AuthTypeConfig;
import com.cmic.sso.sdk.auth.AuthCallback;
import com.cmic.sso.sdk.auth.AuthManager;
import com.cmic.sso.sdk.auth.AuthnHelper;
import com.cmic.sso.sdk.utils.LoginIntentUtils;
import com.cmic.sso.sdk.utils.Logger;
import com.cmic.sso.sdk.utils.PermissionUtils;
import com.cmic.sso.sdk.utils.ResourceUtils;
import com.cmic.sso.sdk.widget.LoginBufferImageView;

import java.lang.ref.WeakReference;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class BufferActivity extends BaseActivity {

	protected static final String TAG = BufferActivity.class.getSimpleName();

	private TextView titleNameText, exceptionText;// 标题，异常信息栏
	private TextView titleSwitchButton;// 切换按钮
	private Button titleReturnButton;// 返回按钮
	private LinearLayout exceptionLayout;// 异常信息布局
	private LoginBufferImageView loadAnimation;// 等待动画布局
	/**
	 * Reset to false before each request and set true by the timeout and by the first accepted
	 * callback, so a later callback for the same request is ignored.
	 */
	private boolean timedOut;// false 请求未超时
	/**
	 * Set by cancelLogin and never cleared, so every callback after a cancel returns at once.
	 */
	private boolean cancelled = false;// false 用户未取消
	/**
	 * Starts as the intent extras, which are null when the intent has none; a 200006 result
	 * replaces it with the callback's bundle, which loginBySms reuses and finishWithResult sends
	 * back.
	 */
	private Bundle extras = null;// 上一个页面传过来的数据
	private String authType = "";
	/**
	 * Must be set before finishWithResult reads it; it is filled by the timeout, cancel, a
	 * permission denial or the callback's JSON.
	 */
	private JSONObject result = null;
	private String errorText = "";
	private BufferHandler handler;
	private Context context;

	private AuthManager authManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		authManager = AuthManager.getInstance(BufferActivity.this);
		context = BufferActivity.this;
		initViews();
		start();
	}

	/**
	 * 初始化页面
	 */
	private void initViews() {
		setContentView(ResourceUtils.getLayoutId(BufferActivity.this, "umcsdk_login_buffer"));
		bindClickListeners(context);
		initTitleBar();
		exceptionText = findViewById(ResourceUtils.getViewId(BufferActivity.this, "umcsdk_exception_text"));
		exceptionLayout = findViewById(ResourceUtils.getViewId(BufferActivity.this, "umcsdk_exception_layout"));
		loadAnimation = findViewById(ResourceUtils.getViewId(BufferActivity.this, "umcsdk_load_animation"));
		loadAnimation.startLoading();
	}

	private void initTitleBar() {
		titleNameText = findViewById(ResourceUtils.getViewId(BufferActivity.this, "umcsdk_title_name_text"));
		titleSwitchButton = findViewById(ResourceUtils.getViewId(BufferActivity.this, "umcsdk_title_switch_button"));
		titleSwitchButton.setVisibility(View.INVISIBLE);
		titleReturnButton = findViewById(ResourceUtils.getViewId(BufferActivity.this, "umcsdk_title_return_button"));
		titleReturnButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cancelLogin();
			}
		});
	}

	private void start() {
		// Created before any login because loginByAuthType posts the timeout on it.
		handler = new BufferHandler(this);
		extras = getIntent().getExtras();// 接收上一个页面传过来的参数
		if (extras != null) {
			authType = extras.getString("authtype");// 获取登录方式,从上个页面传过来的

		}

		if (PermissionUtils.needsRuntimePermission()) {
			checkPhonePermission();
		} else {
			loginByAuthType();// 登录鉴权
		}

	}

	public void showError(String errorMsg) {
		if (TextUtils.isEmpty(errorMsg))
			return;

		errorText = errorMsg;
		exceptionText.setText(errorMsg);

		exceptionLayout.setVisibility(View.VISIBLE);
		// Each call queues its own hide after 5000 ms, so a second message shown within that time
		// is hidden when the first call's timer fires.
		handler.sendEmptyMessageDelayed(BufferHandler.MSG_HIDE_ERROR, 5000);
	}

	private void hideError() {
		errorText = "";
		exceptionText.setText(errorText);
		exceptionLayout.setVisibility(View.GONE);
	}

	/**
	 * 6.0 动态检测权限
	 */
	private void checkPhonePermission() {
		boolean readPhoneState = PermissionUtils.hasPermission(this, Manifest.permission.READ_PHONE_STATE);
		// READ_EXTERNAL_STORAGE is only logged; READ_PHONE_STATE alone decides whether to ask, and
		// the answer comes back in onRequestPermissionsResult under request code 1000.
		boolean readExternalStorage = PermissionUtils.hasPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
		Logger.debug(TAG, "readPhoneState is " + readPhoneState + "\n" +
				"readExternalStorage is " + readExternalStorage);
		if (!readPhoneState) {
			PermissionUtils.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 1000);
			return;
		}
		loginByAuthType();
	}


	/**
	 * Reached after a 200006 result: if SEND_SMS is missing, the hint is shown at once and the
	 * answer arrives under request code 1001; if it is granted, the SMS login starts directly.
	 */
	private void requestSmsPermission() {
		boolean smsPermission = PermissionUtils.hasPermission(this, Manifest.permission.SEND_SMS);
		Logger.debug(TAG, "SEND_SMS is " + smsPermission);
		if (!smsPermission) {
			handler.sendEmptyMessageDelayed(BufferHandler.MSG_SHOW_SMSERROR, 0);
			PermissionUtils.requestPermissions(this, new String[]{Manifest.permission.SEND_SMS}, 1001);
			return;
		}
		loginBySms();
	}

	/**
	 * Shared by the first login and the SMS retry; every branch past the guard closes this screen
	 * except 200006, which starts another request.
	 */
	AuthCallback authCallback = new AuthCallback() {

		@Override
		public void onResult(String resultCode, String resultString, Bundle bundle, JSONObject jsonObject) {

			Logger.verbose(TAG, "登录返回" + resultCode + "是否已经超时" + timedOut);
			if (timedOut || cancelled) {// 已超时、已处理或用户已取消
				return;
			}

			// Accepting this result cancels the pending timeout and sets timedOut, so the timer no
			// longer fires and a repeated callback is ignored.
			if (timeoutRunnable != null) {
				handler.removeCallbacks(timeoutRunnable);// 清除超时定时器
			}
			timedOut = true;

			// Both codes open the SMS verification-code screen, forwarding the callback's bundle
			// with authtype set to dynamic SMS and logintype 2, so the bundle must not be null
			// here.
			if (resultCode.equals("200007") || resultCode.equals("200012")) {// 跳转短信验证码登录界面
				if (cancelled) {
					return;
				}
				Logger.info(TAG, "跳到短信验证码登录");
				bundle.putString("authtype", AuthnHelper.AUTH_TYPE_DYNAMIC_SMS);
				bundle.putString("reasondynamicsms", "登录失败，请尝试短信验证码登录");
				bundle.putInt("logintype", 2);
				LoginIntentUtils.startSmsLogin(BufferActivity.this, bundle);
				closeActivity();
			} else if ("200004".equals(resultCode)) {
				if (cancelled) {
					return;
				}
				bundle.putString("resultCode", resultCode);
				LoginIntentUtils.startLoginAuth(BufferActivity.this, bundle);
				closeActivity();

			} else if ("200003".equals(resultCode)) {
				if (cancelled) {
					return;
				}

				bundle.putString("resultCode", resultCode);
				LoginIntentUtils.startLoginAuth(BufferActivity.this, bundle);
				closeActivity();
			} else if ("103000".equals(resultCode)) {
				if (cancelled) {
					return;
				}

				bundle.putString("resultCode", resultCode);
				LoginIntentUtils.startLoginAuth(BufferActivity.this, bundle);
				closeActivity();
			} else if ("200002".equals(resultCode)) {
				// 200002 goes to the caller with the callback's own bundle and JSON, skipping
				// finishWithResult and its merging of desc and resultString.
				AuthnHelper.getInstance(BufferActivity.this).callBackResult(resultCode, resultString, bundle, jsonObject);
				closeActivity();

			} else if ("200006".equals(resultCode)) {
				// timedOut stays true here until loginBySms resets it.
				extras = bundle;
				requestSmsPermission();
			} else {
				// The caller receives extras from finishWithResult, not this callback's bundle or
				// resultString.
				result = jsonObject;
				finishWithResult();
			}
		}
	};

	private void loginByAuthType() {
		timedOut = false;
		// If no result arrives within 8000 ms, timeoutRunnable reports 102507.
		handler.postDelayed(timeoutRunnable, 8000);
		authManager.authenticate(authType, extras, authCallback);
	}

	private void loginBySms() {
		timedOut = false;
		handler.postDelayed(timeoutRunnable, 8000);
		// extras here is the bundle kept from the 200006 result, and its authtype is overwritten
		// with SMS.
		extras.putString("authtype", AuthnHelper.AUTH_TYPE_SMS);
		authManager.authenticateByType(extras, AuthnHelper.AUTH_TYPE_SMS, authCallback);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			cancelLogin();
		}
		// Returns true for every key, so no key reaches the default handling, and back cancels the
		// login through cancelLogin.
		return true;
	}

	// 在用户点击返回或者弹框取消时用，此时需要返回给调用方相应错误码，并关闭页面
	private void cancelLogin() {
		cancelled = true;
		result = new JSONObject();

		try {
			result.put("resultCode", "102121");
			result.put("resultString", "用户取消登录");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		finishWithResult();
	}

	/**
	 * 封装返回给接口调用方的错误码数据并关闭页面
	 */
	private void finishWithResult() {
		if (timeoutRunnable != null) {
			handler.removeCallbacks(timeoutRunnable);
		}
		// optString yields "" for a missing key, so a cancel gives resultString "" + "用户取消登录",
		// while a JSON holding both desc and resultString has them joined with no separator.
		String resultCode = result.optString("resultCode");
		String resultString = result.optString("desc") + result.optString("resultString");
		AuthnHelper.getInstance(BufferActivity.this).callBackResult(resultCode, resultString, extras, result);
		closeActivity();
	}

	/**
	 * 关闭当前页面
	 */
	private void closeActivity() {
		finish();
	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	protected void onDestroy() {

		// Removing the timer keeps a pending timeout from firing after the screen is gone.
		if (timeoutRunnable != null) {
			handler.removeCallbacks(timeoutRunnable);
		}
		if(loadAnimation!=null){
			loadAnimation.stopLoading();
		}

		super.onDestroy();
	}

	/**
	 * 6.0 动态权限检测
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case 1000: {
				Logger.debug(TAG, "two PermissionsResult is " + Arrays.toString(grantResults) +
						", ");
				// An empty grantResults, as when the request is interrupted, counts as a denial
				// and ends with 200005.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					loginByAuthType();
				} else {
					result = new JSONObject();
					try {
						result.put("resultCode", "200005");
						result.put("resultString", "用户未授权");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					finishWithResult();
				}
				break;
			}
			case 1001:
				Logger.debug(TAG, "SEND_SMS PermissionsResult is " + Arrays.toString(grantResults));
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					loginBySms();
				} else {
					// After SEND_SMS is refused, the flow falls back to the SMS verification-code
					// screen when dynamic SMS is both among the configured auth types and in the
					// requested authType; otherwise it reports 200005.
					if (AuthTypeConfig.getAuthTypes().contains(AuthnHelper.AUTH_TYPE_DYNAMIC_SMS)
							&& authType.contains(AuthnHelper.AUTH_TYPE_DYNAMIC_SMS)) {
						Logger.debug(TAG, "Permission Denied SMS，跳到短信验证码登录");
						extras.putString("authtype", AuthnHelper.AUTH_TYPE_DYNAMIC_SMS);
						extras.putInt("logintype", 2);
						extras.putString("reasondynamicsms", "登录失败，请尝试短信验证码登录");
						LoginIntentUtils.startSmsLogin(BufferActivity.this, extras);
						closeActivity();
					} else {
						result = new JSONObject();
						try {
							result.put("resultCode", "200005");
							result.put("resultString", "用户未授权发送短信");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						finishWithResult();
					}

				}
				break;
			default:
				break;
		}
	}

	/**
	 * Runs on the main thread through the handler; it sets timedOut so a late callback is ignored,
	 * fills result with 102507, then lets BufferHandler call finishWithResult.
	 */
	private Runnable timeoutRunnable = new Runnable() {// 请求超时处理

		public void run() {
			timedOut = true;
			result = new JSONObject();
			try {
				result.put("resultCode", "102507");
				result.put("resultString", "请求超时");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			handler.sendEmptyMessage(BufferHandler.MSG_BUFFER_TIMEOUT);
		}
	};

	/**
	 * Holds the activity weakly so queued or delayed messages do not keep it alive, and drops any
	 * message that arrives after it is collected.
	 */
	static final class BufferHandler extends Handler {

		public static final int MSG_BUFFER_TIMEOUT = 0x04;
		public static final int MSG_HIDE_ERROR = 0x03;
		public static final int MSG_SHOW_SMSERROR = 0x02;
		WeakReference<BufferActivity> activityRef;

		BufferHandler(BufferActivity activity) {
			activityRef = new WeakReference<BufferActivity>(activity);
		}

		@Override
		public final void handleMessage(Message msg) {
			BufferActivity activity = activityRef.get();
			if (activity == null) {
				return;// 如果activity已经为空
			}

			switch (msg.what) {
				case MSG_SHOW_SMSERROR:// 提示允许发送短信
					activity.showError("自动发送短信登录，请允许通过");
					break;
				case MSG_HIDE_ERROR:// 隐藏异常信息
					activity.hideError();
					break;
				case MSG_BUFFER_TIMEOUT:// 超时返回结果
					activity.finishWithResult();
					break;
				default:
					break;
			}
		}
	}
}
