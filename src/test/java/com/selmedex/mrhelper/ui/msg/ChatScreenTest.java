/*
 * Robolectric tests of ChatActivity as seen by user a, in a group that a opens with user b on the
 * server TestSupport starts. Messages reach the screen in three ways: b posts sendMessage, the
 * screen's own send paths run, or entities are added straight to the adapter's data list. Rows are
 * built through the list adapter by row, and the long-press menu is driven by choose. The
 * PlaceGeocoder shadow feeds a fixed address to the location flow.
 */
package com.selmedex.mrhelper.ui.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.rennoren.im.IMSDK;
import com.rennoren.im.entities.CurrentUser;
import com.rennoren.im.entities.chat.MessageEntity;
import com.rennoren.im.network.URLConstants;
import com.rennoren.im.network.UploadUtil;
import com.selmedex.mrhelper.R;
import com.selmedex.mrhelper.TestSupport;
import com.selmedex.mrhelper.ui.common.ViewImageActivity;
import com.selmedex.mrhelper.user.CurrentUserManager;
import com.selmedex.mrhelper.user.UserInfo;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import plugins.appmgmt.VideoShareTest;

/** J18 the chat screen's own parts: image viewer, voice playing, copy and delete, gallery and camera photo, location and its view. */
@RunWith(RobolectricTestRunner.class)
public class ChatScreenTest {

	/**
	 * Register answers for a (role argument 0) and b (role argument 1). Their session_id, roleId
	 * and mobile fields are read by setUp, send and openChat.
	 */
	private JSONObject a, b;
	/**
	 * Group id returned by createGroup. It is the conversation id used by openChat, send, outgoing
	 * and the IMSDK queries.
	 */
	private String group;

	@Before
	public void setUp() throws Exception {
		TestSupport.startServer();
		a = TestSupport.registerUser(TestSupport.newMobile(), "abc123", 0);
		b = TestSupport.registerUser(TestSupport.newMobile(), "abc123", 1);
		// a creates the group with b's roleId as receiver, and the new id comes back under
		// data.groupId.
		group = TestSupport.post("/rest/business/chat.do?method=createGroup", a.getString("session_id"), "receiver", b.getString("roleId"))
				.getJSONObject("data").getString("groupId");
		UserInfo info = UserInfo.fromUserInfo(a);
		CurrentUserManager.setCurrentUser(info);
		// The user is registered with both CurrentUserManager and IMSDK, and the IMSDK calls in
		// the tests (openChatActivity, queryLatestMsgByConversationId) run under this login.
		IMSDK.userLogined(new CurrentUser(info.getRoleId(), info.getSessionId()));
	}

	@Test
	public void incomingImageOpensViewerAndVoicePlays() throws Exception {
		File amr = File.createTempFile("voice", ".amr");
		write(amr, "#!AMR\n voice".getBytes());
		// The voice file is uploaded directly with fileType=audio, and its resourceId becomes the
		// audio message's content. Playing it must therefore fetch these same bytes, which the
		// length check further down confirms.
		String voiceId = new JSONObject(UploadUtil.getInstance().uploadFile(amr.getPath(),
				TestSupport.BASE + URLConstants.UPLOAD_FILE_RESOURSE + "&fileType=audio")).getJSONObject("data").getString("resourceId");
		send(b, "image", "img-1");
		send(b, "audio", voiceId);
		ChatActivity chat = openChat();
		List<MessageEntity> shown = chat.getDataList();
		// The two messages fetched from the server appear in send order: the image at index 0, the
		// voice at 1.
		TestSupport.waitFor(() -> shown.size() == 2);

		row(chat, 0).findViewById(R.id.imgDisplayerIn).performClick();
		Intent viewer = shadowOf(chat).getNextStartedActivity();
		assertEquals(ViewImageActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals("network", viewer.getStringExtra("source_type"));
		assertEquals(URLConstants.getImageThumbUrl("img-1"), viewer.getStringExtra("thumb_url"));
		assertEquals(URLConstants.getResourceUrl("img-1"), viewer.getStringExtra("image_url"));

		// Every media source reports a 1000 ms duration with no preparation delay, so playback can
		// start at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		row(chat, 1).findViewById(R.id.btnAudioIn).performClick();
		MessageEntity voice = shown.get(1);
		// Waits until the voice is downloaded to a local path and playing. It is then marked
		// played, and the incoming voice button shows an AnimationDrawable.
		TestSupport.waitFor(() -> voice.getLocalResFilePath() != null && voice.isAudioPlaying());
		assertEquals(amr.length(), new File(voice.getLocalResFilePath()).length());
		assertTrue(voice.isAudioPlayed());
		assertTrue(row(chat, 1).findViewById(R.id.btnAudioIn).getBackground() instanceof AnimationDrawable);
	}

	/** The host's geocoder knows one place. */
	@Implements(Geocoder.class)
	public static class PlaceGeocoder {
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int max) {
			Address place = new Address(Locale.CHINA);
			place.setAddressLine(0, "天津市南开区");
			place.setLocality("天津市");
			return Arrays.asList(place);
		}
	}

