/*
 * Robolectric tests for the AppPlugin and NavButton actions that a page calls through the bridge.
 * Before each test the server is started, the current user and the cached city are cleared, and
 * the my_purse page is opened in a web screen. Each call goes through WebPage.exec, and the answer
 * is read with await as a status letter ("S" or "F") followed by Cordova's encoded payload.
 * Started screens are checked through the intents the page's activity fires, and results are
 * handed back by hand with receiveResult.
 */
package plugins.appmgmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.selmedex.mrhelper.R;
import com.selmedex.mrhelper.TestSupport;
import com.selmedex.mrhelper.common.cache.CacheManager;
import com.selmedex.mrhelper.ui.common.dialog.ConfirmDialog;
import com.selmedex.mrhelper.ui.main.fragment_stu.ActivesFragment;
import com.selmedex.mrhelper.ui.msg.ChatActivity;
import com.selmedex.mrhelper.ui.start.LoginActivity;
import com.selmedex.mrhelper.ui.teacher.TeacherListActivity;
import com.selmedex.mrhelper.ui.web.SimpleWebActivity;
import com.selmedex.mrhelper.user.CurrentUserManager;
import com.selmedex.mrhelper.user.Locate;
import com.selmedex.mrhelper.user.UserInfo;

import org.apache.cordova.CordovaWebView;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cordova.UrlDictMapping;
import cordova.WebPage;

/** J22, J23: AppPlugin and NavButton actions called from a page. */
@RunWith(RobolectricTestRunner.class)
public class AppmgmtWebTest {
	/**
	 * A new page is opened for each test, so the started-intent queue and the title bar start out
	 * empty.
	 */
	private WebPage page;

	@Before
	public void setUp() {
		TestSupport.startServer();
		CurrentUserManager.clearCurrentUser();
		// With no cached city, getLocate fails until a test puts a city back.
		CacheManager.getPublicDataCache().remove("current_city");
		page = WebPage.open(UrlDictMapping.getLocalHtml("my_purse") + "?roleType=student");
	}

	/**
	 * Registers a fresh mobile with the given role type and makes it the current user without
	 * using the login screen.
	 */
	private static UserInfo login(int roleType) {
		UserInfo user = UserInfo.fromUserInfo(TestSupport.registerUser(TestSupport.newMobile(), "abc123", roleType));
		CurrentUserManager.setCurrentUser(user);
		return user;
	}

	/**
	 * Takes the next started intent off the activity's queue, so each call returns a different
	 * intent.
	 */
	private Intent nextStarted() {
		return shadowOf(page.activity()).getNextStartedActivity();
	}

	@Test
	public void userServerAndCity() throws Exception {
		// With no current user the answer is an empty JSON object.
		assertEquals("S{}", page.await(page.exec("AppPlugin", "getCurrentUserInfo")));
		UserInfo user = login(0);
		// substring(1) drops the status letter and leaves the user's JSON.
		JSONObject info = new JSONObject(page.await(page.exec("AppPlugin", "getCurrentUserInfo")).substring(1));
		assertEquals(user.getUserId(), info.getString("userId"));
		assertEquals("Ss" + TestSupport.BASE, page.await(page.exec("AppPlugin", "getServerUrl")));

		// With no cached city, getLocate answers failure with the text false.
		assertEquals("Fsfalse", page.await(page.exec("AppPlugin", "getLocate")));
		assertEquals("S{}", page.await(page.exec("AppPlugin", "getSearchInfo")));
		// Only the first and third Locate values appear in the answers, as city and latlng.
		CacheManager.getPublicDataCache().putCache("current_city", new Locate("天津", "天津站", "117.20,39.13"));
		String city = "S{\"city\":\"天津\",\"latlng\":\"117.20,39.13\"}";
		assertEquals(city, page.await(page.exec("AppPlugin", "getLocate")));
		assertEquals(city, page.await(page.exec("AppPlugin", "getSearchInfo")));
	}

