/*
 * Exercises GYManager's init, verification, quick login and risk checks. A HostReceiver registered
 * for the appid's broadcast action records each callback as a string. Tests call a manager method,
 * then take callbacks one at a time with next(), so assertions must follow the order in which the
 * SDK delivers them. Asserted codes come either from StandInServer's /gy answers or, where that
 * server never sends such a code, from the SDK's own checks.
 */
package com.getui.gysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Telephony;

import com.cmic.sso.sdk.SdkTestSupport;
import com.cmic.sso.sdk.activity.BufferActivity;
import com.cmic.sso.sdk.activity.LoginAuthActivity;
import com.cmic.sso.sdk.utils.ResourceUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class GYManagerTest extends SdkTestSupport {

	/**
	 * Differs from the SIM's subscriber number, which the cloud check then rejects with 90001.
	 */
	private static final String OTHER_PHONE = "13700001111";

	/** The host's receiver: records each callback as "name code" or "name value". */
	public static class HostReceiver extends GyMessageReceiver {
		/**
		 * A concurrent list, since callbacks are added on the receiver's thread while the test
		 * thread polls and removes entries.
		 */
		final List<String> calls = new CopyOnWriteArrayList<>();

		@Override
		public void onInit(Context context, boolean result) {
			calls.add("onInit " + result);
		}

		@Override
		public void onVerify(Context context, GYResponse data) {
			calls.add("onVerify " + data.getCode());
		}

		@Override
		public void onSendVerifyCode(Context context, GYResponse data) {
			calls.add("onSendVerifyCode " + data.getCode());
		}

		@Override
		public void onFetchVerifyCodeSuccess(Context context, String vcode) {
			calls.add("onFetchVerifyCodeSuccess " + vcode);
		}

		@Override
		public void onError(Context context, GYResponse data) {
			calls.add("onError " + data.getCode());
		}
	}

	private final HostReceiver receiver = new HostReceiver();
	private final GYManager manager = GYManager.getInstance();

	@Before
	public void registerHost() {
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
		// The action ends in the appid gyapp001 that initRegistersTheDevice expects from getAppid.
		app.registerReceiver(receiver, new IntentFilter("com.getui.gy.action.gyapp001"), Context.RECEIVER_NOT_EXPORTED);
	}

	private String next() throws Exception {
		waitFor(() -> !receiver.calls.isEmpty());
		// Removes the oldest entry, so callbacks are consumed first in, first out.
		return receiver.calls.remove(0);
	}

	/**
	 * Consumes the onInit callback so later next() calls start with the callback of the test's own
	 * call.
	 */
	private void init() throws Exception {
		manager.init(app);
		assertEquals("onInit true", next());
	}

	@Test
	public void initRegistersTheDevice() throws Exception {
		manager.setDebug(true);
		init();
		assertEquals("gyapp001", manager.getAppid());
		assertEquals("GY-1.2.1.0", manager.getVersion());
		waitFor(() -> !server.reports.isEmpty());
		// Both quick-login logs and verification events land in reports; the first report is
		// expected to carry eventId 10000.
		assertEquals("10000", server.reports.get(0).getString("eventId"));
	}

	@Test
	public void initFailsWithoutServiceAndVerifyThenRefuses() throws Exception {
		server.stop();
		manager.init(app);
		assertEquals("onInit false", next());
		manager.verify(PHONE, GYManager.VerifyType.CLOUD, null);
		// 10002 is no StandInServer code, so the refusal comes from the SDK after the failed init.
		assertEquals("onError 10002", next());
		server = new StandInServer(18080);
	}

	@Test
	public void smsVerifyFetchesTheCodeAndChecksIt() throws Exception {
		init();
		manager.verify(PHONE, GYManager.VerifyType.SMS, "login");
		assertEquals("onSendVerifyCode 22001", next());
		String sms = server.inbox(PHONE).get(0);
		Intent delivery = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
				.putExtra("pdus", new Object[]{StandInServer.deliverPdu("10690000", sms)}).putExtra("format", "3gpp");
		app.sendBroadcast(delivery);
		// The server's message is the text, the six-digit code, then a 5 for the minutes.
		// Stripping non-digits of a message holding 042917 gives 0429175, and the first six digits
		// are 042917.
		String code = sms.replaceAll("\\D", "").substring(0, 6);
		assertEquals("onFetchVerifyCodeSuccess " + code, next());
		manager.smsCodeVerify(PHONE, code);
		// 22002 rather than 20003 because the code was sent for a type other than "0".
		assertEquals("onVerify 22002", next());
		manager.verify(PHONE, GYManager.VerifyType.SMS, "login");
		// 10010 never comes from StandInServer, so the SDK itself refuses a repeat this soon.
		assertEquals("onError 10010", next());
	}

	@Test
	public void cloudVerifyComparesWithTheSimsNumber() throws Exception {
		init();
		manager.verify(PHONE, GYManager.VerifyType.CLOUD, null);
		// The server answers 21001 only for type "1" when the phone is the SIM's own number, so
		// CLOUD is sent as type "1".
		assertEquals("onVerify 21001", next());
		manager.verify(OTHER_PHONE, GYManager.VerifyType.CLOUD, null);
		assertEquals("onError 10010", next());
		// Resetting the stored cloudverifytime lets the next cloud verify reach the server instead
		// of being refused with 10010.
		app.getSharedPreferences("gysdk", Context.MODE_PRIVATE).edit().putLong("cloudverifytime", 0L).apply();
		manager.verify(OTHER_PHONE, GYManager.VerifyType.CLOUD, null);
		assertEquals("onVerify 90001", next());
	}

	@Test
	public void cloudSmsFallsBackToAnSmsCode() throws Exception {
		init();
		manager.verify(OTHER_PHONE, GYManager.VerifyType.CLOUDSMS, "login");
		// 20002 is the server's answer for type "0" on a number not owned by the SIM, after it
		// sends an SMS code.
		assertEquals("onSendVerifyCode 20002", next());
		String code = server.inbox(OTHER_PHONE).get(0).replaceAll("\\D", "").substring(0, 6);
		// Picks a code certain to differ from the real one; a wrong code leaves the stored code in
		// place, so the correct one still passes afterwards.
		manager.smsCodeVerify(OTHER_PHONE, code.equals("000000") ? "111111" : "000000");
		assertEquals("onVerify 90002", next());
		manager.smsCodeVerify(OTHER_PHONE, code);
		// 20003 because the code was issued for type "0".
		assertEquals("onVerify 20003", next());
	}

	@Test
	public void verifyChecksItsArguments() throws Exception {
		init();
		manager.verify("12345", GYManager.VerifyType.CLOUD, null);
		// These codes never come from StandInServer, so each argument check happens in the SDK
		// before any request.
		assertEquals("onError 10003", next());
		manager.verify(PHONE, GYManager.VerifyType.SMS, "");
		assertEquals("onError 10009", next());
		manager.smsCodeVerify(PHONE, "");
		assertEquals("onError 10005", next());
		app.getSharedPreferences("gysdk", Context.MODE_PRIVATE).edit()
				.putString("verifyday", new java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.CHINA).format(new java.util.Date()))
				.putInt("verifycount", 10).apply();
		// With today's date stored and a count of 10, the call is expected to be refused with
		// 10011.
		manager.verify(PHONE, GYManager.VerifyType.CLOUD, null);
		assertEquals("onError 10011", next());
	}

	@Test
	public void umcLoginUsesTheQuickLoginCredentialsFromInit() throws Exception {
		init();
		AtomicReference<JSONObject> result = new AtomicReference<>();
		manager.umcLogin(result::set);
		Intent buffer = shadowOf(app).getNextStartedActivity();
		// The first started activity is expected to be BufferActivity with authtype "32".
		assertEquals("32", buffer.getStringExtra("authtype"));
		Robolectric.buildActivity(BufferActivity.class, buffer).setup();
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		LoginAuthActivity auth = Robolectric.buildActivity(LoginAuthActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		auth.findViewById(ResourceUtils.getViewId(auth, "umcsdk_login_btn")).performClick();
		waitFor(() -> result.get() != null);
		// The server checks the appkey against umc_apps, so a redeemable token shows umcLogin used
		// the umcAppid and umcAppkey from init.
		assertEquals(PHONE, server.redeemToken(result.get().getString("token")));
	}

	@Test
	public void riskChecksFollowTheBuildersFields() throws Exception {
		init();
		CheckBuilder.Builder builder = new CheckBuilder.Builder("gyapp001");
		builder.setPn(PHONE);
		builder.setOperatingTime("2500");
		builder.setClickCount("3");
		AtomicReference<String> outcome = new AtomicReference<>();
		CheckCallBack callBack = new CheckCallBack() {
			public void onSuccess(GYResponse data) {
				outcome.set("onSuccess " + data.getCode());
			}

			public void onFailed(GYResponse data) {
				outcome.set("onFailed " + data.getCode());
			}
		};
		// Passes the server rule: pn set, operatingTime 2500 is at least 1000, and clickCount 3
		// plus keyCount 0 is not zero.
		manager.checkLogin(builder.build(), callBack);
		waitFor(() -> outcome.get() != null);
		// getAndSet clears outcome so the next waitFor waits for the register answer.
		assertEquals("onSuccess 0", outcome.getAndSet(null));
		manager.checkRegister(builder.build(), callBack);
		waitFor(() -> outcome.get() != null);
		// Registration also needs a pwd of six or more characters; none was set, so its length is
		// 0 and the server answers 30001.
		assertEquals("onFailed 30001", outcome.get());
	}

	@Test
	public void receiverTakesOnlyItsOwnWellFormedBroadcasts() throws Exception {
		init();
		GYResponse response = GYResponse.obtain(true, 21001, "ok");
		// onReceive is called directly, bypassing the IntentFilter, so the receiver itself must
		// drop a foreign action and, at 338, a foreign package.
		receiver.onReceive(app, new Intent("com.getui.gy.action.other").setPackage(app.getPackageName()).putExtra("response", response));
		receiver.onReceive(app, new Intent("com.getui.gy.action.gyapp001").setPackage("com.other").putExtra("response", response));
		receiver.onReceive(app, new Intent("com.getui.gy.action.gyapp001").setPackage(app.getPackageName()).putExtra("response", "bad"));
		assertEquals("onError 10013", next());
		// Only the malformed response extra produced a callback; the first two intents produced
		// none.
		assertTrue(receiver.calls.isEmpty());
	}
}
