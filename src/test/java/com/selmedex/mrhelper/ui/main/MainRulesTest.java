/*
 * Robolectric checks of three rules through the app's own classes: UploadTask against the server
 * that TestSupport starts, AvatorManager's per-chat avatar and name store, and
 * TimeUtil.generateTimeStr's wording of a message time relative to now. The upload test needs the
 * server up and the static screen stack emptied first, and it reads the toast through
 * StartJobsTest.tip.
 */
package com.selmedex.mrhelper.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.selmedex.mrhelper.TestSupport;
import com.selmedex.mrhelper.common.network.UploadTask;
import com.selmedex.mrhelper.common.utils.TimeUtil;
import com.selmedex.mrhelper.ui.start.LoginActivity;
import com.selmedex.mrhelper.ui.start.StartJobsTest;
import com.selmedex.mrhelper.user.AvatorManager;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Rules the jobs rest on: an upload the server refuses, chat avatars and names, message times. */
@RunWith(RobolectricTestRunner.class)
public class MainRulesTest {

	@Test
	public void anUploadTheServerRefusesIsAFailureAndKeepsTheFile() throws Exception {
		// The server must be running before any UploadTask request, and clearScreens empties the
		// app's static activity stack that earlier tests filled.
		TestSupport.startServer();
		StartJobsTest.clearScreens();
		// A set-up LoginActivity gives a real Activity context and a files directory to hold the
		// clip.
		Activity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
		File clip = new File(screen.getFilesDir(), "clip.mp4");
		Files.write(clip.toPath(), new byte[] { 1, 2, 3 });
		// A one-element array lets the lambda record the answer, because a captured local must be
		// effectively final.
		final JSONObject[] result = new JSONObject[1];
		UploadTask.CallBack callback = r -> result[0] = r;
		// not logged in: the server answers success:false
		new UploadTask(screen, clip.getPath(), "/rest/business/chat.do?method=sendMessage", callback).execute();
		// The upload runs asynchronously, so the test waits for the toast. It then expects the
		// callback never to have fired and the clip to remain on disk.
		TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("上传失败！", StartJobsTest.tip());
		assertNull(result[0]);
		assertTrue(clip.exists());

		// This endpoint accepts the file without a login. The callback gets JSON with a non-empty
		// resourceId, and the clip no longer exists afterwards.
		new UploadTask(screen, clip.getPath(), "/resource/client.do?method=upload&fileType=media&fileName=clip.mp4", callback).execute();
		TestSupport.waitFor(() -> result[0] != null);
		assertFalse(result[0].optString("resourceId").isEmpty());
		assertFalse(clip.exists());
	}

	@Test
	public void aChatKeepsItsAvatarAndItsNameApart() {
		// Both values are stored under the same chat key "g1", so reading each one back shows that
		// one setter does not overwrite the other.
		AvatorManager.setChatAvator("g1", "img1");
		AvatorManager.setChatName("g1", "王老师");
		assertEquals("img1", AvatorManager.getChatAvator("g1"));
		assertEquals("王老师", AvatorManager.getChatName("g1"));
	}

	@Test
	public void messageTimesCompareTheWholeDate() {
		Calendar time = Calendar.getInstance();
		time.add(Calendar.MONTH, -1); // often the same day of the month, but not today
		// A month back, the full month-and-day form is expected, so a matching day of the month
		// alone must not count as today.
		assertEquals(new SimpleDateFormat("MM月dd日 HH:mm").format(time.getTime()), TimeUtil.generateTimeStr(time.getTimeInMillis()));
		time = Calendar.getInstance();
		time.add(Calendar.DAY_OF_MONTH, -1);
		// One calendar day back gives the 昨天 prefix before the hour and minute.
		assertEquals(new SimpleDateFormat("昨天 HH:mm").format(time.getTime()), TimeUtil.generateTimeStr(time.getTimeInMillis()));
		// The current instant gives the hour and minute only.
		assertEquals(new SimpleDateFormat("HH:mm").format(Calendar.getInstance().getTime()), TimeUtil.generateTimeStr(System.currentTimeMillis()));
	}
}
