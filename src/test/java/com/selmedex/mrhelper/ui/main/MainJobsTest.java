/*
 * Exercises MainActivity and its tab fragments under Robolectric against the server replacement
 * started in setUp. Helpers make up every test: login registers a user and stores it in
 * CurrentUserManager and IMSDK, controller or main builds the activity with a "role" extra, tab
 * and click perform a click and then idle the main looper, answer presses a button of the latest
 * dialog, and opened reads the next started activity. Tabs are reached through the fragments'
 * static fragment fields, so each test works on the activity it built last. The current user, IM
 * login, guide state and database are static, so tearDown resets them between tests.
 */
package com.selmedex.mrhelper.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.rennoren.im.IMSDK;
import com.rennoren.im.entities.CurrentUser;
import com.selmedex.mrhelper.R;
import com.selmedex.mrhelper.TestSupport;
import com.selmedex.mrhelper.common.cache.CacheManager;
import com.selmedex.mrhelper.common.guide.GuideCache;
import com.selmedex.mrhelper.common.guide.GuideManager;
import com.selmedex.mrhelper.common.utils.ActivityUtil;
import com.selmedex.mrhelper.db.DBHelper;
import com.selmedex.mrhelper.entites.CourseCategory;
import com.selmedex.mrhelper.entites.Teacher;
import com.selmedex.mrhelper.ui.main.fragment_stu.ActivesFragment;
import com.selmedex.mrhelper.ui.main.fragment_stu.CirclesFragment;
import com.selmedex.mrhelper.ui.main.fragment_stu.HomeFragment;
import com.selmedex.mrhelper.ui.main.fragment_stu.MeFragment;
import com.selmedex.mrhelper.ui.main.fragment_teacher.SettingFragment;
import com.selmedex.mrhelper.ui.main.fragment_teacher.TeacherFragment;
import com.selmedex.mrhelper.ui.start.LoginActivity;
import com.selmedex.mrhelper.ui.start.StartJobsTest;
import com.selmedex.mrhelper.user.CurrentUserManager;
import com.selmedex.mrhelper.user.Locate;
import com.selmedex.mrhelper.user.Role;
import com.selmedex.mrhelper.user.UserInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.cordova.CordovaWebView;
import org.junit.After;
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

import cordova.UrlDictMapping;

