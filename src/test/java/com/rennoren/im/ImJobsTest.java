/*
 * Runs the IM flows end to end under Robolectric, against the in-process server that TestSupport
 * starts. The flows covered are: sending text, image and voice and receiving them as pushes;
 * failed sends and resends; being removed from a chat; the local store's counters and time labels;
 * and a chat that survives recreation and media errors. Each test logs a user in through loginAs,
 * which sets both the app user and the IM SDK user, and opens chats the way the contact list does.
 * Waits go through TestSupport.waitFor because sends, pushes and loads complete asynchronously.
 */
package com.rennoren.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.rennoren.im.audio.AudioRecorder;
import com.rennoren.im.db.MessageDB;
import com.rennoren.im.entities.CurrentUser;
import com.rennoren.im.entities.chat.MessageEntity;
import com.rennoren.im.entities.chat.WorkgroupEntity;
import com.rennoren.im.ui.AbsChatActivity;
import com.selmedex.mrhelper.R;
import com.selmedex.mrhelper.TestSupport;
import com.selmedex.mrhelper.application.PropertiesUtil;
import com.selmedex.mrhelper.ui.msg.ChatActivity;
import com.selmedex.mrhelper.ui.msg.fragment.ConversationFragment;
import com.selmedex.mrhelper.ui.msg.util.ChatUtil;
import com.selmedex.mrhelper.user.CurrentUserManager;
import com.selmedex.mrhelper.user.UserInfo;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;

import plugins.appmgmt.VideoShareTest;

/** IM jobs (J18/J19/J17 on the SDK side) through IMSDK and the app's chat classes, against the in-process server. */
@RunWith(RobolectricTestRunner.class)
public class ImJobsTest {

	/**
	 * Each test gets two fresh accounts, a with role 0 and b with role 1; new mobile numbers keep
	 * tests from sharing users.
	 */
	private JSONObject a, b;

	@Before
	public void setUp() throws Exception {
		TestSupport.startServer();
		a = TestSupport.registerUser(TestSupport.newMobile(), "abc123", 0);
		b = TestSupport.registerUser(TestSupport.newMobile(), "abc123", 1);
	}

