/*
 * Drives both SDKs end to end under Robolectric against a local StandInServer on port 18080,
 * printing every result. Listener and CheckCallBack results go through print into the shared last
 * slot and are consumed by await, while broadcast results go through PrintingReceiver's static
 * code slot and are consumed by awaitReceiver. Server URLs, SIM data and permissions are set
 * before the first SDK call. After that, each call is waited on before the next one starts, so the
 * printed results line up under their headers.
 */
package example;

import static com.cmic.sso.sdk.SdkTestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.TelephonyManager;

import com.cmic.sso.sdk.activity.BufferActivity;
import com.cmic.sso.sdk.activity.LoginAuthActivity;
import com.cmic.sso.sdk.auth.AuthnHelper;
import com.cmic.sso.sdk.auth.TokenListener;
import com.cmic.sso.sdk.utils.ResourceUtils;
import com.getui.gysdk.CheckBuilder;
import com.getui.gysdk.CheckCallBack;
import com.getui.gysdk.GYManager;
import com.getui.gysdk.GYResponse;
import com.getui.gysdk.GyMessageReceiver;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import stubs.StandInServer;

/**
 * A host app under Robolectric: starts the stand-in, points the settings at it, and runs every call
 * of both SDKs, printing what comes back. Run: mvn -q test -Dtest=HostAppExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostAppExample {

	/**
	 * Holds the latest printed result, with null meaning nothing new. It is an AtomicReference so
	 * a value set by a callback on any thread is seen by the polling waitFor.
	 */
	private final AtomicReference<Object> last = new AtomicReference<>();

	private Application app;

	/**
	 * Every listener result ends here, and setting last is what lets await return.
	 */
	private void print(String what) {
		System.out.println(what);
		last.set(what);
	}

	/**
	 * Clears the slot after the wait so the next await needs a fresh result; otherwise a second
	 * await would return at once on the old value.
	 */
	private void await() throws Exception {
		waitFor(() -> last.get() != null);
		last.set(null);
	}

	private final TokenListener printer = json -> print("listener: " + json);

	/**
	 * Both outcomes count as a result for await, so a failed check does not stall the run.
	 */
	private final CheckCallBack checkPrinter = new CheckCallBack() {
		public void onSuccess(GYResponse data) {
			print("onSuccess " + data);
		}

		public void onFailed(GYResponse data) {
			print("onFailed " + data);
		}
	};

	/**
	 * Registered for the action com.getui.gy.action.gyapp001, which matches the action
	 * ErrorReporter builds when SdkSettings reports the appid gyapp001.
	 */
	public static class PrintingReceiver extends GyMessageReceiver {
		/**
		 * Static so awaitReceiver can read it without a reference to the instance. Each callback
		 * stores a fixed word here, except onFetchVerifyCodeSuccess, which stores the code it was
		 * given.
		 */
		static final AtomicReference<String> code = new AtomicReference<>();

		public void onInit(Context context, boolean result) {
			System.out.println("onInit " + result);
			code.set("init");
		}

		public void onVerify(Context context, GYResponse data) {
			System.out.println("onVerify " + data);
			code.set("verify");
		}

		public void onSendVerifyCode(Context context, GYResponse data) {
			System.out.println("onSendVerifyCode " + data);
			code.set("send");
		}

		/**
		 * The value stored here is the one run passes on to smsCodeVerify.
		 */
		public void onFetchVerifyCodeSuccess(Context context, String vcode) {
			System.out.println("onFetchVerifyCodeSuccess " + vcode);
			code.set(vcode);
		}

		public void onError(Context context, GYResponse data) {
			System.out.println("onError " + data);
			code.set("error");
		}
	}

	/**
	 * getAndSet takes and clears the marker in one step, so the next wait needs a new broadcast.
	 */
	private String awaitReceiver() throws Exception {
		waitFor(() -> PrintingReceiver.code.get() != null);
		return PrintingReceiver.code.getAndSet(null);
	}

	/** Runs the pages the SDK opened (the number fetch page unless a pre-fetched number is there), tapping one-key login. */
	private void tapThroughLoginPages() throws Exception {
		// peek leaves the intent queued; the intent is taken and BufferActivity built only when it
		// names BufferActivity.
		if (shadowOf(app).peekNextStartedActivity().getComponent().getClassName().equals(BufferActivity.class.getName())) {
			Robolectric.buildActivity(BufferActivity.class, shadowOf(app).getNextStartedActivity()).setup();
			// The follow-up page may not be queued yet when setup returns, so poll until another
			// started activity appears.
			waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		}
		// getNextStartedActivity removes the intent from the queue, so each page is built once.
		LoginAuthActivity auth = Robolectric.buildActivity(LoginAuthActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		auth.findViewById(ResourceUtils.getViewId(auth, "umcsdk_login_btn")).performClick();
		await();
	}

	@Test
	public void run() throws Exception {
		// Started first so the URLs written below reach it.
		StandInServer server = new StandInServer(18080);
		app = RuntimeEnvironment.getApplication();
		// Writes into the package's meta-data through the shadow, so AuthManager.metaData finds
		// UMC_SERVER_URL there on each request.
		Bundle settings = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
		settings.putString("UMC_SERVER_URL", "http://127.0.0.1:18080/umc");
		settings.putString("GY_SERVER_URL", "http://127.0.0.1:18080/gy");
		// the phone: a SIM of the stand-in's first subscriber, and the permissions the user grants
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setSimOperator("46000");
		shadowOf(telephony).setSubscriberId("460001234567890");
		// INTERNET is the permission SdkCore.prepare checks; without READ_PHONE_STATE,
		// DeviceInfoUtils falls back to an empty IMSI.
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS);

		AuthnHelper helper = AuthnHelper.getInstance(app);
		System.out.println("== getTokenExp");
		// Explicit login opens pages, so the run steps through them; the final click produces the
		// listener result.
		helper.getTokenExp("300011", "key300011abc", "3", printer);
		tapThroughLoginPages();
		System.out.println("== getTokenImp");
		helper.getTokenImp("300011", "key300011abc", printer);
		await();
		System.out.println("== umcLoginPre");
		helper.umcLoginPre("300011", "key300011abc", printer);
		await();

		// Registered before init so the init broadcast is not missed.
		app.registerReceiver(new PrintingReceiver(), new IntentFilter("com.getui.gy.action.gyapp001"), Context.RECEIVER_NOT_EXPORTED);
		GYManager gy = GYManager.getInstance();
		System.out.println("== init");
		gy.init(app);
		awaitReceiver();
		System.out.println("== verify SMS, then smsCodeVerify");
		gy.verify("13800138000", GYManager.VerifyType.SMS, "login");
		awaitReceiver();
		// Takes the first message the StandInServer recorded for this number after the SMS verify.
		String sms = server.inbox("13800138000").get(0);
		System.out.println("inbox: " + sms);
		// Delivers that text as an incoming 3gpp SMS broadcast from sender 10690000.
		app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
				.putExtra("pdus", new Object[]{StandInServer.deliverPdu("10690000", sms)}).putExtra("format", "3gpp"));
		// Passes whatever the receiver records next, which is a code only if
		// onFetchVerifyCodeSuccess fired first.
		gy.smsCodeVerify("13800138000", awaitReceiver());
		awaitReceiver();
		System.out.println("== verify CLOUD, the device's number, then another after the 5 s interval");
		gy.verify("13800138000", GYManager.VerifyType.CLOUD, null);
		awaitReceiver();
		// Sleeps 100 ms past the 5 s interval before the second CLOUD verify.
		Thread.sleep(5100);
		gy.verify("13700001111", GYManager.VerifyType.CLOUD, null);
		awaitReceiver();

		System.out.println("== checkLogin, checkRegister");
		// One builder is built twice, so both checks send the same number, operating time 2500 and
		// click count 3.
		CheckBuilder.Builder builder = new CheckBuilder.Builder("gyapp001");
		builder.setPn("13800138000");
		builder.setOperatingTime("2500");
		builder.setClickCount("3");
		gy.checkLogin(builder.build(), checkPrinter);
		await();
		gy.checkRegister(builder.build(), checkPrinter);
		await();
		System.out.println("== umcLogin");
		gy.umcLogin(json -> print("UmcListener: " + json));
		tapThroughLoginPages();
		server.stop();
	}
}
