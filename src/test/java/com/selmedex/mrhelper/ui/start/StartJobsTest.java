/*
 * Robolectric tests of start-up, the intro video, log in and register, run against the server
 * TestSupport starts. Each test starts the server and empties the static ActivityManager stack
 * first, then logs out of IMSDK and closes the DBHelper database afterwards. Screens are built and
 * set up by start, SplashActivity is run through its delay by splashToNext, and toasts are read by
 * tip. clearScreens and tip are public because MainRulesTest also calls them.
 */
package com.selmedex.mrhelper.ui.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.VideoView;

import com.rennoren.im.IMSDK;
import com.selmedex.mrhelper.R;
import com.selmedex.mrhelper.TestSupport;
import com.selmedex.mrhelper.application.MApplication;
import com.selmedex.mrhelper.common.cache.CacheManager;
import com.selmedex.mrhelper.db.DBHelper;
import com.selmedex.mrhelper.entites.user.AddressDB;
import com.selmedex.mrhelper.ui.common.ActivityManager;
import com.selmedex.mrhelper.ui.main.MainActivity;
import com.selmedex.mrhelper.ui.web.SimpleWebActivity;
import com.selmedex.mrhelper.user.CurrentUserManager;
import com.selmedex.mrhelper.user.LoginInfo;
import com.selmedex.mrhelper.user.UserInfo;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import server.AppServer;

