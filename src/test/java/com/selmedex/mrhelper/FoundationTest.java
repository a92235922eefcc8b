/*
 * Exercises the app's request layer, current-user switching, the per-user cache and logout against
 * the in-process server that setUp starts. The login helper registers a fresh account over HTTP
 * and makes it the current user. Recorder notes each RequestCallback call along with the thread it
 * ran on, and tests wait for its finish event through TestSupport.waitFor, which keeps idling the
 * main looper. tearDown closes the database instance and logs out of IMSDK so that no state
 * carries into the next test.
 */
package com.selmedex.mrhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.rennoren.im.IMSDK;
import com.rennoren.im.entities.CurrentUser;
import com.selmedex.mrhelper.common.cache.CacheManager;
import com.selmedex.mrhelper.common.network.RequestCallback;
import com.selmedex.mrhelper.common.network.RequestHelper;
import com.selmedex.mrhelper.common.network.ResponseEntity;
import com.selmedex.mrhelper.common.utils.MD5;
import com.selmedex.mrhelper.db.DBHelper;
import com.selmedex.mrhelper.ui.common.BaseActivity;
import com.selmedex.mrhelper.ui.main.MainActivity;
import com.selmedex.mrhelper.ui.start.LoginActivity;
import com.selmedex.mrhelper.user.CurrentUserManager;
import com.selmedex.mrhelper.user.UserInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Issue 4: network layer, current user, caches and the per-user database as the app uses them. */
@RunWith(RobolectricTestRunner.class)
public class FoundationTest {

	@Before
	public void setUp() {
		// Besides starting the server once per JVM, this waits for RequestHelper's pool to drain,
		// so an earlier test's requests cannot land in this one.
		TestSupport.startServer();
	}

	@After
	public void tearDown() {
		// Undoes what logoutFromPageEndsSessionAndAnswersPage sets up: the open database and the
		// IM user.
		DBHelper.closeDbInstance();
		IMSDK.userLogout();
	}

	private static UserInfo login(int roleType) throws Exception {
		// A new mobile number on each call means no two tests share an account; roleType 0 is a
		// student and 1 is a teacher.
		UserInfo user = UserInfo.fromUserInfo(TestSupport.registerUser(TestSupport.newMobile(), "abc123", roleType));
		CurrentUserManager.setCurrentUser(user);
		return user;
	}

	/** Records each callback with whether it ran on the UI thread. */
	private static class Recorder implements RequestCallback {
		final List<String> events = new ArrayList<String>();
		ResponseEntity response;

		private void add(String name) {
			// Calls made off the main looper get an "@background" suffix, so the expected lists
			// below, which have no suffix, also assert delivery on the UI thread.
			events.add(name + (Looper.myLooper() == Looper.getMainLooper() ? "" : "@background"));
		}

		public void onStart() { add("start"); }
		public void onSuccess(ResponseEntity r) { response = r; add("success"); }
		public void onFailure(Exception e) { add("failure"); }
		public void onFinish() { add("finish"); }
		/**
		 * Only an unsuffixed "finish" counts, so a finish delivered on a background thread makes
		 * waitFor time out after about 10 s.
		 */
		boolean finished() { return events.contains("finish"); }
	}

	@Test
	public void requestReachesServerWithSessionAndCallbacksOnUiThreadInOrder() throws Exception {
		login(0);
		final Recorder ok = new Recorder();
		RequestHelper.sendAsyncRequest("/rest/business/user.do?method=queryClientUser", null, ok);
		TestSupport.waitFor(ok::finished);
		assertEquals(Arrays.asList("start", "success", "finish"), ok.events);
		assertTrue(ok.response.getOriginalText(), ok.response.isSuccess());
		// A newly registered student is expected to report zero credit.
		assertEquals(0, ok.response.getDataObject().getInt("credit")); // the student's counters

		final Recorder failed = new Recorder();
		// An unknown path must still get start and finish around the failure.
		RequestHelper.sendAsyncRequest("/rest/nothing.do?method=none", null, failed);
		TestSupport.waitFor(failed::finished);
		assertEquals(Arrays.asList("start", "failure", "finish"), failed.events);
	}

	@Test
	public void expiredSessionLogsOutAndOpensLogin() throws Exception {
		UserInfo user = login(1);
		// The same account logs in on another device: this device's session ends.
		TestSupport.post("/rest/auth.do?method=login", null, "mobile", user.getMobile(), "password", MD5.encrypt("abc123"),
				"role", "teacher");
		// The activity gives the app a screen to start the next screens from; shadowOf(activity)
		// then yields them one by one.
		Activity activity = Robolectric.buildActivity(BaseActivity.class).create().get();
		final Recorder rec = new Recorder();
		RequestHelper.sendAsyncRequest("/rest/business/sign.do?method=getSignInfo", null, rec);
		// The current user is cleared separately from the callbacks, so the wait covers both
		// rather than just finish.
		TestSupport.waitFor(() -> rec.finished() && CurrentUserManager.getCurrentUser() == null);
		assertEquals("SESSION_TIMEOUT", rec.response.getErrorCode());
		// Newest first: the login screen opens over the restarted main screen.
		assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void userCacheFollowsTheCurrentUser() throws Exception {
		UserInfo teacher = login(1);
		// The value is stored while the teacher is the current user.
		CacheManager.getUserCache().putCache("TEACHER_ORDER", "hasUnRead");
		login(0);
		// After switching to a new student the same key reads as null, and switching back restores
		// it, so the cache is kept per user.
		assertNull(CacheManager.getUserCache().getCache("TEACHER_ORDER"));
		CurrentUserManager.setCurrentUser(teacher);
		assertEquals("hasUnRead", CacheManager.getUserCache().getCache("TEACHER_ORDER"));
	}

	@Test
	public void logoutFromPageEndsSessionAndAnswersPage() throws Exception {
		UserInfo user = login(0);
		// The IM user and the database are set up as after a real login, so logout has both to
		// tear down.
		IMSDK.userLogined(new CurrentUser(user.getRoleId(), user.getSessionId()));
		DBHelper.openDbInstance();
		Activity activity = Robolectric.buildActivity(BaseActivity.class).create().get();
		final List<PluginResult> results = new ArrayList<PluginResult>();
		// The CallbackContext has no web view here and keeps each result that the page would have
		// received.
		CallbackContext page = new CallbackContext("logout1", null) {
			@Override
			public void sendPluginResult(PluginResult result) {
				results.add(result);
			}
		};
		CurrentUserManager.logout(page, activity);
		// Logout answers the page asynchronously, so the test waits for the first result.
		TestSupport.waitFor(() -> !results.isEmpty());

		// getStatus returns an int, hence the comparison with the ordinal.
		assertEquals(PluginResult.Status.OK.ordinal(), results.get(0).getStatus());
		assertNull(CurrentUserManager.getCurrentUser());
		assertNull(IMSDK.getCurrentUser());
		Intent main = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		// The restarted main screen carries role 0, matching the student who logged in.
		assertEquals(0, main.getIntExtra("role", -1));
		List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		assertEquals("logout", broadcasts.get(broadcasts.size() - 1).getAction());
		// The old session id is sent straight to the server to show that it no longer works.
		JSONObject after = TestSupport.post("/rest/business/user.do?method=queryClientUser", user.getSessionId());
		assertFalse(after.getBoolean("success"));
		assertEquals("SESSION_TIMEOUT", after.getString("errorCode"));
	}
}