/** J3, J6, J7 and J12-J16: the main screen, its tabs and what they open, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class MainJobsTest {

	/**
	 * The Robolectric application, for system services and broadcasts.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/** A geocoder that places every fix in Beijing. */
	@Implements(Geocoder.class)
	public static class BeijingGeocoder {
		@Implementation
		protected List<Address> getFromLocation(double lat, double lng, int max) {
			// One Beijing address for any coordinates and any max, so the located city can differ
			// from a cached one.
			Address address = new Address(Locale.CHINA);
			address.setLocality("北京市");
			address.setAddressLine(0, "北京市东城区");
			return Arrays.asList(address);
		}
	}

	@Before
	public void setUp() {
		TestSupport.startServer();
		StartJobsTest.clearScreens();
	}

	@After
	public void tearDown() {
		// The guide manager, IM login and database handle live in statics and would otherwise
		// carry into the next test.
		GuideManager.getInstance(null).onDestory();
		IMSDK.userLogout();
		DBHelper.closeDbInstance();
	}

	/**
	 * Role 0 gives a student and 1 a teacher, who see five and three tabs. Each call registers a
	 * new mobile, so users never collide across tests.
	 */
	static UserInfo login(int role) {
		UserInfo user = UserInfo.fromUserInfo(TestSupport.registerUser(TestSupport.newMobile(), "abc123", role));
		CurrentUserManager.setCurrentUser(user);
		IMSDK.userLogined(new CurrentUser(user.getRoleId(), user.getSessionId()));
		return user;
	}

	private ActivityController<MainActivity> controller(int role) {
		// setup() takes the activity through create, start and resume; the "role" extra picks the
		// tab set it builds.
		return Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("role", role)).setup();
	}

	private MainActivity main(int role) {
		return controller(role).get();
	}

	/**
	 * Labels of the tab bar's children in order; each child must be a TextView.
	 */
	private static List<String> tabs(MainActivity main) {
		ViewGroup bar = (ViewGroup) main.findViewById(R.id.ttabs);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < bar.getChildCount(); i++) names.add(((TextView) bar.getChildAt(i)).getText().toString());
		return names;
	}

	private static void tab(MainActivity main, int index) {
		((ViewGroup) main.findViewById(R.id.ttabs)).getChildAt(index).performClick();
		// Tab switches and their fragment transactions complete only once the main looper runs its
		// queued work.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void click(View root, int id) {
		root.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Answers the latest ConfirmDialog. */
	private static void answer(boolean yes) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// yes presses btn_commit, no presses btn_cancel; a dialog that is not showing fails the
		// test first.
		dialog.findViewById(yes ? R.id.btn_commit : R.id.btn_cancel).performClick();
	}

	/** The activity started last, as a page: its class and url extra. */
	private static String opened(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		String url = intent.getStringExtra("url");
		// Each call consumes one started activity. The regex strips the package from the short
		// class name, so ".ui.web.SimpleWebActivity" gives "SimpleWebActivity", and a url extra
		// follows after one space.
		return intent.getComponent().getShortClassName().replaceAll(".*\\.", "") + (url == null ? "" : " " + url);
	}

	private static String page(String name) {
		// What opened returns for a local page shown in SimpleWebActivity, before any query.
		return "SimpleWebActivity " + UrlDictMapping.getLocalHtml(name);
	}

	private void fixAt(double lng, double lat) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLongitude(lng);
		fix.setLatitude(lat);
		// The fix reaches location listeners as a GPS update; note longitude is given first.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
	}

	private static void guidesShown() {
		// Marks all seven guide keys as seen, so no overlay covers the views the tests click.
		for (String key : new String[] { GuideCache.HOME_GUIDE_1, GuideCache.HOME_GUIDE_2, GuideCache.HOME_GUIDE_3, GuideCache.HOME_GUIDE_4,
				GuideCache.TEACHER_GUIDE_1, GuideCache.TEACHER_GUIDE_2, GuideCache.TEACHER_GUIDE_3 })
			GuideCache.setGuide(key, "true");
	}

	/** Whether a guide overlay lies over the screen (the guide's view is the last child of the window's decor). */
	private static boolean guideShown(Activity activity) {
		// Guides appear after a delay, so 700 ms of main-looper time pass before the check.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		// Only the topmost decor child's class name is checked, for "TourGuide".
		return decor.getChildAt(decor.getChildCount() - 1).getClass().getName().contains("TourGuide");
	}

	@Test
	public void j3_tabSetsFollowTheRole_changeRoleSwitchesOnTheServer() {
		UserInfo student = login(0);
		ActivityController<MainActivity> controller = controller(0);
		MainActivity main = controller.get();
		// A student gets five tabs, with 我的 at index 4.
		assertEquals(Arrays.asList("首页", "消息", "圈子", "活动", "我的"), tabs(main));
		assertTrue(MainActivity.isForeground);
		controller.pause();
		// isForeground follows the activity's resume and pause.
		assertFalse(MainActivity.isForeground);
		controller.resume();
		tab(main, 4);
		assertFalse(MeFragment.fragment.isHidden());
		assertTrue(HomeFragment.fragment.isHidden());
		Configuration land = new Configuration(main.getResources().getConfiguration());
		land.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(land); // the screen stays: its tabs can't be rebuilt without it
		assertSame(main, controller.get());

		// changeRole goes through the server, so the test polls until the teacher tabs appear.
		main.changeRole(Role.TEACHER);
		TestSupport.waitFor(() -> tabs(main).size() == 3);
		assertEquals(Arrays.asList("老师", "消息", "设置"), tabs(main));
		UserInfo teacher = CurrentUserManager.getCurrentUser();
		assertEquals("teacher", teacher.getRoleType());
		// The user stays the same while the role id changes, and the IM login now uses the
		// teacher's role id.
		assertEquals(student.getUserId(), teacher.getUserId());
		assertNotEquals(student.getRoleId(), teacher.getRoleId());
		assertEquals(teacher.getRoleId(), IMSDK.getCurrentUser().getUid());

		// change swaps the tab set with only an idle, with no server answer to wait for.
		main.change(Role.STUDENT);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(5, tabs(main).size());
		// A new intent with role 1 rebuilds the teacher tabs on the same activity.
		controller.newIntent(new Intent(app, MainActivity.class).putExtra("role", 1));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, tabs(main).size());
	}

	/** The process ended: the system makes the tabs again through their no-arg constructors; they still work. */
	@Test
	public void j3_tabsThatTheSystemMakesAgainWork() {
		guidesShown();
		UserInfo student = login(0);
		ActivityController<MainActivity> controller = controller(0);
		// Visits tabs 1 to 4 so each exists before recreate rebuilds them.
		for (int i = 1; i < 5; i++) tab(controller.get(), i);
		controller.recreate();
		View screen = controller.get().getWindow().getDecorView();
		ListView contacts = (ListView) screen.findViewById(R.id.sm_contact); // the messages tab's page
		int count = contacts.getAdapter().getCount();
		// A teacher opens a chat with the student, so the rebuilt messages tab has one more
		// contact to find.
		TestSupport.post("/rest/business/chat.do?method=createGroup", TestSupport.registerUser(TestSupport.newMobile(), "abc123", 1)
				.optString("session_id"), "receiver", student.getRoleId());
		// Resuming reloads the contacts; the count must grow past the one taken before.
		controller.pause().resume();
		TestSupport.waitFor(() -> contacts.getAdapter().getCount() > count);
		click(screen, R.id.kefu); // the home tab's service icon
		click(screen, R.id.btn_change); // the me tab
		// Declines the role switch the me tab's button asks about, so the user stays a student.
		answer(false);
		controller.pause().stop().destroy();

		// The same for a teacher, whose rebuilt settings tab at index 2 then logs out.
		login(1);
		controller = controller(1);
		tab(controller.get(), 2);
		controller.recreate();
		MainActivity main = controller.get();
		click(main.getWindow().getDecorView(), R.id.logout); // the settings tab
		answer(true);
		TestSupport.waitFor(() -> CurrentUserManager.getCurrentUser() == null);
		// A logged-out user gets the five student tabs again.
		assertEquals(5, tabs(main).size());
		controller.pause().stop().destroy();
	}

	@Test
	public void j6_logoutFromTheMeTab_andOnAnExpiredSession() {
		guidesShown();
		UserInfo user = login(0);
		MainActivity main = main(0);
		tab(main, 4);
		click(MeFragment.fragment.getView(), R.id.logout);
		answer(true);
		// Logout answers asynchronously; afterwards the IM login is gone too.
		TestSupport.waitFor(() -> CurrentUserManager.getCurrentUser() == null);
		assertNull(IMSDK.getCurrentUser());
		// The old session no longer works on the server.
		assertEquals("SESSION_TIMEOUT", TestSupport.post("/rest/business/user.do?method=queryClientUser", user.getSessionId()).optString("errorCode"));
		// The home tab now shows its login panel to the guest.
		assertEquals(View.VISIBLE, HomeFragment.fragment.getView().findViewById(R.id.unLogined).getVisibility());

		// the guest logs in again from the home panel, after a visit to another tab: as a student the panel hides;
		// as a teacher the tabs change before the login screen's result comes back
		loginFromHome(main, R.id.loginStu, user.getMobile());
		assertEquals(View.GONE, HomeFragment.fragment.getView().findViewById(R.id.unLogined).getVisibility());
		tab(main, 4);
		click(MeFragment.fragment.getView(), R.id.logout);
		answer(true);
		TestSupport.waitFor(() -> CurrentUserManager.getCurrentUser() == null);
		// This teacher account is not registered in this test, so it must already exist on the
		// server replacement.
		loginFromHome(main, R.id.loginTea, "13900000001");
		assertEquals(Arrays.asList("老师", "消息", "设置"), tabs(main));

		// a session that the server ended: the user is logged out, Main comes back and the login screen opens
		login(1);
		LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Called as for a session the server ended, with a LoginActivity in front.
		ActivityUtil.sessionTimeout(screen);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("您已从其他设备登录", StartJobsTest.tip());
		assertNull(CurrentUserManager.getCurrentUser());
		// Two activities start in no fixed order, so both are read and compared as a set.
		assertTrue(Arrays.asList(opened(screen), opened(screen)).containsAll(Arrays.asList("MainActivity", "LoginActivity")));
	}

	/** From 圈子 back to 首页, then the panel's button and the login screen that it opens. */
	private static void loginFromHome(MainActivity main, int button, String mobile) {
		// Visits 圈子 and comes back before the panel is used.
		tab(main, 2);
		tab(main, 0);
		click(HomeFragment.fragment.getView(), button);
		Intent request = shadowOf(main).getNextStartedActivity();
		// Built from the very intent Main started, so the login screen sees its extras.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, request).setup().get();
		((TextView) login.findViewById(R.id.et_account)).setText(mobile);
		((TextView) login.findViewById(R.id.et_password)).setText("abc123");
		login.findViewById(R.id.btn_login).performClick();
		// Login answers asynchronously and finishes the screen when done.
		TestSupport.waitFor(login::isFinishing);
		// Hands the login screen's result to Main as onActivityResult would receive it.
		shadowOf(main).receiveResult(request, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void j7_homeLoadsBannersCategoriesTeachersAndSignIn_cachesThem_andOpensItsPages() {
		guidesShown();
		login(0);
		MainActivity main = main(0);
		View home = HomeFragment.fragment.getView();
		// The home tab's search and teacher list use this fix; the list url below shows it taken
		// as 天津市.
		fixAt(117.20, 39.13);
		ListView teachers = (ListView) home.findViewById(R.id.lv_teacher);
		GridView grid = (GridView) home.findViewById(R.id.nsgv);
		ViewPager banner = (ViewPager) ((ViewGroup) home.findViewById(R.id.layout_banner)).getChildAt(0);
		// Banners, categories and teachers load separately, so all three are awaited.
		TestSupport.waitFor(() -> teachers.getAdapter().getCount() > 0 && grid.getAdapter().getCount() == 8 && banner.getAdapter() != null);
		assertEquals(3, banner.getAdapter().getCount());
		assertEquals("更多", ((CourseCategory) grid.getAdapter().getItem(7)).getName());
		// more than 8 categories: 7 and "更多" are cached (a real list, not a view of one)
		List<CourseCategory> cached = (List<CourseCategory>) CacheManager.getPublicDataCache().getCache("HOME_COURSE_LIST");
		assertEquals(8, cached.size());
		// The 更多 entry's image is given by this resource name.
		assertEquals("demo:ic_home_more.png", cached.get(7).getResId());
		assertEquals(3, ((List<?>) CacheManager.getPublicDataCache().getCache("HOME_BANNER_LIST")).size());
		// The cached teacher list matches the list shown.
		assertEquals(teachers.getAdapter().getCount(), ((List<?>) CacheManager.getPublicDataCache().getCache("HOME_TEACHER_LIST")).size());
		assertEquals(View.GONE, home.findViewById(R.id.unLogined).getVisibility());

		TextView signStr = (TextView) home.findViewById(R.id.signStr);
		click(home, R.id.ll_signup);
		// The sign-in label changes only once the server answers.
		TestSupport.waitFor(() -> "已签到".equals(signStr.getText().toString()));
		assertEquals("签到成功", StartJobsTest.tip());

		click(home, R.id.tv_search);
		Intent search = shadowOf(main).getNextStartedActivity();
		// The search gets the fix as two doubles joined by a comma, so 117.20 prints as 117.2.
		assertEquals("117.2,39.13", search.getStringExtra("mLatlng"));
		click(home, R.id.tv_city);
		assertEquals("CitySelectActivity", opened(main));
		click(home, R.id.map);
		assertEquals("TeacherMapActivity", opened(main));
		click(home, R.id.btnMore);
		// The teacher-list url instead keeps two decimals, "117.20,39.13", and names the located
		// city.
		assertEquals("TeacherListActivity " + UrlDictMapping.getLocalHtml("teacher_li") + "?city=天津市&query=&latlng=117.20,39.13", opened(main));
		teachers.getAdapter().getView(0, null, teachers).findViewById(R.id.layoutContent).performClick();
		assertTrue(opened(main).startsWith("TeacherDetailActivity " + UrlDictMapping.getLocalHtml("teacher") + "?id="));
		grid.getAdapter().getView(0, null, grid).performClick();
		// The first category's code 01 goes into the page's query.
		assertEquals(page("catalog_detail") + "?code=01", opened(main));
		grid.getAdapter().getView(7, null, grid).performClick();
		// The last cell, 更多, opens the full catalog.
		assertEquals(page("allCatalog"), opened(main));
		((View) banner.getAdapter().instantiateItem(banner, 0)).performClick();
		// The first banner opens activity 1.
		assertEquals(page("active") + "?id=1", opened(main));

		// a city picked by hand: the recommended teachers are those of that city
		click(home, R.id.tv_city);
		// The city picker's result carries the city in "data".
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("data", "北京市"));
		// The first recommended teacher changes once that city's list loads.
		TestSupport.waitFor(() -> "王老师".equals(((Teacher) teachers.getAdapter().getItem(0)).getTeacherName()));
	}

	@Test
	@Config(shadows = BeijingGeocoder.class)
	public void j7_theLocatedCityIsTakenOnlyWhenTheUserAgrees() {
		guidesShown();
		// A city is already cached, so a different located city makes the screen ask before
		// replacing it.
		CacheManager.getPublicDataCache().putCache("current_city", new Locate("天津市", "天津市", "117.20,39.13"));
		main(0);
		// The fix is in Beijing, and BeijingGeocoder names Beijing for it.
		fixAt(116.40, 39.90);
		TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null);
		answer(false);
		// Declined, so the cached city stays.
		assertEquals("天津市", ((Locate) CacheManager.getPublicDataCache().getCache("current_city")).getCity());

		MainActivity main = main(0);
		// Clears the old dialog so the wait below finds only the new one.
		ShadowDialog.reset();
		fixAt(116.40, 39.90);
		TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null);
		answer(true);
		assertEquals("北京市", ((Locate) CacheManager.getPublicDataCache().getCache("current_city")).getCity());
		// The city label carries a trailing space after the name.
		assertEquals("北京市 ", ((TextView) HomeFragment.fragment.getView().findViewById(R.id.tv_city)).getText().toString());
	}

	@Test
	public void j12_meTabShowsTheStudent_refreshesAfterAnEdit_andOpensItsRows() {
		UserInfo user = login(0);
		user.setUserName("旧名"); // the copy kept here is older than the server's profile
		CurrentUserManager.setCurrentUser(user);
		MainActivity main = main(0);
		tab(main, 4);
		View me = MeFragment.fragment.getView();
		TextView name = (TextView) me.findViewById(R.id.tv_username);
		// The tab first shows the stored copy.
		assertEquals("旧名", name.getText().toString());
		TextView credit = (TextView) me.findViewById(R.id.credit);
		// The counters load from the server; a new student has 0 credits.
		TestSupport.waitFor(() -> "0".equals(credit.getText().toString()));
		// a sign-in elsewhere; the student-role broadcast reloads the counters
		TestSupport.post("/rest/business/sign.do?method=sign", user.getSessionId());
		app.sendBroadcast(new Intent(UserInfo.ACTION_USER_ROLE_STUDENT));
		// The counter goes from 0 to 5 after the one sign-in.
		TestSupport.waitFor(() -> "5".equals(credit.getText().toString()));

		click(me, R.id.rl_user);
		Intent profile = shadowOf(main).getNextStartedActivity();
		assertEquals(UrlDictMapping.getLocalHtml("personnel_save"), profile.getStringExtra("url"));
		// Coming back from the profile page with RESULT_OK reloads the profile from the server.
		shadowOf(main).receiveResult(profile, Activity.RESULT_OK, new Intent());
		TestSupport.waitFor(() -> name.getText().toString().isEmpty()); // the server's (no name given)
		// The reloaded profile is stored as the current user too.
		assertEquals("", CurrentUserManager.getCurrentUser().getUserName());

		click(me, R.id.rl_course_ing);
		assertEquals(page("courseindent") + "?type=doing", opened(main));
		click(me, R.id.rl_change_mobile);
		assertEquals(page("changeMyPhone") + "?tel=" + user.getMobile(), opened(main));
		click(me, R.id.rl_check_update);
		// The update check finds no newer version and says so in a tip.
		assertEquals("当前已是最新版本", StartJobsTest.tip());
		click(me, R.id.rl_about);
		// The about page is opened with "view" set.
		assertTrue(shadowOf(main).getNextStartedActivity().getBooleanExtra("view", false));
		click(me, R.id.btn_change);
		answer(true);
		// Accepting the switch moves to the teacher tabs.
		TestSupport.waitFor(() -> tabs(main).size() == 3);
		assertEquals("teacher", CurrentUserManager.getCurrentUser().getRoleType());
	}

	@Test
	public void j13_teacherTabShowsEarningsBadgesAndRedDots_andGatesRowsOnACompleteProfile() throws Exception {
		guidesShown();
		UserInfo user = login(1);
		MainActivity main = main(1);
		View teacher = TeacherFragment.fragment.getView();
		TextView money = (TextView) teacher.findViewById(R.id.tv_money);
		// Earnings load from the server; a new teacher has none.
		TestSupport.waitFor(() -> "0.0元".equals(money.getText().toString()));
		assertEquals("", ((TextView) teacher.findViewById(R.id.tv_order_num)).getText().toString()); // no "(0)"
		assertEquals("老师", ((TextView) teacher.findViewById(R.id.level)).getText().toString());
		ImageView info = (ImageView) teacher.findViewById(R.id.tab_info);
		// The badge image is checked by resource id; the complete teacher below gets a different
		// one.
		assertEquals(R.drawable.teacher_home_superscript_dws, shadowOf(info.getDrawable()).getCreatedFromResId());
		click(teacher, R.id.rl_publish_course);
		assertEquals("需完善基本信息和认证信息！", StartJobsTest.tip());
		// An incomplete profile blocks the row: a tip shows and nothing starts.
		assertNull(shadowOf(main).getNextStartedActivity());

		// a push marked a new order: the red dot shows until the orders page is opened
		CacheManager.getUserCache().putCache("TEACHER_ORDER", "hasUnRead");
		// The update broadcast makes the tab read the flag again.
		app.sendBroadcast(new Intent(UserInfo.ACTION_USER_MESSAGE_UPDATE));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, teacher.findViewById(R.id.dot2).getVisibility());
		click(teacher, R.id.ll_order);
		// Opening orders hides the dot at once.
		assertEquals(View.GONE, teacher.findViewById(R.id.dot2).getVisibility());
		Intent orders = shadowOf(main).getNextStartedActivity();
		assertEquals(UrlDictMapping.getLocalHtml("teachOrder"), orders.getStringExtra("url"));

		// a student opened a chat with him meanwhile: back on the tab it reloads
		TestSupport.post("/rest/business/chat.do?method=createGroup", TestSupport.registerUser(TestSupport.newMobile(), "abc123", 0)
				.optString("session_id"), "receiver", user.getRoleId());
		// Returning from orders reloads the tab.
		shadowOf(main).receiveResult(orders, Activity.RESULT_OK, new Intent());
		TextView students = (TextView) teacher.findViewById(R.id.tv_stu_num);
		// The student count reads " (1)", with a leading space.
		TestSupport.waitFor(() -> " (1)".equals(students.getText().toString()));
		TestSupport.waitForRequests(); // the profile reload stores the teacher: let it land before the switch

		click(teacher, R.id.btn_change);
		answer(true);
		// Accepting the switch moves to the five student tabs.
		TestSupport.waitFor(() -> tabs(main).size() == 5);
		assertEquals("student", CurrentUserManager.getCurrentUser().getRoleType());

		// the seed's teacher has a complete profile: his tab opens his own page
		UserInfo complete = UserInfo.fromUserInfo(TestSupport.loginTeacher());
		CurrentUserManager.setCurrentUser(complete);
		MainActivity hisMain = main(1);
		View his = TeacherFragment.fragment.getView();
		ImageView hisInfo = (ImageView) his.findViewById(R.id.tab_info);
		// Polls until the badge has loaded and is the complete-profile image.
		TestSupport.waitFor(() -> hisInfo.getDrawable() != null && shadowOf(hisInfo.getDrawable()).getCreatedFromResId() == R.drawable.teacher_home_superscript_tdsh);
		click(his, R.id.rl_view);
		Intent self = shadowOf(hisMain).getNextStartedActivity();
		assertTrue(self.getBooleanExtra("is_teacher_self", false));
		// For role id R the url ends "?roleType=teacher&isMy=my&id=R".
		assertEquals(UrlDictMapping.getLocalHtml("teacher") + "?roleType=teacher&isMy=my&id=" + complete.getRoleId(), self.getStringExtra("url"));

		// back from his page he switches to the student tabs before the tab's reload answers: the answer finds the tab gone
		UserInfo student = UserInfo.fromUserInfo(TestSupport.registerUser(TestSupport.newMobile(), "abc123", 0));
		shadowOf(hisMain).receiveResult(self, Activity.RESULT_OK, new Intent());
		Thread.sleep(500); // the answers are on their way; the main thread takes them later
		CurrentUserManager.setCurrentUser(student); // as the switch's answer stores it
		hisMain.change(Role.STUDENT);
		// Runs the tab removal now, before the pending answers reach the main thread.
		hisMain.getSupportFragmentManager().executePendingTransactions();
		TestSupport.waitForRequests();
		// The late answers must not replace the stored student.
		assertEquals(student.getRoleId(), CurrentUserManager.getCurrentUser().getRoleId());
	}

	@Test
	public void j14_settingsRowsUpdateCheckAboutAndLogout() {
		UserInfo user = login(1);
		MainActivity main = main(1);
		// Index 2 is 设置 among a teacher's tabs.
		tab(main, 2);
		View settings = SettingFragment.fragment.getView();
		click(settings, R.id.rl_password);
		assertEquals(page("password"), opened(main));
		click(settings, R.id.rl_guide);
		// The guide row opens newCourseTeacher.
		assertEquals(page("newCourseTeacher"), opened(main));
		click(settings, R.id.rl_change_mobile);
		// The user's mobile goes into the change page's query.
		assertEquals(page("changeMyPhone") + "?tel=" + user.getMobile(), opened(main));
		click(settings, R.id.rl_check_update);
		assertEquals("当前已是最新版本", StartJobsTest.tip());
		click(settings, R.id.aboutus);
		assertTrue(shadowOf(main).getNextStartedActivity().getBooleanExtra("view", false));
		click(settings, R.id.logout);
		answer(true);
		TestSupport.waitFor(() -> CurrentUserManager.getCurrentUser() == null);
		// Logged out, Main falls back to the five student tabs and the IM user is cleared.
		assertEquals(5, tabs(main).size());
		assertNull(IMSDK.getCurrentUser());
	}

	@Test
	public void j15_circlesAndActivitiesTabsLoadTheirPages() throws Exception {
		login(0);
		MainActivity main = main(0);
		tab(main, 3);
		View actives = ActivesFragment.fragment.getView();
		// Each of these tabs loads its local page into its Cordova web view when first shown.
		assertEquals(UrlDictMapping.getLocalHtml("activeList"), shadowOf((WebView) actives.findViewById(R.id.cordova_webview)).getLastLoadedUrl());
		tab(main, 2);
		View circles = CirclesFragment.fragment.getView();
		assertEquals(UrlDictMapping.getLocalHtml("circleIndex"), shadowOf((WebView) circles.findViewById(R.id.cordova_webview)).getLastLoadedUrl());
		click(circles, R.id.btn_all);
		// The all button opens circle as a student page.
		assertEquals(page("circle") + "?roleType=student", opened(main));

		// the process's first web view stays hidden under Cordova's splash until 2 s after its page finished;
		// the role switch removes the tab meanwhile
		CordovaWebView web = (CordovaWebView) circles.findViewById(R.id.cordova_webview);
		// Puts the web view in the state Cordova's splash leaves it in.
		web.setVisibility(View.INVISIBLE);
		// Drives the page's start and finish through the view's client, which is where the delayed
		// reveal begins.
		shadowOf(web).getWebViewClient().onPageStarted(web, UrlDictMapping.getLocalHtml("circleIndex"), null);
		shadowOf(web).getWebViewClient().onPageFinished(web, UrlDictMapping.getLocalHtml("circleIndex"));
		// The switch to teacher tabs removes the circles tab before that reveal.
		main.changeRole(Role.TEACHER);
		TestSupport.waitFor(() -> tabs(main).size() == 3);
		// A one-element array, so the lambda can set it.
		Throwable[] crash = { null };
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e); // the app's handler exits
		Thread.sleep(2500); // real time: Cordova's thread sleeps 2 s
		shadowOf(Looper.getMainLooper()).idle();
		// The delayed reveal must not have thrown after the tab was removed.
		assertNull(crash[0]);
	}

	@Test
	public void j16_eachGuideShowsOnceThenNeverAgain() {
		login(0); // guide 1 belongs to the login panel, hidden for a user
		ActivityController<MainActivity> controller = controller(0);
		// No overlay shows for a logged-in user at start.
		assertFalse(guideShown(controller.get()));
		controller.pause().stop().destroy();
		// As a guest, guide 1 shows on the login panel.
		CurrentUserManager.clearCurrentUser();

		controller = controller(0);
		assertTrue(guideShown(controller.get()));
		click(HomeFragment.fragment.getView(), R.id.unLogined); // guide 1 done, guide 2 on the categories
		// Clicking the panel records guide 1 as seen.
		assertTrue(GuideCache.getGuide(GuideCache.HOME_GUIDE_1));
		assertTrue(guideShown(controller.get()));
		controller.pause().stop().destroy();
		controller = controller(0); // only guide 1 is offered at start: guide 2 is not showing
		MainActivity main = controller.get();
		assertFalse(guideShown(main));
		GridView grid = (GridView) HomeFragment.fragment.getView().findViewById(R.id.nsgv);
		// Guide 2 sits on the categories, which must load first.
		TestSupport.waitFor(() -> grid.getAdapter().getCount() == 8);
		grid.getAdapter().getView(0, null, grid).performClick(); // guide 2 done, guide 3 on the map button
		click(HomeFragment.fragment.getView(), R.id.map); // guide 3 done, guide 4 on "more"
		// Guide 3 takes the map click, so no map screen opens.
		assertNull(shadowOf(main).getNextStartedActivity());
		click(HomeFragment.fragment.getView(), R.id.btnMore);
		// Finishing the last home guide shows this tip.
		assertEquals("开启你的学习之路!", StartJobsTest.tip());
		assertFalse(guideShown(main));
		controller.pause().stop().destroy();
		controller = controller(0);
		// Every home guide is seen, so none shows on a fresh screen.
		assertFalse(guideShown(controller.get()));
		controller.pause().stop().destroy();

		login(1);
		controller = controller(1);
		// A teacher's first guide shows at start.
		assertTrue(guideShown(controller.get()));
		// Clicking the teacher info finishes teacher guide 1.
		click(TeacherFragment.fragment.getView(), R.id.teacherInfo);
		controller.pause().stop().destroy();
		controller = controller(1); // guide 2 is not showing
		View teacher = TeacherFragment.fragment.getView();
		click(teacher, R.id.rl_publish_course);
		click(teacher, R.id.rl_my_table);
		// Finishing the last teacher guide shows this tip.
		assertEquals("开启你的教学之旅!", StartJobsTest.tip());
		assertFalse(guideShown(controller.get()));
		controller.pause().stop().destroy();
		// After that, no teacher guide shows again.
		assertFalse(guideShown(controller(1).get()));
	}
}
