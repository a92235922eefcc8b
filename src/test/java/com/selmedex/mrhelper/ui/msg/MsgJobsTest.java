/*
 * Robolectric tests of the messages tab and the photo post screen. The first test registers a
 * student and two teachers on the server TestSupport starts, creates one group per teacher with
 * one text in the first, and logs the student in. It then hosts MsgFragment in a bare
 * FragmentActivity and reaches ContactFragment and ConversationFragment through their static
 * fragment fields to open chats, count receivers, and remove conversations and friends by swipe
 * and long press. The second test drives SendPhotoActivity's grid and checks that SendTxtActivity
 * shows its text field.
 */
package com.selmedex.mrhelper.ui.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.photoselector.model.PhotoModel;
import com.photoselector.ui.PhotoSelectorActivity;
import com.rennoren.im.IMSDK;
import com.rennoren.im.db.MessageDB;
import com.rennoren.im.entities.CurrentUser;
import com.rennoren.im.entities.chat.WorkgroupEntity;
import com.selmedex.mrhelper.Manifest;
import com.selmedex.mrhelper.R;
import com.selmedex.mrhelper.TestSupport;
import com.selmedex.mrhelper.entites.Contacts;
import com.selmedex.mrhelper.ui.common.ViewImageActivity;
import com.selmedex.mrhelper.ui.main.fragment_stu.MsgFragment;
import com.selmedex.mrhelper.ui.msg.fragment.ContactFragment;
import com.selmedex.mrhelper.ui.msg.fragment.ConversationFragment;
import com.selmedex.mrhelper.user.CurrentUserManager;
import com.selmedex.mrhelper.user.UserInfo;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

/** J17 the messages tab (conversations and contacts) and J33 the photo and text post screens. */
@RunWith(RobolectricTestRunner.class)
public class MsgJobsTest {

