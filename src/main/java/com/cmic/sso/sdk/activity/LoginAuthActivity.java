/*
 * One-tap login screen showing the masked local number; tapping the button either calls
 * authorizeLogin, when the intent's resultCode is 103000, or re-runs WAP authentication, and both
 * paths feed onLoginResult. Success (103000) and user cancel (102121) are reported to the
 * AuthnHelper listener with stored interval values before the screen closes. Other failures fall
 * back to SMS-code login when dynamic SMS is configured and was originally requested, and are
 * otherwise reported directly. Switch account opens SMS login, and a rotation rebuilds the layout
 * while keeping the error text and the busy state.
 */
package com.cmic.sso.sdk.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cmic.sso.sdk.AuthTypeConfig;
import com.cmic.sso.sdk.auth.AuthCallback;
import com.cmic.sso.sdk.auth.AuthManager;
import com.cmic.sso.sdk.auth.AuthnHelper;
import com.cmic.sso.sdk.utils.LoginIntentUtils;
import com.cmic.sso.sdk.utils.Logger;
import com.cmic.sso.sdk.utils.ResourceUtils;
import com.cmic.sso.sdk.utils.SpUtils;
import com.cmic.sso.sdk.widget.LoadingDialog;
import com.cmic.sso.sdk.widget.LoadingImageVIew;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * 登录授权页面：
 * 授权一键登录
 */
public class LoginAuthActivity extends BaseActivity {

	protected static final String TAG = LoginAuthActivity.class.getSimpleName();

	private static String loadingText = "登录中";// 等待进度栏文案
	private static String oneKeyText = "本机号码一键登录";
	private String pendingText = "";
	private String tempText = "";
	private String extraText = "";
	private String hintText = "";
	private String noticeText = "";
	private String statusText = "";
	/**
	 * Shown from the terms clause link; a back press dismisses it, and account switch and
	 * closeActivity dismiss it too.
	 */
	private LoadingDialog termsDialog;// 服务条款弹框
	private String errorDesc = "";
	/**
	 * Read from the intent; 103000 makes startLogin call authorizeLogin, and any other value, null
	 * included, re-runs WAP authentication.
	 */
	private String resultCode = "";
	private String securityPhone = "";
	private Bundle extras;
	private AuthManager authManager;
	private JSONObject result = null;
	/**
	 * Reset by startLogin and set by cancelLogin and by timeoutRunnable, which does nothing if it
	 * is already set.
	 */
	private boolean userCancelled = false;
	/**
	 * True from startLogin until onLoginResult, so refreshLayout can restore the disabled button
	 * after a rotation rebuilds the views.
	 */
	private boolean loginInProgress = false;

	private LoginHandler handler;

	private Context context;

	private LinearLayout exceptionLayout;// 异常信息布局
	private LinearLayout serverLayout;// 服务协议布局
	private TextView exceptionText;// 信息提示栏
	private TextView phoneNumberText;// 手机号
	private TextView loginText;// 登录按钮文字
	private TextView freeSmsText;// 免流量短信

	private TextView titleNameText;// 标题
	private TextView titleSwitchButton;// 切换按钮
	private Button titleReturnButton;// 返回按钮

