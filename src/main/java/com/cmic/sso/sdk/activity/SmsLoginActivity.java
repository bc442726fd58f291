/*
 * Page for login with a phone number plus an SMS code. One button asks AuthManager to send a code,
 * the other submits the number and the code as AUTH_TYPE_DYNAMIC_SMS. Both buttons read the fields
 * when clicked and write them into the intent extras Bundle, which AuthManager hands back to the
 * callbacks. Only a 103000 login result is passed to AuthnHelper.callBackResult and closes the
 * page; any other result just shows its message, so the user can retry.
 */
package com.cmic.sso.sdk.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cmic.sso.sdk.auth.AuthCallback;
import com.cmic.sso.sdk.auth.AuthManager;
import com.cmic.sso.sdk.auth.AuthnHelper;
import com.cmic.sso.sdk.utils.ResourceUtils;

import org.json.JSONObject;

/**
 * 短信验证码登录页面
 */
public class SmsLoginActivity extends BaseActivity {

	/**
	 * The launching intent's extras, reused as the request Bundle and changed in place by each
	 * click.
	 */
	private Bundle extras;
	private EditText phoneEdit;// 手机号
	private EditText codeEdit;// 验证码
	private TextView exceptionText;// 信息提示栏

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		extras = getIntent().getExtras();
		setContentView(ResourceUtils.getLayoutId(this, "umcsdk_login_sms"));
		bindClickListeners(this);
		phoneEdit = findViewById(ResourceUtils.getViewId(this, "umcsdk_sms_phone"));
		codeEdit = findViewById(ResourceUtils.getViewId(this, "umcsdk_sms_code"));
		exceptionText = findViewById(ResourceUtils.getViewId(this, "umcsdk_exception_text"));
		// Shows the reason the launcher passed under reasondynamicsms, or nothing when it is
		// absent.
		exceptionText.setText(extras.getString("reasondynamicsms", ""));
		findViewById(ResourceUtils.getViewId(this, "umcsdk_title_return_button")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelLogin();
			}
		});
		findViewById(ResourceUtils.getViewId(this, "umcsdk_get_code_btn")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				extras.putString("phonenumber", phoneEdit.getText().toString().trim());
				AuthManager.getInstance(SmsLoginActivity.this).sendSmsCode(extras, new AuthCallback() {
					@Override
					public void onResult(String resultCode, String resultString, Bundle bundle, JSONObject jsonObject) {
						// The send result only updates the text; sending a code never closes the
						// page.
						exceptionText.setText("103000".equals(resultCode) ? "验证码已发送" : resultString);
					}
				});
			}
		});
		findViewById(ResourceUtils.getViewId(this, "umcsdk_sms_login_btn")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				extras.putString("phonenumber", phoneEdit.getText().toString().trim());
				extras.putString("smscode", codeEdit.getText().toString().trim());
				AuthManager.getInstance(SmsLoginActivity.this).authenticateByType(extras, AuthnHelper.AUTH_TYPE_DYNAMIC_SMS, new AuthCallback() {
					@Override
					public void onResult(String resultCode, String resultString, Bundle bundle, JSONObject jsonObject) {
						if ("103000".equals(resultCode)) {
							AuthnHelper.getInstance(SmsLoginActivity.this).callBackResult(resultCode, resultString, bundle, jsonObject);
							finish();
						} else {
							exceptionText.setText(resultString);
						}
					}
				});
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			cancelLogin();
		}
		// Returns true for every key, so keys other than back are consumed too.
		return true;
	}

	/**
	 * 用户取消: 从授权页切换而来时回到授权页, 否则返回102121
	 */
	private void cancelLogin() {
		if (!extras.getBoolean("isLoginSwitch")) {
			AuthnHelper.getInstance(this).callBackResult("102121", "用户取消登录", extras, null);
		}
		finish();
	}
}
