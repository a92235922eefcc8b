/*
 * Drives each dialog plug-in from a page opened on the unpaid order view. A test calls exec, finds
 * the newest dialog through the static helpers, fills or clicks its views and awaits the page's
 * answer by callback id. Toast text is read from the app's own toast layout. The refund test also
 * starts the test server and registers a user, so the plug-in's request can succeed or be refused.
 */
package plugins.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selmedex.mrhelper.R;
import com.selmedex.mrhelper.TestSupport;
import com.selmedex.mrhelper.ui.web.SimpleWebActivity;
import com.selmedex.mrhelper.user.CurrentUserManager;
import com.selmedex.mrhelper.user.UserInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cordova.UrlDictMapping;
import cordova.WebPage;

/** J24: each dialog plug-in shows its dialog and answers the page; the refund goes to the server. */
@RunWith(RobolectricTestRunner.class)
public class DialogsWebTest {
	private WebPage page;

	@Before
	public void setUp() {
		page = WebPage.open(UrlDictMapping.getLocalHtml("courseindent") + "?type=unpaid");
	}

	private static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	private static String text(int id) {
		return ((TextView) dialog().findViewById(id)).getText().toString();
	}

	private static String toast() {
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.txt_msg)).getText().toString();
	}

	private static void click(int id) {
		dialog().findViewById(id).performClick();
	}

	@Test
	public void loadingShowsAndHides() {
		assertEquals("SsOK", page.await(page.exec("DialogPlugin", "showLoading", "正在提交")));
		// The loading dialog belongs to the activity, so hideLoading is checked on the same object
		// that showLoading showed.
		Dialog loading = ((SimpleWebActivity) page.activity()).getLoadingDialog();
		assertTrue(loading.isShowing());
		assertEquals("正在提交", ((TextView) loading.findViewById(R.id.txt_msg)).getText().toString());
		assertEquals("SsOK", page.await(page.exec("DialogPlugin", "hideLoading")));
		assertFalse(loading.isShowing());
	}

	@Test
	public void payAndSignIn() {
		String pay = page.exec("DialogPayPlugin", "showDialog");
		((EditText) dialog().findViewById(R.id.et_pay)).setText(" 123456 ");
		click(R.id.btn_commit);
		// The padded input comes back as "123456", so the plug-in trims it before answering.
		assertEquals("Ss123456", page.await(pay));

		String sign = page.exec("DialogSignInPlugin", "showDialog", "3");
		((EditText) dialog().findViewById(R.id.et_num)).setText("9");
		// Typing more than the limit of 3 replaces the value with 3 and shows a toast. The plus
		// button at the limit only warns, and one press of minus leaves 2, which is the value
		// signed.
		assertEquals("3", text(R.id.et_num));
		assertEquals("不能大于3", toast());
		click(R.id.btnAdd);
		assertEquals("最大值为3", toast());
		click(R.id.btnDesc);
		click(R.id.btn_sign);
		assertEquals("Ss2", page.await(sign));
	}

	@Test
	public void refundReachesTheServer() throws Exception {
		TestSupport.startServer();
		CurrentUserManager.setCurrentUser(UserInfo.fromUserInfo(TestSupport.registerUser(TestSupport.newMobile(), "abc123", 0)));
		// The order id carries System.nanoTime, so each run sends an order the server has not
		// seen. A, B, C and D appear in that order in the dialog text.
		JSONObject order = new JSONObject("{\"orderId\":\"R" + System.nanoTime() + "\",\"A\":10,\"B\":4,\"C\":600,\"D\":360}");
		String id = page.exec("DialogRefundPlugin", "showDialog", order);
		assertEquals("您的课程一共10课时，您已经上课4个课时，总价为600,您可退的金额为360元", text(R.id.tv_content));
		((EditText) dialog().findViewById(R.id.et_content)).setText("时间冲突");
		click(R.id.btn_commit);
		assertEquals("SsOK", page.await(id));
		assertEquals("申请退款发送成功~", toast());

		// the same order again: the server refuses and the page is not answered
		String again = page.exec("DialogRefundPlugin", "showDialog", order);
		click(R.id.btn_commit);
		TestSupport.waitFor(() -> "申请退款发送失败~".equals(toast()));
		assertNull(page.result(again));
	}

	@Test
	public void orderOptionAndCourseClose() throws Exception {
		String order = page.exec("DialogOrderPlugin", "showDialog", new JSONObject(
				"{\"avatar\":\"1\",\"name\":\"张三\",\"sexy\":\"M\",\"type\":\"一对一\",\"courseName\":\"代数\",\"date\":\"2015-06-01\",\"orderNO\":\"N1\",\"remain\":\"5\"}"));
		assertEquals("订单号： N1", text(R.id.orderNo));
		assertEquals("剩余课时： 5", text(R.id.times));
		click(R.id.commit);
		assertEquals("SsOK", page.await(order));

		String option = page.exec("DialogOptionPlugin", "showOption", "选择课程",
				new JSONArray("[{\"categoryStr\":\"数学\",\"name\":\"代数\"},{\"categoryStr\":\"语文\",\"name\":\"作文\"}]"));
		assertEquals("选择课程", text(R.id.title));
		ListView list = (ListView) dialog().findViewById(R.id.list);
		// Position 1 picks the second entry. The page gets its index, and the toast joins its
		// category and name with a hyphen.
		list.performItemClick(null, 1, 1);
		assertEquals("Sn1", page.await(option));
		assertEquals("语文-作文", toast());

		String close = page.exec("DialogCourseClosePlugin", "showDialog", "B");
		assertEquals("(课程关闭后，可在“已关闭”栏目重新进行课程发布哦)", text(R.id.content));
		// Cancelling the close dialog answers false.
		click(R.id.btn_cancel);
		assertEquals("Ssfalse", page.await(close));
	}
}
