/*
 * A service that, while it is alive, listens for the "bring_to_front" broadcast and raises the
 * app's task. The receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.selmedex.mrhelper.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.selmedex.mrhelper.application.GlobalVars;
import com.selmedex.mrhelper.ui.main.MainActivity;

import java.util.List;

public class MainService extends Service {
	
	private BringToFrontReceiver bringToFrontReceiver;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		bringToFrontReceiver = new BringToFrontReceiver();
		registerReceiver(bringToFrontReceiver, new IntentFilter("bring_to_front"));
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		try{
			// Wrapped so that a failed unregister does not throw out of onDestroy.
			unregisterReceiver(bringToFrontReceiver);
		}catch (Exception e){
			
		}
	}

	class BringToFrontReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
			// Scans up to 50 recent tasks, and the first task from this package decides the
			// outcome. Its base intent is reused only when the task id is not -1; otherwise the
			// loop still stops and a fresh MainActivity is launched.
			List<ActivityManager.RecentTaskInfo> recentTasks = activityManager.getRecentTasks(50, ActivityManager.RECENT_IGNORE_UNAVAILABLE);
			Intent targetIntent = null;
			if (recentTasks.size() > 0) {
				for (int i = 0; i < recentTasks.size(); i++) {
					ActivityManager.RecentTaskInfo recentTaskInfo = recentTasks.get(i);
					if (recentTaskInfo.baseIntent.getComponent().getPackageName().equals(GlobalVars.getPackageInfo().packageName)) {
						if (recentTaskInfo.id != -1)
							targetIntent = recentTaskInfo.baseIntent;
						break;
					}
				}
			}

			if (targetIntent == null) {
				targetIntent = new Intent(getApplicationContext(), MainActivity.class);
				targetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			startActivity(targetIntent);
		}
	}

}
