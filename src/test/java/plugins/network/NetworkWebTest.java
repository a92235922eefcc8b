/*
 * Sends three posts through the network plug-in from a page. Two go to the test server, whose
 * whole JSON reply comes back after one leading character. One goes to a closed port and gets a
 * failure answer with a message.
 */
package plugins.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selmedex.mrhelper.TestSupport;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cordova.UrlDictMapping;
import cordova.WebPage;

/** J26: a page's post goes to the server and its whole answer comes back. */
@RunWith(RobolectricTestRunner.class)
public class NetworkWebTest {

	@Test
	public void postAnswersWithTheServersReply() throws Exception {
		TestSupport.startServer();
		WebPage page = WebPage.open(UrlDictMapping.getLocalHtml("allCatalog"));
		// A path starting with a slash reaches the server started above.
		String tree = page.await(page.exec("NetworkPlugin", "post", "/rest/category.do?method=listForCourse"));
		JSONObject reply = new JSONObject(tree.substring(1));
		assertTrue(reply.getBoolean("success"));
		assertEquals("语文", reply.getJSONObject("data").getJSONArray("list").getJSONObject(0).getString("name"));

		String mobile = TestSupport.newMobile();
		String sms = page.await(page.exec("NetworkPlugin", "post", "/rest/auth.do?method=sendSms",
				new JSONObject().put("mobile", mobile).put("type", "register")));
		assertTrue(new JSONObject(sms.substring(1)).getBoolean("success"));

		// Nothing listens on port 1, so the connection fails and the answer starts with F.
		assertEquals("Fs网络连接失败，请检查网络", page.await(page.exec("NetworkPlugin", "post", "http://127.0.0.1:1/rest")));
	}
}