	@Test
	@Config(shadows = PlaceGeocoder.class)
	public void textCopiedDeletedPhotoAndLocationSentAndViewed() throws Exception {
		ChatActivity chat = openChat();
		List<MessageEntity> shown = chat.getDataList();
		// The plus button opens the extra box. Typed text brings up the send button, and sending
		// hides the box again.
		chat.findViewById(R.id.btn_plus).performClick();
		assertEquals(View.VISIBLE, chat.findViewById(R.id.boxMore).getVisibility());
		((EditText) chat.findViewById(R.id.txtMessage)).setText("复制我");
		assertEquals(View.VISIBLE, chat.findViewById(R.id.btnSend).getVisibility());
		chat.findViewById(R.id.btnSend).performClick();
		assertEquals(View.GONE, chat.findViewById(R.id.boxMore).getVisibility());
		// Status 0 is what the test treats as sent, matching the "sent voice" row used further
		// down.
		TestSupport.waitFor(() -> shown.size() == 1 && shown.get(0).getStatus() == 0);

		// long press: copy, then delete
		choose(row(chat, 0).findViewById(R.id.msgBubbleOut), 0, 2);
		ClipboardManager clip = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("复制我", clip.getText().toString());
		// The id is kept before the delete empties the list.
		String textId = shown.get(0).getId();
		choose(row(chat, 0).findViewById(R.id.msgBubbleOut), 1, 2);
		assertEquals(0, shown.size());
		MessageEntity latest = IMSDK.queryLatestMsgByConversationId(group);
		// The deleted text must not remain as the conversation's latest stored message. A null
		// latest is allowed for a conversation left with nothing.
		assertTrue(latest == null || !latest.getId().equals(textId));

		// a photo from the gallery, then the full-screen viewer of it
		File png = File.createTempFile("gallery", ".png");
		// A real 60×40 PNG, so the picked file decodes as an image.
		ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "png", png);
		chat.findViewById(R.id.btnUploadPic).performClick();
		Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The pick result carries a file Uri, as a gallery would.
		shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		// Size 1 again, because the text message was deleted before the photo was sent.
		TestSupport.waitFor(() -> shown.size() == 1 && shown.get(0).getStatus() == 0);
		assertEquals("image", shown.get(0).getContentType());
		row(chat, 0).findViewById(R.id.imgDisplayerOut).performClick();
		Intent local = shadowOf(chat).getNextStartedActivity();
		assertEquals("local_file", local.getStringExtra("source_type"));
		ViewImageActivity viewer = Robolectric.buildActivity(ViewImageActivity.class, local).setup().get();
		View full = viewer.findViewById(R.id.imageView);
		// The viewer loads the image asynchronously, so the tap waits until it is visible and the
		// main looper has nothing left to run.
		TestSupport.waitFor(() -> full.getVisibility() == View.VISIBLE && shadowOf(Looper.getMainLooper()).isIdle());
		full.performClick();
		assertTrue(viewer.isFinishing());