	private CheckBox capabilityCheckBox;// 能力开放CheckBox
	private TextView versionText;// 授权获取本机号码文案
	private TextView identifyText;// 手机认证由xx提供
	private TextView phoneTipText;// 本机号码文案
	private TextView bottomIdentifyText;
	private RelativeLayout securityPhoneLayout;// 加密手机号码
	private RelativeLayout loginButton;// 登录按钮
	private LoadingImageVIew loadingView;
	private ImageView identifyImage; // 手机认证图标
	private TextView authorServerClause;// 授权服务条款

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		authManager = AuthManager.getInstance(LoginAuthActivity.this);
		initWindow();
		initViews();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Both orientations rebuild the layout the same way; any other orientation value leaves
		// the views alone.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Logger.verbose("", "onConfigurationChanged ORIENTATION_LANDSCAPE");
			refreshLayout();
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			Logger.verbose("", "onConfigurationChanged ORIENTATION_PORTRAIT");
			refreshLayout();
		}
	}

	private void refreshLayout() {
		// The error text is read before initViews because setContentView replaces every view and
		// initViews ends in enableLogin; reshowing the error restarts its 5000 ms hide.
		errorDesc = exceptionText.getText().toString().trim();
		initViews();
		if (!TextUtils.isEmpty(errorDesc)) {
			showError(errorDesc);
		}
		if (loginInProgress) {
			disableLogin();
		}
	}

	private void initWindow() {

		context = LoginAuthActivity.this;

		// requestWindowFeature must come before setContentView, which is why onCreate runs
		// initWindow before initViews.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		// Created before the views so showError and the timeout can post to it.
		handler = new LoginHandler(this);

		extras = getIntent().getExtras();

		if (extras != null) {
			// A missing key gives a null resultCode, which "103000".equals treats as a mismatch.
			resultCode = extras.getString("resultCode");
			securityPhone = extras.getString("securityphone");
			Logger.info(TAG, "securityphone value is " + securityPhone);
		}

		termsDialog = new LoadingDialog(context, android.R.style.Theme_Translucent_NoTitleBar);
		termsDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Only the first back event dismisses the dialog, and returning false leaves the
				// key to the dialog's own handling.
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
					termsDialog.dismiss();
				}
				return false;
			}
		});

	}

	private void initTitleBar() {
		titleNameText = findViewById(ResourceUtils.getViewId(LoginAuthActivity.this, "umcsdk_title_name_text"));
		titleSwitchButton = findViewById(ResourceUtils.getViewId(LoginAuthActivity.this, "umcsdk_title_switch_button"));
		titleReturnButton = findViewById(ResourceUtils.getViewId(LoginAuthActivity.this, "umcsdk_title_return_button"));
		titleReturnButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cancelLogin();
			}
		});
		titleSwitchButton.setText("切换账号");
		titleSwitchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Switching drops the timeout and opens SMS login with isLoginSwitch set, after
				// registering this activity as current in AuthManager; this screen is not finished
				// here.
				handler.removeCallbacks(timeoutRunnable);
				extras.putBoolean("isLoginSwitch", true);
				if (termsDialog != null) {
					if (termsDialog.isShowing()) {
						termsDialog.dismiss();
					}
				}
				AuthManager.getInstance(context).setCurrentActivity((Activity) context);
				LoginIntentUtils.startSmsLogin(context, extras);
			}
		});

	}

	/**
	 * 初始化界面
	 */
	private void initViews() {
		// Runs again on every rotation, so each listener and text here is set anew on the fresh
		// views.
		setContentView(ResourceUtils.getLayoutId(this, "umcsdk_login_authority"));
		bindClickListeners(context);
		initTitleBar();
		phoneNumberText = findViewById(ResourceUtils.getViewId(context, "mobile_number"));
		phoneNumberText.setText(securityPhone);
		freeSmsText = findViewById(ResourceUtils.getViewId(context, "umcsdk_free_sms_text"));
		loginText = findViewById(ResourceUtils.getViewId(LoginAuthActivity.this, "umcsdk_login_text"));
		loadingView = findViewById(ResourceUtils.getViewId(LoginAuthActivity.this, "umcsdk_waitbar"));

		exceptionText = findViewById(ResourceUtils.getViewId(LoginAuthActivity.this, "umcsdk_exception_text"));
		loginButton = findViewById(ResourceUtils.getViewId(LoginAuthActivity.this, "umcsdk_login_btn"));
		exceptionLayout = findViewById(ResourceUtils.getViewId(LoginAuthActivity.this, "umcsdk_exception_layout"));

		serverLayout = findViewById(ResourceUtils.getViewId(LoginAuthActivity.this, "umcsdk_server_layout"));
		capabilityCheckBox = findViewById(ResourceUtils.getViewId(LoginAuthActivity.this, "umcsdk_capability_checkbox"));
		// Always checked, and enableLogin disables it, so the user cannot change it and startLogin
		// sends userCapaid "200".
		capabilityCheckBox.setChecked(true);
		versionText = findViewById(ResourceUtils.getViewId(LoginAuthActivity.this, "umcsdk_version_text"));
		identifyText = findViewById(ResourceUtils.getViewId(LoginAuthActivity.this, "umcsdk_identify_tv"));
		bottomIdentifyText = findViewById(ResourceUtils.getViewId(LoginAuthActivity.this, "umcsdk_bottom_identify"));
		authorServerClause = findViewById(ResourceUtils.getViewId(LoginAuthActivity.this, "umcsdk_author_server_clause"));
		phoneTipText = findViewById(ResourceUtils.getViewId(LoginAuthActivity.this, "umcsdk_phone_tv"));
		identifyImage = findViewById(ResourceUtils.getViewId(LoginAuthActivity.this, "umcsdk_identify_img"));
		identifyImage.setBackgroundResource(ResourceUtils.getDrawableId(LoginAuthActivity.this, "umcsdk_identify_icon"));

		phoneTipText.setText("本机号码");

		securityPhoneLayout = findViewById(ResourceUtils.getViewId(LoginAuthActivity.this, "umcsdk_securityPhone"));
		if (TextUtils.isEmpty(securityPhone)) {
			// INVISIBLE rather than GONE keeps the row's space in the layout when there is no
			// masked number.
			securityPhoneLayout.setVisibility(View.INVISIBLE);
		}

		freeSmsText.setVisibility(View.GONE);

		loginButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startLogin();
			}
		});

		authorServerClause.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (termsDialog != null) {
					if (!termsDialog.isShowing()) {
						termsDialog.show();
					}
				}
			}
		});

		try {
			// Shows the host app's label; if its own package info is not found, the three texts
			// after this line are not set.
			versionText.setText("并授权" + getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo(getPackageName(), 0)) + "获取本机号码");
			bottomIdentifyText.setText("登录即同意");
			authorServerClause.setText("《中国移动号码服务条款》");
			authorServerClause.setTextColor(Color.parseColor("#0086d0"));
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		identifyText.setText("手机认证服务由中国移动提供");

		// Every rebuild ends enabled, and refreshLayout disables the button again if a login is
		// running.
		enableLogin();
	}


	private void enableLogin() {
		loadingView.stopLoading();
		loginButton.setClickable(true);
		capabilityCheckBox.setClickable(true);

		// 能力开放选择CheckBox不可修改
		capabilityCheckBox.setEnabled(false);
	}

	private void disableLogin() {
		loadingView.startLoading();
		loginButton.setClickable(false);
		capabilityCheckBox.setClickable(false);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// All key presses are consumed; a held back key, with a repeat count above 0, does not
		// cancel again.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			cancelLogin();
		}
		return true;
	}

	private void cancelLogin() {

		userCancelled = true;
		// Cancel goes through onLoginResult with a null JSON and extras as the bundle, so the
		// 102121 branch reports it to the listener and closes.
		onLoginResult("102121", "用户取消登录", extras, null);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * After 5 s it only marks userCancelled; it neither closes the screen nor reports a result,
	 * and the callback still runs onLoginResult.
	 */
	private Runnable timeoutRunnable = new Runnable() {

		public void run() {
			if (userCancelled) {
				return;
			}
			userCancelled = true;
		}
	};

	private void startLogin() {
		loginInProgress = true;
		userCancelled = false;
		// The button is disabled before the request so repeated taps cannot start a second login.
		disableLogin();

		extras.putString("userCapaid", (capabilityCheckBox.isChecked() ? "200" : "100"));

		AuthCallback callback = new AuthCallback() {
			@Override
			public void onResult(String resultCode, String resultString, Bundle bundle, JSONObject jsonObject) {
				onLoginResult(resultCode, resultString, bundle, jsonObject);
			}
		};
		if ("103000".equals(resultCode)) {
			Logger.debug(TAG, "首次登录 显式登录 ");
			authManager.authorizeLogin(extras, callback);

		} else {
			// 200003、200004: 页面未带取号结果, 先取号再换取token
			extras.putInt("logintype", 0);
			authManager.authenticate(AuthnHelper.AUTH_TYPE_WAP, extras, callback);
		}

		// Posted after the request call; onLoginResult and closeActivity both remove it.
		handler.postDelayed(timeoutRunnable, 5 * 1000);
	}

	private void clearPending() {
	}

	private void onLoginResult(String resultCode, String resultString, Bundle bundle, JSONObject jsonObject) {
		// The timer is cleared and loginInProgress reset first, so a later rotation rebuilds an
		// enabled button.
		handler.removeCallbacks(timeoutRunnable);

		loginInProgress = false;

		// Success and cancel end here; the listener is called only when AuthnHelper has one set,
		// and the screen closes either way.
		if ("103000".equals(resultCode) || "102121".equals(resultCode)) {
			if (AuthnHelper.getInstance(LoginAuthActivity.this) != null) {
				if (AuthnHelper.getInstance(LoginAuthActivity.this).listener != null) {
					// Missing stored values default to 0 and are sent as strings, for example "0".
					long phoneBetweenTimes = SpUtils.getLong(context, "phonebetweentimes", 0L);
					long tokenBetweenTimes = SpUtils.getLong(context, "tokenbetweentimes", 0L);
					bundle.putString("phonebetweentimes", String.valueOf(phoneBetweenTimes));
					bundle.putString("tokenbetweentimes", String.valueOf(tokenBetweenTimes));
					AuthnHelper.getInstance(LoginAuthActivity.this).callBackResult(resultCode, resultString, bundle, jsonObject);
				}
			}
			closeActivity();
			return;
		}
		// A failure falls back to SMS-code login when dynamic SMS is configured and appears in the
		// bundle's authtypeoriginal, whose default is "0" when the key is absent.
		if (AuthTypeConfig.getAuthTypes().contains(AuthnHelper.AUTH_TYPE_DYNAMIC_SMS) && bundle.getString("authtypeoriginal", "0").contains(AuthnHelper.AUTH_TYPE_DYNAMIC_SMS)) {
			bundle.putString("authtype", AuthnHelper.AUTH_TYPE_DYNAMIC_SMS);
			bundle.putString("reasondynamicsms", "登录失败，请尝试短信验证码登录");
			bundle.putInt("logintype", 2);
			LoginIntentUtils.startSmsLogin(this, bundle);
			closeActivity();
			return;
		}
		// Any other failure goes straight to the caller, and the screen closes.
		AuthnHelper.getInstance(LoginAuthActivity.this).callBackResult(resultCode, resultString, bundle, jsonObject);
		closeActivity();
	}

	/**
	 * Holds the activity weakly so pending messages do not keep it alive, and drops messages once
	 * it is gone; showError posts MSG_CLEAR_ERROR to it.
	 */
	static final class LoginHandler extends Handler {

		private static final int MSG_CLEAR_PENDING = 2;
		private static final int MSG_CLEAR_ERROR = 3;
		private static final int MSG_ENABLE_LOGIN = 1;


		WeakReference<LoginAuthActivity> activityRef;

		LoginHandler(LoginAuthActivity activity) {
			activityRef = new WeakReference<LoginAuthActivity>(activity);
		}

		@Override
		public final void handleMessage(Message msg) {
			LoginAuthActivity activity = activityRef.get();
			if (activity == null) {
				return;
			}

			switch (msg.what) {
				case MSG_ENABLE_LOGIN:
					activity.enableLogin();
					break;
				case MSG_CLEAR_PENDING:
					activity.clearPending();
					break;
				case MSG_CLEAR_ERROR:
					activity.clearError();
					break;
				default:
					break;
			}
		}
	}

	public void showError(String errorMsg) {
		// Logs the previous errorDesc before it is replaced, and an empty message leaves the
		// current one showing.
		Logger.info(TAG, "errordesc is " + errorDesc);
		if (TextUtils.isEmpty(errorMsg))
			return;

		errorDesc = errorMsg;
		exceptionText.setText(errorMsg);

		exceptionLayout.setVisibility(View.VISIBLE);
		// Hidden again after 5000 ms via MSG_CLEAR_ERROR, and each call queues its own hide.
		handler.sendEmptyMessageDelayed(LoginHandler.MSG_CLEAR_ERROR, 5000);

	}

	private void clearError() {
		errorDesc = "";
		exceptionText.setText(errorDesc);

		exceptionLayout.setVisibility(View.GONE);

	}


	private void closeActivity() {
		// 关闭当前页面
		handler.removeCallbacks(timeoutRunnable);// 清除登录超时定时器
		// The dialog is dismissed before finish so it does not outlive the activity's window.
		if (termsDialog != null) {
			if (termsDialog.isShowing()) {
				termsDialog.dismiss();
			}
		}
		finish();
	}
}