	@Test
	public void textImageVoiceReachTheOtherUserAndPageBack() throws Exception {
		loginAs(a);
		ActivityController<ChatActivity> chatA = openChatWith(b);
		ChatActivity chat = chatA.get();
		// target_id is the conversation id that the store queries and push checks below are keyed
		// by.
		String wid = chat.getIntent().getStringExtra("target_id");

		sendText(chat, "你好");
		// a photo from the gallery
		chat.findViewById(R.id.btnUploadPic).performClick();
		// The gallery pick is answered directly with a small generated JPEG, so no real picker
		// runs.
		Intent gallery = shadowOf(chat).getNextStartedActivityForResult().intent;
		File photo = File.createTempFile("photo", ".jpg");
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		shadowOf(chat).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		waitSent(chat, 2);
		// voice: hold the speak button for more than a second
		chat.findViewById(R.id.btnVoice).performClick();
		View speak = chat.findViewById(R.id.btnSpeak);
		speak.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		// The shadow recorder writes nothing, so the test fills the recorder's current file itself
		// before release, giving the upload some content.
		FileOutputStream amr = new FileOutputStream((File) field(AudioRecorder.getInstance(), "mCurrFile"));
		amr.write("#!AMR\n voice".getBytes());
		amr.close();
		// Holding for just over a second gives the voice message an audio length of 1, which is
		// checked below.
		Thread.sleep(1100);
		speak.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		waitSent(chat, 3);
		chat.findViewById(R.id.btnText).performClick();
		for (int i = 1; i <= 8; i++) {
			sendText(chat, "t" + i);
		}
		// So far the order is: 你好 at 0, the image at 1, the voice at 2, then t1 to t8, eleven
		// messages in all.
		MessageEntity image = chat.getDataList().get(1), voice = chat.getDataList().get(2);
		assertEquals("image", image.getContentType());
		assertEquals(1, voice.getAudioLength());
		List<MessageEntity> stored = MessageDB.selectNewMessages(wid, 0, 100);
		assertEquals(11, stored.size());
		for (MessageEntity m : stored) {
			// Status 0 marks a message the server accepted; the next test shows -1 for a failed
			// one.
			assertEquals(0, m.getStatus());
		}
		chatA.pause().stop().destroy();

		// B: conversation list open, the server's pushes arrive as JPush broadcasts
		loginAs(b);
		FragmentActivity main = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		ConversationFragment conversations = ConversationFragment.getInstance(null);
		main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, conversations).commit();
		main.getSupportFragmentManager().executePendingTransactions();
		// The server queued one push per message for b, and each is delivered as the broadcast
		// JPush itself would send.
		List<String> pushes = server.AppServer.takePushes(b.getString("roleId"));
		assertEquals(11, pushes.size());
		for (String push : pushes) {
			main.sendBroadcast(new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).putExtra(JPushInterface.EXTRA_EXTRA, push));
		}
		final ListView list = (ListView) conversations.getView().findViewById(R.id.sm_conversation);
		// All eleven messages land in one conversation row, with an unread count of 11 and t8 as
		// its latest text.
		TestSupport.waitFor(() -> list.getAdapter().getCount() == 1 && ((WorkgroupEntity) list.getAdapter().getItem(0)).getUnreadMsgCount() == 11);
		assertEquals(wid, ((WorkgroupEntity) list.getAdapter().getItem(0)).getId());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("11", ((TextView) row.findViewById(R.id.txtUnreadCount)).getText().toString());
		assertEquals("t8", ((TextView) row.findViewById(R.id.txtRecentMsg)).getText().toString());
		assertEquals(11, IMSDK.countUnReadMsg());

		// B opens it: the latest page, read, then one older page
		list.performItemClick(null, 0, 0);
		// The item click starts the chat from the conversation list, and the test builds that
		// activity from the started intent.
		ChatActivity chatB = Robolectric.buildActivity(ChatActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		final List<MessageEntity> shown = chatB.getDataList();
		// Opening the chat loads the latest page of 10, that is messages 2 to 11: the image comes
		// first and the voice second, with inout 0 on b's side, while 你好 waits for the next page.
		TestSupport.waitFor(() -> shown.size() == 10);
		assertEquals(0, IMSDK.countUnReadMsg());
		assertEquals("image", shown.get(0).getContentType());
		assertEquals(image.getContent(), shown.get(0).getContent());
		assertEquals("audio", shown.get(1).getContentType());
		assertEquals(1, shown.get(1).getAudioLength());
		assertEquals(0, shown.get(1).getInout());
		scrollToTop(chatB);
		// The older page adds the one remaining message, 你好, at the top.
		TestSupport.waitFor(() -> shown.size() == 11);
		assertEquals("你好", shown.get(0).getContent());
	}

	@Test
	public void failedSendShowsMinusOneAndResends() throws Exception {
		loginAs(a);
		ChatActivity chat = openChatWith(b).get();
		// sProps is the static configuration from which PropertiesUtil reads the app server URL;
		// editing it redirects later requests without a restart.
		Properties config = (Properties) field(null, PropertiesUtil.class, "sProps");
		String url = config.getProperty("appserver.url");
		// The test expects nothing to answer at this local port, so the send fails.
		config.setProperty("appserver.url", "http://127.0.0.1:9/mrhelper");
		((EditText) chat.findViewById(R.id.txtMessage)).setText("掉线");
		chat.findViewById(R.id.btnSend).performClick();
		final MessageEntity msg = chat.getDataList().get(0);
		TestSupport.waitFor(() -> msg.getStatus() == -1);
		String wid = chat.getIntent().getStringExtra("target_id");
		assertEquals(-1, MessageDB.selectLatestMessage(wid).getStatus());
		ListView listView = chat.getListView();
		View row = listView.getAdapter().getView(1, null, listView); // position 0 is the header
		// A failed message shows the failure icon in its row.
		assertEquals(View.VISIBLE, row.findViewById(R.id.iconFailed).getVisibility());

		config.setProperty("appserver.url", url);
		row.findViewById(R.id.msgBubbleOut).performLongClick();
		Dialog options = ShadowDialog.getLatestDialog();
		ListView items = (ListView) options.findViewById(R.id.list);
		assertEquals(3, items.getAdapter().getCount()); // copy, delete, resend
		// Position 2 is resend. With the URL restored it succeeds, the stored status becomes 0 and
		// b gets exactly one push.
		items.performItemClick(null, 2, 2);
		TestSupport.waitFor(() -> msg.getStatus() == 0);
		assertEquals(0, MessageDB.selectLatestMessage(wid).getStatus());
		assertEquals(1, server.AppServer.takePushes(b.getString("roleId")).size());

		// offline again: loading new messages ends, a voice whose upload passed and a photo whose upload fails are failed
		config.setProperty("appserver.url", "http://127.0.0.1:9/mrhelper");
		// The broadcast makes the chat load new messages. With the server unreachable the load
		// ends, and the loading footer, the first child of the last adapter row, is hidden.
		chat.sendBroadcast(new Intent("com.mochasoft.tm.ACTION_WORKGROUP_MESSAGE_RECEIVED").putExtra("chatId", wid));
		View footer = ((ViewGroup) listView.getAdapter().getView(listView.getAdapter().getCount() - 1, null, listView)).getChildAt(0);
		TestSupport.waitFor(() -> footer.getVisibility() == View.GONE);
		File amr = File.createTempFile("voice", ".amr");
		FileUtils.writeStringToFile(amr, "#!AMR\n voice", "UTF-8");
		final MessageEntity voice = MessageSender.createNewAudioMessage(wid, amr.getPath(), 1);
		MessageDB.insertOutgoingMessage(voice);
		// The upload goes to the message server, which is still reachable, but the send to the app
		// server fails, so the voice ends with status -1.
		MessageSender.sendAudioMessage(voice, 1);
		TestSupport.waitFor(() -> voice.getStatus() == -1);
		assertEquals(-1, MessageDB.selectLatestMessage(wid).getStatus());
		String uploads = IMSDK.getInitParams().getMessageServerUrl();
		// Uploads now fail as well, so the picked photo fails before it can be sent.
		IMSDK.getInitParams().setMessageServerUrl("http://127.0.0.1:9/mrhelper");
		try {
			chat.findViewById(R.id.btnUploadPic).performClick();
			Intent gallery = shadowOf(chat).getNextStartedActivityForResult().intent;
			File photo = File.createTempFile("photo", ".jpg");
			ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", photo);
			shadowOf(chat).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
			final MessageEntity image = chat.getDataList().get(chat.getDataList().size() - 1);
			TestSupport.waitFor(() -> image.getStatus() == -1);
		} finally {
			IMSDK.getInitParams().setMessageServerUrl(uploads);
			config.setProperty("appserver.url", url);
		}
	}

	@Test
	public void removedFromTheChatClosesIt() throws Exception {
		loginAs(a);
		final ChatActivity chat = openChatWith(b).get();
		String wid = chat.getIntent().getStringExtra("target_id");
		// b removes a as a friend, so the next message a sends is refused.
		JSONObject removed = TestSupport.post("/rest/business/contact.do?method=removeFriend", b.getString("session_id"), "roleId", a.getString("roleId"));
		assertTrue(removed.getBoolean("success"));
		((EditText) chat.findViewById(R.id.txtMessage)).setText("还在吗");
		chat.findViewById(R.id.btnSend).performClick();
		// The refusal closes the chat and deletes the conversation from both the store and the
		// SDK.
		TestSupport.waitFor(() -> chat.isFinishing());
		assertTrue(!MessageDB.isExist(wid));
		assertNull(IMSDK.queryLatestMsgByConversationId(wid));
	}

	@Test
	public void storeKeepsUnreadAndTimeLabels() throws Exception {
		loginAs(a);
		// With no messages in g1, the earliest timestamp is -1.
		assertEquals(-1, MessageDB.selectEarlestMessageTimestamp("g1"));
		long t = System.currentTimeMillis() - 3600000;
		// The messages are dated one hour ago, then one minute and five minutes after that.
		long[] at = { t, t + 60000, t + 300000 };
		for (int i = 0; i < 3; i++) {
			MessageDB.insertIncomingMessage(incoming("m" + i, at[i]));
		}
		MessageDB.insertIncomingMessage(incoming("m0", t + 900000)); // a repeated id is ignored
		MessageEntity out = MessageSender.createNewTextMessage("g1", "mine", 1);
		MessageDB.insertOutgoingMessage(out);
		// Only the three distinct incoming messages count as unread; the outgoing one does not.
		assertEquals(3, MessageDB.countAllUnreadMessages());
		// The receiver timestamp is the newest incoming one, at[2]; the latest timestamp includes
		// the outgoing message created just now; the earliest is t.
		assertEquals(at[2], MessageDB.selecReceiverTimestamp("g1"));
		assertEquals(out.getTimestamp(), MessageDB.selecLastestMessageTimestamp("g1"));
		assertEquals(t, MessageDB.selectEarlestMessageTimestamp("g1"));

		Intent open = new Intent().putExtra("target_id", "g1").putExtra("target_name", "G");
		List<MessageEntity> shown = Robolectric.buildActivity(ChatActivity.class, open).setup().get().getDataList();
		// Three incoming messages plus the outgoing one.
		assertEquals(4, shown.size());
		assertNull(shown.get(0).getDisplayTime()); // one minute before the next message
		assertNotNull(shown.get(1).getDisplayTime()); // four minutes before the next
		assertNotNull(shown.get(3).getDisplayTime()); // the last
		assertEquals(0, MessageDB.countAllUnreadMessages()); // opening the chat reads it
	}

	/** The device's microphone: busy at the first try; stopping a recording fails, as right after its start. */
	@Implements(MediaRecorder.class)
	public static class Microphone extends ShadowMediaRecorder {
		/**
		 * busy starts true, so only the first prepare fails; released counts every release call
		 * for the check in the last test.
		 */
		static boolean busy = true;
		static int released;

		@Implementation
		protected void prepare() {
			if (busy) {
				busy = false;
				throw new IllegalStateException("microphone busy");
			}
			super.prepare();
		}

		@Implementation
		protected void stop() {
			throw new IllegalStateException("stop failed");
		}

		@Implementation
		protected void release() {
			// Counting releases lets the test check that each recorder is freed even when prepare
			// or stop throws.
			released++;
			super.release();
		}
	}

	@Test
	@Config(shadows = Microphone.class)
	public void chatFromAppContextOutlivesCameraRecreateAndMediaFailures() throws Exception {
		loginAs(a);
		// The group is created on the server directly, and IMSDK opens the chat from the
		// application context rather than from an activity.
		String group = TestSupport.post("/rest/business/chat.do?method=createGroup", a.getString("session_id"), "receiver", b.getString("roleId"))
				.getJSONObject("data").getString("groupId");
		IMSDK.openChatActivity(RuntimeEnvironment.getApplication(), group, "B", "");
		ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
		// the screen is recreated while the camera app is in front
		Robolectric.setupContentProvider(VideoShareTest.Media.class, "media");
		controller.get().findViewById(R.id.btnCamera).performClick();
		Intent camera = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
		// The camera result refers to the path in EXTRA_OUTPUT; the test writes a JPEG there
		// itself, then recreates the screen before the result arrives.
		String output = ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
		ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "jpg", new File(output));
		ChatActivity chat = controller.recreate().get();
		// The capture path survives recreation, so a result with no data still finds the photo.
		assertEquals(output, field(chat, AbsChatActivity.class, "mCameraCaptureFile"));
		shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null);
		final List<MessageEntity> shown = chat.getDataList();
		TestSupport.waitFor(() -> shown.size() == 1 && shown.get(0).getStatus() == 0);

		// the microphone is busy, then a press too short to record: nothing is sent, each recorder is freed
		chat.findViewById(R.id.btnVoice).performClick();
		View speak = chat.findViewById(R.id.btnSpeak);
		// On the first press prepare throws because the microphone is busy; on the second the
		// press is released at once and stop throws. Neither press sends anything, and both
		// recorders are released, hence 2.
		for (int i = 0; i < 2; i++) {
			speak.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
			speak.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		}
		assertEquals(1, shown.size());
		assertEquals(2, Microphone.released);

		// b's voice message whose file the server no longer has: it does not play
		TestSupport.post("/rest/business/chat.do?method=sendMessage", b.getString("session_id"), "receiverType", "group", "receiver", group,
				"contentType", "audio", "content", "gone", "audioDuration", "1");
		// b's audio message names a file the server does not have, and the broadcast makes a's
		// chat fetch it.
		chat.sendBroadcast(new Intent("com.mochasoft.tm.ACTION_WORKGROUP_MESSAGE_RECEIVED").putExtra("chatId", group));
		TestSupport.waitFor(() -> shown.size() == 2);
		ListView list = chat.getListView();
		// Adapter position 2 is b's voice message: 0 is the header and 1 is the photo.
		list.getAdapter().getView(2, null, list).findViewById(R.id.btnAudioIn).performClick();
		// Once the latest dialog is gone the playback attempt is over, and the message must not be
		// marked as playing.
		TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertFalse(shown.get(1).isAudioPlaying());
	}

	private static MessageEntity incoming(String id, long timestamp) throws Exception {
		// Builds minimal incoming JSON for group g1, with the id also used as the text.
		return MessageEntity.fromJson(new JSONObject().put("id", id).put("workgroupId", "g1").put("contentType", "text")
				.put("content", id).put("timestamp", timestamp));
	}

	private void loginAs(JSONObject user) {
		// Both the app's current user and the IM SDK user are set, so app code and SDK code see
		// the same account.
		UserInfo info = UserInfo.fromUserInfo(user);
		CurrentUserManager.setCurrentUser(info);
		IMSDK.userLogined(new CurrentUser(info.getRoleId(), info.getSessionId()));
	}

	/** As the contact list does: createGroup on the server, then the chat screen IMSDK starts. */
	private ActivityController<ChatActivity> openChatWith(JSONObject other) throws Exception {
		// createChatGroup starts the chat from the activity it is given, so the test reads the
		// started intent from that activity.
		final Activity contacts = Robolectric.buildActivity(Activity.class).setup().get();
		ChatUtil.createChatGroup(contacts, other.getString("roleId"), other.getString("mobile"), other.optString("avatorId"));
		// Group creation waits for the server, so the chat intent only appears after its answer.
		TestSupport.waitFor(() -> shadowOf(contacts).peekNextStartedActivity() != null);
		Intent intent = shadowOf(contacts).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(ChatActivity.class, intent).setup();
	}

	private void sendText(ChatActivity chat, String text) throws Exception {
		((EditText) chat.findViewById(R.id.txtMessage)).setText(text);
		chat.findViewById(R.id.btnSend).performClick();
		// The click adds the message to the list at once, so the current size is the count to wait
		// for, with its last item sent.
		waitSent(chat, chat.getDataList().size());
		Thread.sleep(2); // distinct server timestamps
	}

	private void waitSent(final ChatActivity chat, final int count) {
		TestSupport.waitFor(() -> chat.getDataList().size() == count && chat.getDataList().get(count - 1).getStatus() == 0);
	}

	/** The user scrolls the chat to its top: the list's scroll listener asks for older messages. */
	private void scrollToTop(ChatActivity chat) throws Exception {
		ListView listView = chat.getListView();
		// setSelection and idling the main looper lay the list out at its top; the list's own
		// scroll listener is then read by reflection from AbsListView and called with IDLE.
		listView.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		((AbsListView.OnScrollListener) field(listView, AbsListView.class, "mOnScrollListener"))
				.onScrollStateChanged(listView, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	private static Object field(Object owner, String name) throws Exception {
		// Uses the runtime class, so only fields declared on that exact class are found; the
		// three-argument form reaches fields of a superclass, and static fields when the owner is
		// null.
		return field(owner, owner.getClass(), name);
	}

	private static Object field(Object owner, Class<?> type, String name) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}
}