	@Test
	public void messagesTabListsOpensAndRemoves() throws Exception {
		TestSupport.startServer();
		JSONObject s = TestSupport.registerUser(TestSupport.newMobile(), "abc123", 0);
		JSONObject t1 = TestSupport.registerUser(TestSupport.newMobile(), "abc123", 1);
		JSONObject t2 = TestSupport.registerUser(TestSupport.newMobile(), "abc123", 1);
		// post returns the answer's data object, so groupId is read from it directly.
		String g1 = post(t1, "/rest/business/chat.do?method=createGroup", "receiver", s.getString("roleId")).getString("groupId");
		String g2 = post(t2, "/rest/business/chat.do?method=createGroup", "receiver", s.getString("roleId")).getString("groupId");
		// Only g1 gets a message, so only opening t1's chat has anything to fetch.
		post(t1, "/rest/business/chat.do?method=sendMessage", "receiverType", "group", "receiver", g1, "contentType", "text", "content", "老师好");
		// The login happens after the server setup, so the tab loads as s.
		loginAs(s);

		// added while the activity is created, as MainActivity adds its tabs
		ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).create();
		host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, MsgFragment.getInstance(null)).commit();
		// the tab is drawn before the server answers the reload that MsgFragment.onResume asks for
		host.start().visible();
		// Settling after visible lets the first layout run before resume starts the reload.
		settle();
		host.resume();
		settle();
		final ListView contacts = (ListView) ContactFragment.fragment.getView().findViewById(R.id.sm_contact);
		final ListView conversations = (ListView) ConversationFragment.fragment.getView().findViewById(R.id.sm_conversation);
		// Three contact rows: one titled 我的老师 at position 0, then the teachers with t1 at position
		// 1.
		TestSupport.waitFor(() -> contacts.getAdapter().getCount() == 3);
		assertEquals("我的老师", name(contacts, 0));
		assertEquals(t1.getString("mobile"), name(contacts, 1));
		// No conversations are listed yet, even though g1 holds a message, and the empty view is
		// shown.
		assertEquals(0, conversations.getAdapter().getCount());
		assertEquals(View.VISIBLE, ConversationFragment.fragment.getView().findViewById(R.id.nocontent).getVisibility());

		// a contact opens its chat through createGroup; the chat fetches what the teacher sent
		for (int i = 1; i <= 2; i++) {
			contacts.performItemClick(null, i, i);
			// The chat starts only after createGroup answers, so the test peeks until it appears
			// and then takes it.
			TestSupport.waitFor(() -> shadowOf(host.get()).peekNextStartedActivity() != null);
			Intent open = shadowOf(host.get()).getNextStartedActivity();
			assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
			assertEquals(i == 1 ? g1 : g2, open.getStringExtra("target_id"));
			ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, open).setup();
			if (i == 1)
				TestSupport.waitFor(() -> chat.get().getDataList().size() == 1);
			// Each chat is torn down before the next contact opens its own.
			chat.pause().stop().destroy();
		}
		host.pause().resume();
		settle();
		// after a pause and resume, one receiver of remove_friend, for the app's own senders only
		int removers = 0;
		// Every registered receiver with remove_friend must require LAUNCH_RECEIVER, and any other
		// receiver with that action fails the test. Exactly one must remain after the pause and
		// resume.
		for (ShadowApplication.Wrapper w : shadowOf(host.get().getApplication()).getRegisteredReceivers())
			if (w.intentFilter.hasAction("remove_friend") && Manifest.permission.LAUNCH_RECEIVER.equals(w.broadcastPermission))
				removers++;
			else
				assertFalse(w.intentFilter.hasAction("remove_friend"));
		assertEquals(1, removers);
		// Both chats have been opened, so both groups are now listed as conversations.
		assertEquals(2, conversations.getAdapter().getCount());
		// The row is found by group id, because the test does not rely on the list's order.
		View row = conversations.getAdapter().getView(position(conversations, g1), null, conversations);
		assertEquals(t1.getString("mobile"), ((TextView) row.findViewById(R.id.name)).getText().toString());
		assertEquals("老师好", ((TextView) row.findViewById(R.id.txtRecentMsg)).getText().toString());

		// swipe a conversation away
		swipeAndTapMenu(conversations, position(conversations, g2));
		settle();
		assertEquals(1, conversations.getAdapter().getCount());
		// The swipe removal also deletes g2 from the local message store.
		assertFalse(MessageDB.isExist(g2));

		// long press removes a friend, and with it the friend's conversations
		contacts.getOnItemLongClickListener().onItemLongClick(contacts, null, 1, 1);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_commit).performClick();
		TestSupport.waitFor(() -> contacts.getAdapter().getCount() == 2);
		assertEquals(t2.getString("mobile"), name(contacts, 1));
		// Removing t1 also drops the g1 conversation, leaving the list empty with its empty view
		// shown.
		TestSupport.waitFor(() -> conversations.getAdapter().getCount() == 0);
		assertFalse(MessageDB.isExist(g1));
		assertEquals(View.VISIBLE, ConversationFragment.fragment.getView().findViewById(R.id.nocontent).getVisibility());

		// the swipe menu removes the other one
		swipeAndTapMenu(contacts, 1);
		// The count falls to 0, the 我的老师 row included, and the server's SList for s is empty too.
		TestSupport.waitFor(() -> contacts.getAdapter().getCount() == 0);
		assertEquals(View.VISIBLE, ContactFragment.fragment.getView().findViewById(R.id.nocontent).getVisibility());
		assertEquals(0, post(s, "/rest/business/contact.do?method=list").getJSONArray("SList").length());
	}

	@Test
	public void photoPostPicksShowsDeletesAndViews() throws Exception {
		// This test needs no server: it works only on local temp files.
		SendPhotoActivity send = Robolectric.buildActivity(SendPhotoActivity.class).setup().get();
		GridView grid = (GridView) send.findViewById(R.id.nsg_photo);
		settle();
		// At first the grid holds only the add tile, and tapping it asks PhotoSelectorActivity for
		// at most 9 photos.
		assertEquals(1, grid.getChildCount());
		grid.getChildAt(0).findViewById(R.id.item_img).performClick();
		Intent pick = shadowOf(send).getNextStartedActivityForResult().intent;
		assertEquals(PhotoSelectorActivity.class.getName(), pick.getComponent().getClassName());
		assertEquals(9, pick.getIntExtra("key_max", 0));
		// Two empty temp files serve as the picked photos. Two photos plus the add tile make 3
		// children.
		String a = File.createTempFile("photo", ".jpg").getPath(), b = File.createTempFile("photo", ".jpg").getPath();
		shadowOf(send).receiveResult(pick, Activity.RESULT_OK,
				new Intent().putExtra("photos", new ArrayList<PhotoModel>(Arrays.asList(new PhotoModel(a), new PhotoModel(b)))));
		settle();
		assertEquals(3, grid.getChildCount());

		// A long press shows the delete buttons on the photos only. The add tile keeps its button
		// GONE.
		grid.getChildAt(0).findViewById(R.id.item_img).performLongClick();
		settle();
		assertEquals(View.VISIBLE, grid.getChildAt(1).findViewById(R.id.btn_del).getVisibility());
		assertEquals(View.GONE, grid.getChildAt(2).findViewById(R.id.btn_del).getVisibility()); // the add tile
		// Deleting the first photo leaves b and the add tile.
		grid.getChildAt(0).findViewById(R.id.btn_del).performClick();
		settle();
		assertEquals(2, grid.getChildCount());

		// A plain tap hides the delete buttons and opens b in the viewer, with its bare path in
		// file_path.
		grid.getChildAt(0).findViewById(R.id.item_img).performClick();
		settle();
		assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.btn_del).getVisibility());
		Intent view = shadowOf(send).getNextStartedActivity();
		assertEquals(ViewImageActivity.class.getName(), view.getComponent().getClassName());
		assertEquals("local_file", view.getStringExtra("source_type"));
		assertEquals(b, view.getStringExtra("file_path"));

		SendTxtActivity txt = Robolectric.buildActivity(SendTxtActivity.class).setup().get();
		assertTrue(txt.findViewById(R.id.et_txt).isShown());
	}

	private static JSONObject post(JSONObject user, String path, String... kv) throws Exception {
		JSONObject answer = TestSupport.post(path, user.getString("session_id"), kv);
		// The whole answer is the failure message, so a refused request shows what the server
		// said.
		assertTrue(answer.toString(), answer.getBoolean("success"));
		return answer.getJSONObject("data");
	}

	private static void loginAs(JSONObject user) {
		UserInfo info = UserInfo.fromUserInfo(user);
		CurrentUserManager.setCurrentUser(info);
		IMSDK.userLogined(new CurrentUser(info.getRoleId(), info.getSessionId()));
	}

	/** Runs what is due on the main looper, layout passes included. */
	private static void settle() {
		// Idles for 100 ms of main looper time, enough for the posted and delayed work these tests
		// wait on.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private static String name(ListView contacts, int position) {
		return ((Contacts) contacts.getAdapter().getItem(position)).getUserName();
	}

	private static int position(ListView conversations, String id) {
		// Linear search by group id. A missing id fails with an AssertionError.
		for (int i = 0; i < conversations.getAdapter().getCount(); i++)
			if (((WorkgroupEntity) conversations.getAdapter().getItem(i)).getId().equals(id))
				return i;
		throw new AssertionError("no conversation " + id);
	}

	/** Slides the row left by a finger until its menu shows, then taps the menu's first button. */
	private static void swipeAndTapMenu(ListView list, int position) {
		settle();
		// The child index is the adapter position minus the first visible position, so the row
		// must be on screen.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		// Starts 10 px from the right edge at the row's vertical middle. Ten moves of 40 px, 10 ms
		// apart, carry the finger 400 px left, and the up event lands at x − 400.
		float x = list.getWidth() - 10, y = row.getTop() + row.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++)
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - i * 40, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x - 400, y, 0));
		// A positive horizontal scroll on the row shows its menu has slid into view.
		assertTrue(row.getScrollX() > 0);
		// The tap reuses the starting x, which now lies over the revealed menu.
		list.dispatchTouchEvent(MotionEvent.obtain(t + 200, t + 200, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t + 200, t + 250, MotionEvent.ACTION_UP, x, y, 0));
		settle();
	}
}
