/*
 * Base class for the page tests. Before each test it clears the SDK singletons by reflection,
 * grants phone-state and SMS permissions, sets a SIM and starts a local server on port 18080;
 * after each test it stops that server. Tests capture the last token result through listener into
 * result, and drive the main looper with waitFor and awaitStarted.
 */
package com.cmic.sso.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.cmic.sso.sdk.auth.TokenListener;
import com.cmic.sso.sdk.utils.ResourceUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import stubs.StandInServer;

/** Starts the stand-in on the manifest's port, gives the device a SIM and forgets the SDK's singletons. */
public abstract class SdkTestSupport {

	public static final String APP_ID = "300011";
	public static final String APP_KEY = "key300011abc";
	public static final String IMSI = "460001234567890";
	public static final String PHONE = "13800138000";

	/**
	 * Holds the last result passed to listener. Tests clear it with getAndSet(null) to check that
	 * no later result arrives.
	 */
	protected final AtomicReference<JSONObject> result = new AtomicReference<>();
	protected final TokenListener listener = result::set;
	protected Application app;
	protected StandInServer server;

	@Before
	public void startStandIn() throws Exception {
		// Nulling each static field leaves no instance from an earlier test in it. A class that
		// cannot be found is skipped, but a missing field fails the test.
		for (String name : new String[]{"com.cmic.sso.sdk.auth.AuthnHelper:mInstance", "com.cmic.sso.sdk.auth.AuthManager:instance",
				"com.cmic.sso.sdk.utils.DeviceInfoUtils:instance", "com.getui.gysdk.GYManager:instance"}) {
			String[] parts = name.split(":");
			try {
				Field field = Class.forName(parts[0]).getDeclaredField(parts[1]);
				field.setAccessible(true);
				field.set(null, null);
			} catch (ClassNotFoundException ignored) {
			}
		}
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS);
		setSim("46000", IMSI);
		server = new StandInServer(18080);
	}

	@After
	public void stopStandIn() {
		server.stop();
	}

	protected void setSim(String operator, String imsi) {
		TelephonyManager manager = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(manager).setSimOperator(operator);
		shadowOf(manager).setSubscriberId(imsi);
	}

	/** Waits for the SDK to open its next page, and checks that it is the given one. */
	protected Intent awaitStarted(Class<?> page) throws Exception {
		AtomicReference<Intent> started = new AtomicReference<>();
		waitFor(() -> {
			// getNextStartedActivity removes the intent it returns, so compareAndSet keeps the
			// first one found and later polls cannot replace it.
			started.compareAndSet(null, shadowOf(app).getNextStartedActivity());
			return started.get() != null;
		});
		assertEquals(page.getName(), started.get().getComponent().getClassName());
		return started.get();
	}

	protected static void click(Activity activity, String id) {
		activity.findViewById(ResourceUtils.getViewId(activity, id)).performClick();
	}

	/** Runs the main looper until the condition holds, for 15 s at most. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		// Each pass runs the main-thread work that is due, then sleeps 20 ms so background request
		// threads can make progress.
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
