/*
 * Checks how MainService answers the "bring_to_front" broadcast, by faking the recent-task list
 * that the activity manager returns. The only recent task carries the launcher's intent for
 * SplashActivity. When that task's id is -1, a new MainActivity is started with NEW_TASK alone;
 * when it has a real id, the task's own base intent is started again.
 */
package com.selmedex.mrhelper.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.selmedex.mrhelper.ui.main.MainActivity;
import com.selmedex.mrhelper.ui.start.SplashActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J20: the bring_to_front broadcast while MainService runs. */
@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {

	@Test
	public void bringToFrontRestartsTheAppsTaskOrMain() {
		Application app = RuntimeEnvironment.getApplication();
		// Created so that the broadcast below arrives while the service runs.
		Robolectric.buildService(MainService.class).create();
		ActivityManager.RecentTaskInfo task = new ActivityManager.RecentTaskInfo();
		// as the launcher started it
		task.baseIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setComponent(new ComponentName(app, SplashActivity.class)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		task.id = -1; // not running: Main is started instead
		// The shadow activity manager returns this single task from then on.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setRecentTasks(Arrays.asList(task));
		app.sendBroadcast(new Intent("bring_to_front"));
		shadowOf(Looper.getMainLooper()).idle();
		Intent main = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, main.getFlags());

		// A real id marks the task as still running.
		task.id = 7;
		app.sendBroadcast(new Intent("bring_to_front"));
		shadowOf(Looper.getMainLooper()).idle();
		// assertSame: the very Intent object from the recent task is started, not a rebuilt one.
		assertSame(task.baseIntent, shadowOf(app).getNextStartedActivity());
	}
}
