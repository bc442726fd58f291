/*
 * Robolectric tests of the SDK's login pages, run against the local server. They cover the buffer
 * page's permission requests, fallbacks and timeout; the auth page's login, account switch and
 * terms; the SMS login page; host click handlers; result reporting; and the loading widgets. Most
 * tests start a flow through getTokenExp and follow the pages it opens. They then check the
 * resultCode given to listener, or the phone number the server returns for a token.
 */
package com.cmic.sso.sdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.cmic.sso.sdk.SdkTestSupport;
import com.cmic.sso.sdk.auth.AuthManager;
import com.cmic.sso.sdk.auth.AuthnHelper;
import com.cmic.sso.sdk.utils.ResourceUtils;
import com.cmic.sso.sdk.utils.rglistener.RegistListener;
import com.cmic.sso.sdk.widget.LoadingDialog;
import com.cmic.sso.sdk.widget.LoadingImageVIew;
import com.cmic.sso.sdk.widget.MyWebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class PagesTest extends SdkTestSupport {

	/**
	 * A second subscriber id; with it, login types 2 and 4 take the fallback paths checked below.
	 */
	private static final String WAP_LESS_IMSI = "460009876543210";

	private <T extends Activity> T startPage(Class<T> page, String loginType) throws Exception {
		AuthnHelper.getInstance(app).getTokenExp(APP_ID, APP_KEY, loginType, listener);
		// The page is built from the very intent the SDK started, so it receives the SDK's own
		// extras.
		return Robolectric.buildActivity(page, awaitStarted(page)).setup().get();
	}

	private LoginAuthActivity authPage(String resultCode, String phonescrip, String authTypeOriginal) {
		Bundle bundle = new Bundle();
		bundle.putString("appid", APP_ID);
		bundle.putString("appkey", APP_KEY);
		bundle.putString("resultCode", resultCode);
		bundle.putString("phonescrip", phonescrip);
		bundle.putString("securityphone", "138****8000");
		bundle.putString("authtypeoriginal", authTypeOriginal);
		// The page is built by hand, so the listener that its result must reach is placed on the
		// helper here.
		AuthnHelper.getInstance(app).listener = listener;
		return Robolectric.buildActivity(LoginAuthActivity.class, new Intent(app, LoginAuthActivity.class).putExtras(bundle)).setup().get();
	}

	@Test
	public void bufferAsksForPhoneStateAndGivesUpWhenDenied() throws Exception {
		shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
		BufferActivity buffer = startPage(BufferActivity.class, "3");
		// The buffer page asks for the phone-state permission with request code 1000. Denying it
		// must deliver resultCode 200005.
		assertEquals(1000, shadowOf(buffer).getLastRequestedPermission().requestCode);
		buffer.onRequestPermissionsResult(1000, new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_DENIED});
		assertEquals("200005", result.get().getString("resultCode"));
	}

	@Test
	public void bufferFetchesByUpstreamSmsWhenWapFails() throws Exception {
		setSim("46000", WAP_LESS_IMSI);
		startPage(BufferActivity.class, "4");
		// With this SIM, login type 4 opens the auth page, and logging in there yields a token
		// that the server resolves to 13912345678.
		LoginAuthActivity auth = Robolectric.buildActivity(LoginAuthActivity.class, awaitStarted(LoginAuthActivity.class)).setup().get();
		click(auth, "umcsdk_login_btn");
		waitFor(() -> result.get() != null);
		assertEquals("13912345678", server.redeemToken(result.get().optString("token")));
	}

	@Test
	public void bufferFallsBackToSmsPage() throws Exception {
		setSim("46000", WAP_LESS_IMSI);
		startPage(BufferActivity.class, "2");
		assertEquals("登录失败，请尝试短信验证码登录", awaitStarted(SmsLoginActivity.class).getStringExtra("reasondynamicsms"));

		// With SEND_SMS denied, login type 24 asks for it with code 1001. A denial still opens the
		// SMS page, with logintype 2.
		shadowOf(app).denyPermissions(Manifest.permission.SEND_SMS);
		BufferActivity buffer = startPage(BufferActivity.class, "24");
		waitFor(() -> shadowOf(buffer).getLastRequestedPermission() != null);
		assertEquals(1001, shadowOf(buffer).getLastRequestedPermission().requestCode);
		buffer.onRequestPermissionsResult(1001, new String[]{Manifest.permission.SEND_SMS}, new int[]{PackageManager.PERMISSION_DENIED});
		assertEquals(2, awaitStarted(SmsLoginActivity.class).getIntExtra("logintype", 0));
	}

	@Test
	public void bufferTimesOutAfterEightSeconds() throws Exception {
		server.stop();
		// A bound socket that never accepts keeps the request hanging. Advancing the main looper
		// by 8 s must then produce resultCode 102507.
		try (ServerSocket silent = new ServerSocket(18080)) {
			startPage(BufferActivity.class, "3");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
			assertEquals("102507", result.get().getString("resultCode"));
		}
		// Restarted after the socket is closed, so the @After method has a running server to stop.
		server = new stubs.StandInServer(18080);
	}

	@Test
	public void cancelledBufferDropsTheLateReply() throws Exception {
		server.stop();
		// Holding the port keeps the request pending, so the page can be cancelled while it waits.
		ServerSocket gate = new ServerSocket(18080);
		click(startPage(BufferActivity.class, "3"), "umcsdk_title_return_button");
		assertEquals("102121", result.getAndSet(null).getString("resultCode"));
		// The listener is put back, so a reply arriving after the cancel would land in result and
		// fail the null check.
		AuthnHelper.getInstance(app).listener = listener;
		// Closing the gate ends the pending connection. The loop then runs main-thread work for
		// one second to let any late reply be delivered.
		gate.close();
		for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		server = new stubs.StandInServer(18080);
		assertNull(result.get());
	}

	@Test
	public void authPageWithoutANumberFetchesItOnLogin() throws Exception {
		// With result code 200004 and no phonescrip, the login button must fetch a token itself,
		// which the server resolves to PHONE.
		click(authPage("200004", null, "3"), "umcsdk_login_btn");
		waitFor(() -> result.get() != null);
		assertEquals(PHONE, server.redeemToken(result.get().getString("token")));
	}

	@Test
	public void authPageSwitchesAccountAndShowsTerms() throws Exception {
		LoginAuthActivity auth = authPage("103000", "unused", "3");
		click(auth, "umcsdk_title_switch_button");
		assertTrue(awaitStarted(SmsLoginActivity.class).getBooleanExtra("isLoginSwitch", false));

		click(auth, "umcsdk_author_server_clause");
		// The terms clause opens a LoadingDialog whose WebView loads the terms page from the local
		// server.
		LoadingDialog dialog = (LoadingDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		WebView webView = dialog.findViewById(ResourceUtils.getViewId(app, "umcsdk_terms_webview"));
		assertEquals("http://127.0.0.1:18080/umc/terms", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void failedLoginFallsBackToSmsPageOnlyWhenAsked() throws Exception {
		// With a spent phonescrip, authTypeOriginal 23 falls back to the SMS page with logintype 2
		// and delivers no result, while 3 ends with resultCode 103119.
		click(authPage("103000", "spent", "23"), "umcsdk_login_btn");
		assertEquals(2, awaitStarted(SmsLoginActivity.class).getIntExtra("logintype", 0));
		assertNull(result.get());

		click(authPage("103000", "spent", "3"), "umcsdk_login_btn");
		waitFor(() -> result.get() != null);
		assertEquals("103119", result.get().getString("resultCode"));
	}

	@Test
	public void smsPageLogsInAndClosesTheSwitchedPage() throws Exception {
		Activity authPage = authPage("103000", "unused", "3");
		// Marking the auth page as current lets the test check that an SMS login from a switched
		// page finishes that page too.
		AuthManager.getInstance(app).setCurrentActivity(authPage);
		Bundle bundle = new Bundle();
		bundle.putString("appid", APP_ID);
		bundle.putString("appkey", APP_KEY);
		bundle.putBoolean("isLoginSwitch", true);
		SmsLoginActivity sms = Robolectric.buildActivity(SmsLoginActivity.class, new Intent(app, SmsLoginActivity.class).putExtras(bundle)).setup().get();
		String other = "13700001111";
		((EditText) sms.findViewById(ResourceUtils.getViewId(sms, "umcsdk_sms_phone"))).setText(other);
		click(sms, "umcsdk_get_code_btn");
		waitFor(() -> !server.inbox(other).isEmpty());
		String message = server.inbox(other).get(0);
		((EditText) sms.findViewById(ResourceUtils.getViewId(sms, "umcsdk_sms_code"))).setText(message.replaceAll("\\D", "").substring(0, 6));
		click(sms, "umcsdk_sms_login_btn");
		waitFor(() -> result.get() != null);
		assertEquals(other, server.redeemToken(result.get().getString("token")));
		assertTrue(sms.isFinishing() && authPage.isFinishing());
	}

	@Test
	public void hostClickHandlersAreBoundOnSdkPages() throws Exception {
		AtomicBoolean clicked = new AtomicBoolean();
		RegistListener.getInstance().add("umcsdk_title_name_text", context -> clicked.set(true));
		click(authPage("103000", "unused", "3"), "umcsdk_title_name_text");
		// Cleared before the assertion, so the shared handler registry is empty for later tests
		// even if the click did nothing.
		RegistListener.getInstance().get().clear();
		assertTrue(clicked.get());
	}

	@Test
	public void everyResultIsLoggedAndReported() throws Exception {
		AuthnHelper.getInstance(app).setDebugMode(true);
		// With an empty app key and debug mode on, the result still reaches the server as a report
		// carrying the app id and resultCode 102203.
		AuthnHelper.getInstance(app).getTokenExp(APP_ID, "", "3", listener);
		waitFor(() -> !server.reports.isEmpty());
		JSONObject log = server.reports.get(0);
		assertEquals(APP_ID, log.getString("appId"));
		assertEquals("102203", log.getJSONObject("result").getString("resultCode"));
	}

	@Test
	public void widgetsShowLoadingAndPageProgress() throws Exception {
		LoadingImageVIew spinner = new LoadingImageVIew(app);
		spinner.startLoading();
		assertEquals(View.VISIBLE, spinner.getVisibility());
		assertNotNull(spinner.getAnimation());
		spinner.stopLoading();
		assertNull(spinner.getAnimation());

		// Counted first, so the final wait can check that every Timer thread the web view started
		// has ended.
		long timerThreads = timerThreads();
		MyWebView webView = new MyWebView(app);
		// The progress bar is the web view's first child. It shows intermediate progress and is
		// hidden at 100.
		ProgressBar bar = (ProgressBar) webView.getChildAt(0);
		shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 20);
		shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 30);
		assertEquals(30, bar.getProgress());
		assertEquals(View.VISIBLE, bar.getVisibility());
		shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
		assertEquals(View.GONE, bar.getVisibility());
		waitFor(() -> timerThreads() <= timerThreads);
	}

	private static long timerThreads() {
		// Counts live threads whose names start with Timer-, the default name given to
		// java.util.Timer threads.
		return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().startsWith("Timer-")).count();
	}
}
