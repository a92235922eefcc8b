package com.selmedex.mrhelper.ui.common;

import android.app.Activity;

import java.util.Stack;

/**
 * 活动栈（BaseActivity、MainActivity）：创建时入栈，销毁时出栈
 */
public class ActivityManager {

	private static ActivityManager sInstance = new ActivityManager();

	private Stack<Activity> mActivities = new Stack<Activity>();

	public static ActivityManager getInstance() {
		return sInstance;
	}

	public void pushActivity(Activity activity) {
		mActivities.push(activity);
	}

	public void popActivity(Activity activity) {
		mActivities.remove(activity);
	}

	/**
	 * 栈顶的 Activity，栈空时为 null
	 */
	public Activity currentActivity() {
		return mActivities.isEmpty() ? null : mActivities.peek();
	}
}
