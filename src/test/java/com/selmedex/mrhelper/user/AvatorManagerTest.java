package com.selmedex.mrhelper.user;

import static org.junit.Assert.assertEquals;

import com.rennoren.im.network.URLConstants;
import com.selmedex.mrhelper.TestSupport;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J35: chat avatars fetched from the server for user ids and kept. */
@RunWith(RobolectricTestRunner.class)
public class AvatorManagerTest {

	@Test
	public void avatarsAreFetchedForUserIdsAndKept() throws Exception {
		JSONObject a = TestSupport.loginTeacher(); // the seed gave him an avatar
		JSONObject b = TestSupport.registerUser(TestSupport.newMobile(), "abc123", 0);
		CurrentUserManager.setCurrentUser(UserInfo.fromUserInfo(b));
		String ida = a.getString("roleId"), idb = b.getString("roleId"), avatar = a.getString("avatorId");
		AvatorManager.syncAvators(Arrays.asList(ida, idb), "chat-1");
		TestSupport.waitFor(() -> AvatorManager.getUserAvator(ida).equals(avatar));
		assertEquals(URLConstants.getImageThumbUrl(avatar), AvatorManager.getAvatorUri(ida));
		assertEquals("", AvatorManager.getAvatorUri(idb)); // no avatar: no url
	}
}
