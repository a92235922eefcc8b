/*
 * Drives PushReceiver with the broadcasts JPush sends, under Robolectric and against the test
 * server started in setUp. Each test begins logged in as a newly registered teacher, both in
 * CurrentUserManager and in IMSDK. One test sends chat messages from students through the server,
 * takes the push the server queued for the teacher and broadcasts it again, then checks the stored
 * message and the notification's ticker text. The others cover in-app notices that show a dialog
 * and open a web page, and a tapped notification that starts MainActivity. Every broadcast is
 * followed by idling the main looper so the receiver runs before the assertions.
 */
package com.selmedex.mrhelper.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.rennoren.im.IMSDK;
import com.rennoren.im.PushMessageProcessor;
import com.rennoren.im.db.MessageDB;
import com.rennoren.im.entities.CurrentUser;
import com.selmedex.mrhelper.R;
import com.selmedex.mrhelper.TestSupport;
import com.selmedex.mrhelper.common.cache.CacheManager;
import com.selmedex.mrhelper.ui.main.MainActivity;
import com.selmedex.mrhelper.ui.web.SimpleWebActivity;
import com.selmedex.mrhelper.user.CurrentUserManager;
import com.selmedex.mrhelper.user.UserInfo;

import cordova.UrlDictMapping;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** J19: JPush broadcasts reaching PushReceiver as the system delivers them. */
@RunWith(RobolectricTestRunner.class)
public class PushReceiverTest {

	/**
	 * The Robolectric application, used to send broadcasts and to read what it recorded: started
	 * activities, broadcast intents and system services.
	 */
	private Application app;
	/**
	 * The teacher's registration reply, whose session_id and roleId the server calls and the push
	 * lookup need.
	 */
	private JSONObject teacher;

	@Before
	public void setUp() {
		TestSupport.startServer();
		app = RuntimeEnvironment.getApplication();
		// Role 1 registers a teacher; the student senders below use role 0.
		teacher = TestSupport.registerUser(TestSupport.newMobile(), "abc123", 1);
		UserInfo info = UserInfo.fromUserInfo(teacher);
		CurrentUserManager.setCurrentUser(info);
		IMSDK.userLogined(new CurrentUser(info.getRoleId(), info.getSessionId()));
	}

	@Test
	public void imPushFetchesTheMessageAndNotifies() throws Exception {
		// Resets the IM notification counts, so the ticker's numbers start from this test's
		// messages.
		PushMessageProcessor.clearAllWorkgroupNotifications();
		JSONObject student = TestSupport.registerUser(TestSupport.newMobile(), "abc123", 0);
		String group = chat(student);
		pushFrom(student, group, "老师在吗");
		// The fetch that the push starts ends later than the idle in pushFrom, so the test polls
		// until the message is stored.
		TestSupport.waitFor(() -> MessageDB.selectLatestMessage(group) != null);
		assertEquals("老师在吗", MessageDB.selectLatestMessage(group).getContent());
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		TestSupport.waitFor(() -> shadowOf(notifications).size() == 1);
		// With one sender and one message, the ticker names the sender by mobile number, as in
		// "<mobile>发来1条消息".
		assertEquals(student.getString("mobile") + "发来1条消息", shadowOf(notifications).getAllNotifications().get(0).tickerText);

		// two chats unread: each further message counts once
		JSONObject other = TestSupport.registerUser(TestSupport.newMobile(), "abc123", 0);
		String otherGroup = chat(other);
		pushFrom(other, otherGroup, "在吗");
		pushFrom(student, group, "老师?");
		// Worked count: the student has now sent two messages and the other student one, so 2
		// senders and 3 messages give "2个人发来3条消息" in the single notification, still at index 0.
		TestSupport.waitFor(() -> "2个人发来3条消息".equals(shadowOf(notifications).getAllNotifications().get(0).tickerText));
		// each fetch ends by deleting what it got on the server: let that end within this test
		for (String chat : new String[] { group, otherGroup })
			TestSupport.waitFor(() -> TestSupport.post("/rest/business/chat.do?method=receiveMessage", teacher.optString("session_id"), "sender",
					chat, "timestamp", "0").optJSONObject("data").optJSONArray("list").length() == 0);
	}

	/**
	 * Opens a chat as the given student, addressed to the teacher's role id, and returns the
	 * server's groupId for it.
	 */
	private String chat(JSONObject student) throws Exception {
		return TestSupport.post("/rest/business/chat.do?method=createGroup", student.getString("session_id"), "receiver",
				teacher.getString("roleId")).getJSONObject("data").getString("groupId");
	}

