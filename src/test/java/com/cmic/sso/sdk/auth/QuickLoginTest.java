/*
 * Drives AuthnHelper's quick-login flows under Robolectric against the local StandInServer kept in
 * server. Each test calls getTokenExp, getTokenImp or umcLoginPre with listener, builds whatever
 * activities the SDK starts, then reads the JSON the listener left in result. A token is checked
 * by redeeming it at the server, which hands back its phone number only once. A test that reads
 * result twice must clear it in between, because awaitResult returns as soon as result is
 * non-null.
 */
package com.cmic.sso.sdk.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.widget.TextView;

import com.cmic.sso.sdk.SdkTestSupport;
import com.cmic.sso.sdk.activity.BufferActivity;
import com.cmic.sso.sdk.activity.LoginAuthActivity;
import com.cmic.sso.sdk.utils.ResourceUtils;
import com.cmic.sso.sdk.utils.SpUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class QuickLoginTest extends SdkTestSupport {

	private JSONObject awaitResult() throws Exception {
		// Returns whatever result already holds, so a stale answer from an earlier call in the
		// same test is returned at once unless it was cleared first.
		waitFor(() -> result.get() != null);
		return result.get();
	}

	@Test
	public void getTokenExpLogsInThroughBothPages() throws Exception {
		AuthnHelper.getInstance(app).getTokenExp(APP_ID, APP_KEY, "3", listener);
		Robolectric.buildActivity(BufferActivity.class, awaitStarted(BufferActivity.class)).setup();
		LoginAuthActivity auth = Robolectric.buildActivity(LoginAuthActivity.class, awaitStarted(LoginAuthActivity.class)).setup().get();
		TextView number = auth.findViewById(ResourceUtils.getViewId(auth, "mobile_number"));
		// The server masks the subscriber number as its first three digits, four stars, then the
		// digits from index 7, so PHONE reads 138, anything, 8000.
		assertEquals("138****8000", number.getText().toString());
		click(auth, "umcsdk_login_btn");
		JSONObject json = awaitResult();
		assertEquals("103000", json.getString("resultCode"));
		// redeemToken removes the token, so a second redeem of the same token would return null.
		assertEquals(PHONE, server.redeemToken(json.getString("token")));
		assertTrue(json.has("phonebetweentimes") && json.has("tokenbetweentimes"));
		assertTrue(auth.isFinishing());
	}

	@Test
	public void getTokenExpRejectsMissingSimAndBlankKeys() throws Exception {
		setSim("", IMSI);
		AuthnHelper.getInstance(app).getTokenExp(APP_ID, APP_KEY, "3", listener);
		// Read straight away, without awaitResult, so these argument rejections must reach the
		// listener before getTokenExp returns. getAndSet clears result for the next assertion.
		assertEquals("200002", result.getAndSet(null).getString("resultCode"));
		setSim("46000", IMSI);
		AuthnHelper.getInstance(app).getTokenExp(" ", APP_KEY, "3", listener);
		assertEquals("102203", result.getAndSet(null).getString("resultCode"));
		AuthnHelper.getInstance(app).getTokenExp(APP_ID, null, "3", listener);
		assertEquals("102203", result.get().getString("resultCode"));
	}

	@Test
	public void backOnEitherPageCancels() throws Exception {
		AuthnHelper.getInstance(app).getTokenExp(APP_ID, APP_KEY, "3", listener);
		BufferActivity buffer = Robolectric.buildActivity(BufferActivity.class, awaitStarted(BufferActivity.class)).setup().get();
		buffer.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("102121", awaitResult().getString("resultCode"));

		// Cleared so awaitResult waits for the second flow and does not return the first cancel
		// again.
		result.set(null);
		AuthnHelper.getInstance(app).getTokenExp(APP_ID, APP_KEY, "3", listener);
		Robolectric.buildActivity(BufferActivity.class, awaitStarted(BufferActivity.class)).setup();
		LoginAuthActivity auth = Robolectric.buildActivity(LoginAuthActivity.class, awaitStarted(LoginAuthActivity.class)).setup().get();
		click(auth, "umcsdk_title_return_button");
		assertEquals("102121", awaitResult().getString("resultCode"));
	}

	@Test
	public void preFetchedNumberIsUsedOnceWithinFiveMinutes() throws Exception {
		AuthnHelper.getInstance(app).umcLoginPre(APP_ID, APP_KEY, listener);
		JSONObject json = awaitResult();
		assertEquals("103000", json.getString("resultCode"));
		assertEquals("138****8000", json.getString("securityphone"));

		AuthnHelper.getInstance(app).getTokenExp(APP_ID, APP_KEY, "3", listener);
		// With a fresh prefetched number the test expects the auth page to be started directly,
		// with no BufferActivity built first.
		LoginAuthActivity auth = Robolectric.buildActivity(LoginAuthActivity.class, awaitStarted(LoginAuthActivity.class)).setup().get();
		// Still holds the umcLoginPre answer, so it is cleared before the click.
		result.set(null);
		click(auth, "umcsdk_login_btn");
		assertEquals(PHONE, server.redeemToken(awaitResult().getString("token")));

		// a second page finds the cache spent; an expired cache is not used either
		AuthnHelper.getInstance(app).getTokenExp(APP_ID, APP_KEY, "3", listener);
		awaitStarted(BufferActivity.class);
		SpUtils.putString(app, "prephonescrip", "old");
		SpUtils.putString(app, "preimsi", IMSI);
		// 300001 ms is five minutes plus one millisecond, just past the window, so this cache must
		// not be used either and a BufferActivity is expected again.
		SpUtils.putLong(app, "pretimestamp", System.currentTimeMillis() - 300001);
		AuthnHelper.getInstance(app).getTokenExp(APP_ID, APP_KEY, "3", listener);
		awaitStarted(BufferActivity.class);
	}

	@Test
	public void umcLoginPreNeedsDataNetwork() throws Exception {
		ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network at all, for which umcLoginPre is expected to answer 102103 at once.
		shadowOf(manager).setActiveNetworkInfo(null);
		AuthnHelper.getInstance(app).umcLoginPre(APP_ID, APP_KEY, listener);
		assertEquals("102103", result.get().getString("resultCode"));
	}

	@Test
	public void getTokenImpReturnsTokenWithoutPage() throws Exception {
		AuthnHelper.getInstance(app).getTokenImp(APP_ID, APP_KEY, listener);
		JSONObject json = awaitResult();
		assertEquals("103000", json.getString("resultCode"));
		assertEquals(PHONE, server.redeemToken(json.getString("token")));
		assertFalse(json.has("phonescrip"));
		// Confirms getTokenImp never started an activity.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void getTokenImpTimesOutWhenNothingComesIn() throws Exception {
		server.stop();
		// Binds the freed port but never accepts or answers. A connection only waits in the
		// backlog, so the SDK's request gets no reply and must end in its timeout code 102507.
		try (ServerSocket silent = new ServerSocket(18080)) {
			AuthnHelper.getInstance(app).getTokenImp(APP_ID, APP_KEY, listener);
			JSONObject json = awaitResult();
			assertEquals("102507", json.getString("resultCode"));
		}
		// A new server starts with empty scrip, token and inbox maps, reloaded from the data
		// files.
		server = new stubs.StandInServer(18080);
	}
}