		// the current place as a location message, then its view
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager locations = (LocationManager) chat.getSystemService(Context.LOCATION_SERVICE);
		chat.findViewById(R.id.btnLBS).performClick();
		// The location is built for the best enabled provider, since getBestProvider is asked for
		// enabled providers only.
		Location here = new Location(locations.getBestProvider(new Criteria(), true));
		here.setLatitude(39.13);
		here.setLongitude(117.2);
		shadowOf(locations).simulateLocation(here);
		TestSupport.waitFor(() -> shown.size() == 2 && shown.get(1).getStatus() == 0);
		assertEquals("gps", shown.get(1).getContentType());
		// The content is "longitude,latitude": latitude 39.13 and longitude 117.2 give
		// "117.2,39.13", and the same string travels as the latlng extra.
		assertEquals("117.2,39.13", shown.get(1).getContent());
		row(chat, 1).findViewById(R.id.imgGpsOut).performClick();
		Intent map = shadowOf(chat).getNextStartedActivity();
		assertEquals("117.2,39.13", map.getStringExtra("latlng"));
		MapActivity mapScreen = Robolectric.buildActivity(MapActivity.class, map).setup().get();
		// MapActivity's first content child is its text view. It is expected to show the
		// PlaceGeocoder address line, a newline, then the coordinates.
		TextView shownPlace = (TextView) ((ViewGroup) mapScreen.findViewById(android.R.id.content)).getChildAt(0);
		TestSupport.waitFor(() -> shownPlace.getText().toString().equals("天津市南开区\n117.2,39.13"));
	}

	@Test
	public void cameraPhotoSentAndShown() throws Exception {
		// Registers the VideoShareTest.Media provider under authority "media", the authority of
		// MediaStore Uris, before the camera flow runs.
		Robolectric.setupContentProvider(VideoShareTest.Media.class, "media");
		ChatActivity chat = openChat();
		List<MessageEntity> shown = chat.getDataList();
		chat.findViewById(R.id.btnCamera).performClick();
		Intent camera = shadowOf(chat).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Writes a JPEG at the EXTRA_OUTPUT path the way a camera app would. The result then
		// carries no data Intent.
		ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "jpg", new File(output.getPath()));
		shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null);
		TestSupport.waitFor(() -> shown.size() == 1 && shown.get(0).getStatus() == 0);
		MessageEntity photo = shown.get(0);
		assertEquals("image", photo.getContentType());
		// Downloads the stored resource by the message's content id and compares its size with the
		// local file's.
		byte[] stored = IOUtils.toByteArray(new URL(URLConstants.getResourceUrl(photo.getContent())));
		assertEquals(new File(photo.getLocalResFilePath()).length(), stored.length);
		assertEquals("file://" + photo.getLocalResFilePath(), row(chat, 0).findViewById(R.id.imgDisplayerOut).getTag());
	}

	@Test
	public void imageStillSendingOpensAndFailedVoiceIsDrawn() throws Exception {
		ChatActivity chat = openChat();
		// Status 2 is a photo still sending. It has a local path but no uploaded content yet.
		MessageEntity photo = outgoing("image", 2);
		photo.setLocalResFilePath("/tmp/photo.png");
		// The three entities are added straight to the data list, so they sit at adapter positions
		// 1 to 3 after the header.
		chat.getDataList().addAll(Arrays.asList(photo, outgoing("audio", 0), outgoing("audio", -1)));
		row(chat, 0).findViewById(R.id.imgDisplayerOut).performClick();
		assertEquals("file:///tmp/photo.png", shadowOf(chat).getNextStartedActivity().getStringExtra("file_path"));

		ListView list = chat.getListView();
		View voice = list.getAdapter().getView(2, null, list); // a sent voice shows the still icon
		list.getAdapter().getView(3, voice, list); // the same row reused for a failed one
		// The check runs on the reused view, so it covers drawing a failed voice (status -1) over
		// a row that held a sent one.
		assertTrue(voice.findViewById(R.id.btnAudioOut).getBackground() instanceof AnimationDrawable);
	}

	private MessageEntity outgoing(String type, int status) {
		MessageEntity msg = new MessageEntity(group);
		// Inout 1 makes the row outgoing, which is why the tests look up the Out views.
		msg.setInout(1);
		msg.setContentType(type);
		msg.setStatus(status);
		return msg;
	}

	private ChatActivity openChat() throws Exception {
		Activity contacts = Robolectric.buildActivity(Activity.class).setup().get();
		// Opens the chat the way the app does: IMSDK.openChatActivity starts an Intent from a
		// plain activity, and that Intent is what builds ChatActivity. b's mobile is the third
		// argument.
		IMSDK.openChatActivity(contacts, group, b.getString("mobile"), "");
		return Robolectric.buildActivity(ChatActivity.class, shadowOf(contacts).getNextStartedActivity()).setup().get();
	}

	private void send(JSONObject from, String type, String content) throws Exception {
		JSONObject answer = TestSupport.post("/rest/business/chat.do?method=sendMessage", from.getString("session_id"), "receiverType", "group",
				"receiver", group, "contentType", type, "content", content, "audioDuration", "2");
		assertTrue(answer.getBoolean("success"));
		// A 2 ms pause after each post keeps consecutive messages out of the same millisecond.
		Thread.sleep(2);
	}

	/** The chat row of message index (the list's position 0 is its header). */
	private static View row(ChatActivity chat, int index) {
		ListView list = chat.getListView();
		// Adapter position is index + 1, so message 0 is drawn at position 1.
		return list.getAdapter().getView(index + 1, null, list);
	}

	/** Long-presses a message and picks an option of the menu that shows. */
	private static void choose(View message, int option, int options) {
		// The long click must be consumed, and the menu it opens is read from the latest dialog.
		assertTrue(message.performLongClick());
		ListView items = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
		assertEquals(options, items.getAdapter().getCount());
		items.performItemClick(null, option, option);
		// Runs the work the item click posted to the main looper within 10 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
	}

	private static void write(File file, byte[] bytes) throws Exception {
		FileOutputStream out = new FileOutputStream(file);
		out.write(bytes);
		out.close();
	}
}