	@Test
	public void webScreensOpenCloseAndReturnData() {
		// The relative page is resolved under the asset www folder, and the trailing true becomes
		// the show_loading_on_start extra.
		assertEquals("SsOK", page.await(page.exec("AppPlugin", "showWebActivity", 1, "teacher.html?id=7", true)));
		Intent web = nextStarted();
		assertEquals(SimpleWebActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("file:///android_asset/www/teacher.html?id=7", web.getStringExtra("url"));
		assertTrue(web.getBooleanExtra("show_loading_on_start", false));
		// A full local URL given to showWebActivity2 is passed through unchanged.
		page.exec("AppPlugin", "showWebActivity2", 0, UrlDictMapping.getLocalHtml("other"));
		assertEquals(UrlDictMapping.getLocalHtml("other"), nextStarted().getStringExtra("url"));

		// a child page returns its data; with no data the child sends no intent and the parent reads ""
		String[] expected = { "Ss{\"resultCode\":3,\"data\":\"done\"}", "Ss{\"resultCode\":-1,\"data\":\"\"}" };
		// Given { 3, "done" }, the child returns resultCode 3 with that data; given no arguments,
		// it returns -1, which is RESULT_OK, and no intent.
		Object[][] childArgs = { { 3, "done" }, {} };
		for (int i = 0; i < 2; i++) {
			String id = page.exec("AppPlugin", "showWebActivityForResult", 1, "teacherOrder.html?id=1");
			Intent intent = nextStarted();
			// The child screen is built from the intent the parent started, so it loads the same
			// page URL.
			WebPage child = new WebPage(Robolectric.buildActivity(SimpleWebActivity.class, intent).setup().get());
			child.exec("AppPlugin", "closeActivityAndReturnData", childArgs[i]);
			Activity childActivity = child.activity();
			assertTrue(childActivity.isFinishing());
			assertEquals(i == 1, shadowOf(childActivity).getResultIntent() == null);
			// Robolectric does not link the two activities, so the child's code and intent are
			// passed to the parent here.
			shadowOf(page.activity()).receiveResult(intent, shadowOf(childActivity).getResultCode(), shadowOf(childActivity).getResultIntent());
			assertEquals(expected[i], page.await(id));
		}
		// closeActivity answers OK and finishes the page's own screen.
		assertEquals("SsOK", page.await(page.exec("AppPlugin", "closeActivity")));
		assertTrue(page.activity().isFinishing());
	}

	@Test
	public void nativeScreensLoginAndLogout() {
		// The extras come as a JSON string and reach the native screen as string extras, so true
		// arrives as "true".
		page.exec("AppPlugin", "showNativeActivity", "teacherList", "{\"url\":\"x\",\"show_loading_on_start\":true}");
		Intent list = nextStarted();
		assertEquals(TeacherListActivity.class.getName(), list.getComponent().getClassName());
		assertEquals("true", list.getStringExtra("show_loading_on_start"));

		String id = page.exec("AppPlugin", "showNativeActivityWithResult", "selectCity");
		Intent city = nextStarted();
		// The city screen's data extra comes back to the page as the callback's data.
		shadowOf(page.activity()).receiveResult(city, Activity.RESULT_OK, new Intent().putExtra("data", "天津"));
		assertEquals("Ss{\"resultCode\":-1,\"data\":\"天津\"}", page.await(id));

		page.exec("AppPlugin", "login");
		assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
		login(0);
		// logout answers OK and leaves no current user.
		assertEquals("SsOK", page.await(page.exec("AppPlugin", "logout")));
		assertNull(CurrentUserManager.getCurrentUser());
	}

	@Test
	public void tipsConfirmAndChat() throws Exception {
		page.exec("AppPlugin", "showTxtInfo", "已保存");
		// The tip is a toast with a custom view whose text sits in txt_msg.
		assertEquals("已保存", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.txt_msg)).getText().toString());
		// With "false" as the first argument, the toast carries the payment-failed icon.
		page.exec("AppPlugin", "showPayInfo", "false", "支付失败");
		View tip = ShadowToast.getLatestToast().getView();
		assertEquals("支付失败", ((TextView) tip.findViewById(R.id.txt_msg)).getText().toString());
		assertEquals(R.drawable.icon_pay_failed, shadowOf(((android.widget.ImageView) tip.findViewById(R.id.iv)).getDrawable()).getCreatedFromResId());

		String id = page.exec("AppPlugin", "showConfrimDialog", "确定取消订单吗？");
		ConfirmDialog confirm = (ConfirmDialog) ShadowDialog.getLatestDialog();
		assertEquals("确定取消订单吗？", ((TextView) confirm.findViewById(R.id.tv_content)).getText().toString());
		// A cancel click answers the pending callback with the text false.
		confirm.findViewById(R.id.btn_cancel).performClick();
		assertEquals("Ssfalse", page.await(id));

		JSONObject teacher = TestSupport.registerUser(TestSupport.newMobile(), "abc123", 1);
		login(0);
		// openChat needs a logged-in user; the chat screen is started asynchronously, so the next
		// step polls for its intent.
		page.exec("AppPlugin", "openChat", teacher.getString("roleId"), "李老师", "");
		// A one-slot array holds the intent, since the lambda cannot assign a local variable.
		Intent[] chat = new Intent[1];
		TestSupport.waitFor(() -> (chat[0] = nextStarted()) != null);
		assertEquals(ChatActivity.class.getName(), chat[0].getComponent().getClassName());
		assertEquals("李老师", chat[0].getStringExtra("target_name"));
	}

	@Test
	public void titleBarButtons() {
		Activity activity = page.activity();
		assertEquals("SsOK", page.await(page.exec("NavButton", "setNavTitleText", "我的钱包")));
		assertEquals("我的钱包", ((TextView) activity.findViewById(R.id.header_text)).getText().toString());

		// The button's text goes to btn_more and its onclick script runs as a javascript: URL when
		// clicked.
		assertEquals("SsOK", page.await(page.exec("NavButton", "addSingleNavButton", "{\"text\":\"提现\",\"onclick\":\"withdraw()\"}")));
		TextView more = (TextView) activity.findViewById(R.id.btn_more);
		assertEquals(View.VISIBLE, more.getVisibility());
		assertEquals("提现", more.getText().toString());
		more.performClick();
		assertEquals("javascript:withdraw()", shadowOf(page.web).getLastLoadedUrl());

		// The image button runs its onclick in the same way from btnImg.
		assertEquals("SsOK", page.await(page.exec("NavButton", "addImgNavButton", "{\"text\":\"more.png\",\"onclick\":\"menu()\"}")));
		View img = activity.findViewById(R.id.btnImg);
		assertEquals(View.VISIBLE, img.getVisibility());
		img.performClick();
		assertEquals("javascript:menu()", shadowOf(page.web).getLastLoadedUrl());

		// the activities tab has no title bar: the title is left as it is
		Bundle args = new Bundle();
		args.putString("url", UrlDictMapping.getLocalHtml("activeList"));
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		ActivesFragment tab = ActivesFragment.getInstance(args);
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commit();
		host.getSupportFragmentManager().executePendingTransactions();
		WebPage tabPage = new WebPage((CordovaWebView) tab.getView().findViewById(R.id.cordova_webview));
		// The call still answers OK even though the tab has no title bar.
		assertEquals("SsOK", tabPage.await(tabPage.exec("NavButton", "setNavTitleText", "活动")));
	}
}