/** J1, J2, J4, J5: start-up, the intro, log in and register, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		TestSupport.startServer();
		clearScreens();
	}

	/** Forgets the screens earlier tests left open (the app's activity stack is static). */
	public static void clearScreens() {
		ActivityManager stack = ActivityManager.getInstance();
		while (stack.currentActivity() != null) stack.popActivity(stack.currentActivity());
	}

	@After
	public void tearDown() {
		// Logs out of the IM session, then closes the user's database, so the next test starts
		// with neither open.
		IMSDK.userLogout();
		DBHelper.closeDbInstance();
	}

	/** The text of the latest InfoTip. */
	public static String tip() {
		// Reads the txt_msg view inside the latest toast's custom view, so a toast must already
		// have been shown.
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.txt_msg)).getText().toString();
	}

	private static <T extends Activity> T start(Class<T> type, Intent intent) {
		// setup takes the activity through create, start, resume and visible.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private Intent splashToNext() {
		// Uses the manifest's launch Intent, as a home-screen start would.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		SplashActivity splash = start(SplashActivity.class, launch);
		// Advances the main looper 2 s so the splash's delayed step runs. Splash must then be
		// finishing and have started its next screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(splash.isFinishing());
		return shadowOf(splash).getNextStartedActivity();
	}

	@Test
	public void j1_firstRunShowsIntroThenMain_laterRunsRestoreTheStoredUser() {
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// Volume 7 is the reference level that muting must restore.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
		// With no stored user, this first run goes from Splash to FlashActivity.
		Intent intro = splashToNext();
		assertEquals(FlashActivity.class.getName(), intro.getComponent().getClassName());
		ActivityController<FlashActivity> screen = Robolectric.buildActivity(FlashActivity.class, intro).setup();
		FlashActivity flash = screen.get();
		((CheckBox) flash.findViewById(R.id.btn_voice)).setChecked(true);
		// Checking btn_voice mutes the music stream to 0.
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		screen.pause().stop(); // home: the device's volume comes back, and is muted again on return
		assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// Back from home, the music stream is muted again.
		screen.restart().resume();
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// Skip restores volume 7 and opens MainActivity without a role extra.
		flash.findViewById(R.id.btn_skip).performClick();
		assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		Intent main = shadowOf(flash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertFalse(main.hasExtra("role"));

		// a later start with a stored teacher: the app restores his IM session, Splash opens the teacher tabs
		UserInfo teacher = UserInfo.fromUserInfo(TestSupport.registerUser(TestSupport.newMobile(), "abc123", 1));
		CurrentUserManager.setCurrentUser(teacher);
		((MApplication) app).onCreate();
		assertEquals(teacher.getRoleId(), IMSDK.getCurrentUser().getUid());
		main = splashToNext();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		// Splash passes the stored role, 1 for this teacher, to MainActivity.
		assertEquals(1, main.getIntExtra("role", -1));
	}

	@Test
	public void j2_aboutPlaysTheIntroAndClosesWithoutMain() throws Exception {
		// The view extra opens the intro in about mode. The video plays R.raw.splash2, and
		// completing it closes the screen without starting MainActivity.
		FlashActivity flash = start(FlashActivity.class, new Intent(app, FlashActivity.class).putExtra("view", true));
		VideoView video = (VideoView) flash.findViewById(R.id.videoView);
		assertTrue(shadowOf(video).getVideoURIString().endsWith("/raw/" + R.raw.splash2));
		assertTrue(app.getResources().openRawResource(R.raw.splash2).available() > 0);
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		assertTrue(flash.isFinishing());
		assertNull(shadowOf(flash).getNextStartedActivity());
	}

	@Test
	public void j4_loginPrefillsTheForm_refusesAWrongPassword_storesTheUserAndAnswersTheCaller() {
		String mobile = TestSupport.newMobile();
		TestSupport.registerUser(mobile, "abc123", 1);
		// Stores a wrong password as the last login, so the form comes prefilled with the mobile
		// and "wrong99".
		CacheManager.getPublicDataCache().putCache("user_login_info", new LoginInfo(mobile, "wrong99"));
		// The teacher role extra shows 老师, while the screen opened without it further down shows
		// 学生.
		LoginActivity login = start(LoginActivity.class, new Intent(app, LoginActivity.class).putExtra("role", "teacher"));
		assertEquals("老师", ((TextView) login.findViewById(R.id.tv_role)).getText().toString());
		assertEquals(mobile, ((TextView) login.findViewById(R.id.et_account)).getText().toString());
		TextView password = (TextView) login.findViewById(R.id.et_password);
		assertEquals("wrong99", password.getText().toString());

		// The wrong password brings the error tip and leaves no current user.
		login.findViewById(R.id.btn_login).performClick();
		TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("手机号或密码错误", tip());
		assertNull(CurrentUserManager.getCurrentUser());

		password.setText("abc123");
		login.findViewById(R.id.btn_login).performClick();
		// The correct password finishes the screen with RESULT_OK and a role extra of 1 for the
		// teacher.
		TestSupport.waitFor(login::isFinishing);
		UserInfo user = CurrentUserManager.getCurrentUser();
		assertEquals("teacher", user.getRoleType());
		assertEquals(user.getRoleId(), IMSDK.getCurrentUser().getUid());
		assertTrue(AddressDB.searchByPersonName("张").isEmpty()); // the user's own database is open
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertEquals(1, shadowOf(login).getResultIntent().getIntExtra("role", -1));
		LoginInfo kept = (LoginInfo) CacheManager.getPublicDataCache().getCache("user_login_info");
		assertEquals(mobile, kept.getMobile());
		assertNull(kept.getPassword()); // the password is not kept on the device

		login = start(LoginActivity.class, new Intent(app, LoginActivity.class));
		assertEquals("学生", ((TextView) login.findViewById(R.id.tv_role)).getText().toString());
		login.findViewById(R.id.findPwd).performClick();
		Intent page = shadowOf(login).getNextStartedActivity();
		assertEquals(SimpleWebActivity.class.getName(), page.getComponent().getClassName());
		// Find password opens a local asset page in SimpleWebActivity.
		assertEquals("file:///android_asset/www/lookForPassword.html", page.getStringExtra("url"));
	}

	@Test
	public void j5_registerWithTheSmsCode_checksPasswordAndTerms_thenIsLoggedIn() {
		start(MainActivity.class, new Intent(app, MainActivity.class)); // Register updates the home tab
		RegisterActivity register = start(RegisterActivity.class, new Intent(app, RegisterActivity.class));
		String mobile = TestSupport.newMobile();
		((TextView) register.findViewById(R.id.et_mobile)).setText(mobile);
		TextView vcode = (TextView) register.findViewById(R.id.btn_vcode);
		// The code button disables itself while the server records an SMS code. After 3 s its text
		// shows the 还剩( countdown.
		vcode.performClick();
		assertFalse(vcode.isEnabled());
		TestSupport.waitFor(() -> AppServer.smsCode(mobile) != null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(vcode.getText().toString().startsWith("还剩("));

		((TextView) register.findViewById(R.id.et_vcode)).setText(AppServer.smsCode(mobile));
		((TextView) register.findViewById(R.id.et_pwd)).setText("abcdefg");
		register.findViewById(R.id.btn_register).performClick();
		assertEquals("密码必须为6-12数字、字母", tip());
		((TextView) register.findViewById(R.id.et_pwd)).setText("abc123");
		register.findViewById(R.id.btn_register).performClick();
		assertEquals("是否已阅读并同意《用户注册须知》", tip());
		((CheckBox) register.findViewById(R.id.cb_check)).setChecked(true);
		register.findViewById(R.id.btn_register).performClick();
		// With the terms accepted, registration finishes the screen and logs in a student with
		// this mobile under both CurrentUserManager and IMSDK.
		TestSupport.waitFor(register::isFinishing);
		UserInfo user = CurrentUserManager.getCurrentUser();
		assertEquals(mobile, user.getMobile());
		assertEquals("student", user.getRoleType());
		assertEquals(user.getRoleId(), IMSDK.getCurrentUser().getUid());
		// The cached login info does not keep the password.
		assertNull(((LoginInfo) CacheManager.getPublicDataCache().getCache("user_login_info")).getPassword());
	}
}
