package com.selmedex.mrhelper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): runs the app under Robolectric as a device would, from its launcher (SplashActivity,
 * found through the manifest, with MApplication) against the running server replacement (or one started in this JVM). It follows the
 * first run to the main screen, then logs in as a teacher; each screen that opens is logged and saved as a PNG under
 * target/screens/. Run only on request: mvn -B test -Dtest=StartApp (the name keeps it out of the normal test run).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

	private final File dir = new File("target/screens");
	private final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();
	private int shots;

	@Test
	public void start() throws Exception {
		try (java.net.Socket running = new java.net.Socket("127.0.0.1", TestSupport.PORT)) {
			System.out.println("[start] using the running server replacement");
		} catch (java.io.IOException none) {
			TestSupport.startServer(); // none running: start it in this JVM
		}
		String mobile = "13900000001"; // the seed's teacher 李老师, who logs in below
		dir.mkdirs();
		Application app = RuntimeEnvironment.getApplication();
		app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityCreated(Activity a, Bundle b) { System.out.println("[start] screen opened: " + a.getClass().getName()); }
			public void onActivityStarted(Activity a) {}
			public void onActivityResumed(Activity a) {}
			public void onActivityPaused(Activity a) {}
			public void onActivityStopped(Activity a) {}
			public void onActivitySaveInstanceState(Activity a, Bundle b) {}
			public void onActivityDestroyed(Activity a) {}
		});

		Activity splash = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		snap(splash, "splash");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Activity flash = open(next(splash));
		snap(flash, "intro");
		flash.findViewById(R.id.btn_skip).performClick();

		Activity main = open(next(flash));
		// the device's location fix (Tianjin) for the home tab
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLongitude(117.20);
		fix.setLatitude(39.13);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		final ViewGroup list = (ViewGroup) main.findViewById(R.id.lv_teacher);
		TestSupport.waitFor(() -> list.getChildCount() > 0);
		snapTabs(main, "student");

		main.findViewById(R.id.unLogined).performClick(); // the first tap on the login panel moves the guide on
		main.findViewById(R.id.loginTea).performClick();
		Activity login = open(next(main));
		((EditText) login.findViewById(R.id.et_account)).setText(mobile);
		((EditText) login.findViewById(R.id.et_password)).setText("abc123");
		snap(login, "login");
		login.findViewById(R.id.btn_login).performClick();
		TestSupport.waitFor(login::isFinishing);
		close(login);
		final TextView money = (TextView) main.findViewById(R.id.tv_money);
		TestSupport.waitFor(() -> money != null && money.getText().length() > 0);
		snapTabs(main, "teacher");
		System.out.println("[start] screenshots in " + dir.getAbsolutePath());
	}

	private Activity open(Intent intent) throws Exception {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
		controllers.put(controller.get(), controller);
		return controller.get();
	}

	/** The activity that this one started; this one is closed if it finished itself. */
	private Intent next(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (from.isFinishing()) close(from);
		return intent;
	}

	private void close(Activity activity) {
		controllers.remove(activity).pause().stop().destroy();
	}

	/** The tab shown first, then each other tab, then back to the first. */
	private void snapTabs(Activity main, String set) throws Exception {
		ViewGroup tabs = (ViewGroup) main.findViewById(R.id.ttabs);
		for (int i = 0; i <= tabs.getChildCount(); i++) {
			View tab = tabs.getChildAt(i % tabs.getChildCount());
			tab.performClick();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			if (i < tabs.getChildCount()) snap(main, set + "-" + ((TextView) tab).getText());
		}
	}

	private void snap(Activity activity, String name) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		View root = activity.getWindow().getDecorView();
		// lays the window out as the device's next frame would (a guide overlay is added after the first layout)
		root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 720, 1280);
		// the views' animations (e.g. a guide fading in) as they stand once they have run
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
		ViewGroup decor = (ViewGroup) root;
		for (int i = 0; i < decor.getChildCount(); i++) decor.getChildAt(i).clearAnimation();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File(dir, String.format("%02d-%s-%s.png", ++shots, activity.getClass().getSimpleName(), name));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("[start] screen " + activity.getClass().getSimpleName() + " (" + name + ") -> " + file);
	}
}