	/** The student sends; the push that the server makes for the teacher reaches the app. */
	private void pushFrom(JSONObject student, String group, String text) throws Exception {
		TestSupport.post("/rest/business/chat.do?method=sendMessage", student.getString("session_id"), "receiverType", "group", "receiver",
				group, "contentType", "text", "content", text);
		// Exactly one push must be queued for the teacher's role id for this single send.
		List<String> pushes = server.AppServer.takePushes(teacher.getString("roleId"));
		assertEquals(1, pushes.size());
		// The push payload travels as EXTRA_EXTRA of a custom-message broadcast, the way JPush
		// hands it to the app.
		app.sendBroadcast(new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).putExtra(JPushInterface.EXTRA_EXTRA, pushes.get(0)));
		// Runs the receiver's onReceive and whatever it posts to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void teacherNoticesShowTheirTextFlagAndOpenTheirPage() throws Exception {
		// Each row is WebTag, page name, the query the page url must carry, and the unread-flag
		// key the notice sets, or null for none. Row 2 builds its query from the extras: orderId
		// 12 and orderStatus 1 plus the teacher's role id give "?id=12&orderStatus=1&roleId=…";
		// row 5 opens my_purse as a student page and sets no flag.
		String[][] notices = { { "1", "my_purse", "", "TEACHER_PURSE_ORDER" },
				{ "2", "teacherOrder", "?id=12&orderStatus=1&roleId=" + teacher.getString("roleId"), "TEACHER_ORDER" },
				{ "3", "evaluSugg", "", "TEACHER_EVELUATE" }, { "4", "suggestForMe", "", null }, { "5", "my_purse", "?roleType=student", null } };
		for (String[] n : notices) {
			// Broadcast intents pile up across iterations, so the update count is taken before
			// each notice and compared as a difference.
			int updates = updates();
			app.sendBroadcast(new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).putExtra(JPushInterface.EXTRA_MESSAGE, "通知" + n[0])
					.putExtra(JPushInterface.EXTRA_EXTRA, "{\"WebTag\":\"" + n[0] + "\",\"orderId\":\"12\",\"orderStatus\":\"1\"}"));
			shadowOf(Looper.getMainLooper()).idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			// Every notice, flagged or not, shows a dialog whose text is the push's EXTRA_MESSAGE.
			assertTrue(dialog.isShowing());
			assertEquals("通知" + n[0], ((TextView) dialog.findViewById(R.id.tv_content)).getText().toString());
			if (n[3] != null) {
				// A flagged notice stores "hasUnRead" under its key and sends exactly one
				// ACTION_USER_MESSAGE_UPDATE broadcast.
				assertEquals("hasUnRead", CacheManager.getUserCache().getCache(n[3]));
				assertEquals(updates + 1, updates());
			}
			// Confirming the dialog opens the notice's page in SimpleWebActivity.
			dialog.findViewById(R.id.btn_commit).performClick();
			Intent page = shadowOf(app).getNextStartedActivity();
			assertEquals(SimpleWebActivity.class.getName(), page.getComponent().getClassName());
			assertEquals(UrlDictMapping.getLocalHtml(n[1]) + n[2], page.getStringExtra("url"));
			// Opening the page clears the flag again.
			if (n[3] != null)
				assertNull(CacheManager.getUserCache().getCache(n[3]));
		}
	}

	@Test
	public void openedNotificationBringsMainUnlessItIsInFront() {
		// With MainActivity in front, opening a notification starts nothing.
		MainActivity.isForeground = true;
		app.sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED).putExtra(JPushInterface.EXTRA_NOTIFICATION_ID, 3));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedActivity());
		MainActivity.isForeground = false;
		app.sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED).putExtra(JPushInterface.EXTRA_NOTIFICATION_ID, 3));
		shadowOf(Looper.getMainLooper()).idle();
		Intent main = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		// The whole flag set is compared, so Main must carry exactly NEW_TASK and CLEAR_TOP and no
		// other flag.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, main.getFlags());
	}

	/**
	 * Counts every ACTION_USER_MESSAGE_UPDATE broadcast the app has sent since the test began, as
	 * the shadow application recorded them.
	 */
	private int updates() {
		int n = 0;
		for (Intent i : shadowOf(app).getBroadcastIntents())
			if (UserInfo.ACTION_USER_MESSAGE_UPDATE.equals(i.getAction()))
				n++;
		return n;
	}
}
