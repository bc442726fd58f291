/*
 * Dialog showing the terms page in a MyWebView. Each show reloads UMC_SERVER_URL plus /terms
 * before displaying, so the page follows the current setting.
 */
package com.cmic.sso.sdk.widget;

import android.app.Dialog;
import android.content.Context;

import com.cmic.sso.sdk.auth.AuthManager;
import com.cmic.sso.sdk.utils.ResourceUtils;

/**
 * 服务条款弹框
 */
public class LoadingDialog extends Dialog {

	private MyWebView webView;

	public LoadingDialog(Context context, int theme) {
		super(context, theme);
		setContentView(ResourceUtils.getLayoutId(context, "umcsdk_dialog_terms"));
		webView = findViewById(ResourceUtils.getViewId(context, "umcsdk_terms_webview"));
	}

	@Override
	public void show() {
		webView.loadUrl(AuthManager.serverUrl(getContext()) + "/terms");
		super.show();
	}
}
