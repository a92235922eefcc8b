/*
 * Shows a launch screen for 2 seconds, then routes either to the first-run FlashActivity or to
 * MainActivity. Screen density and size are first captured into GlobalVars if they have not been
 * stored yet. The delayed runnable records the first launch in shared preferences so that later
 * launches go to MainActivity. It passes role 0 for a stored student user and 1 for any other
 * stored user. Push tracking is paused and resumed with the activity, and destroying the activity
 * cancels the pending route.
 */
package com.selmedex.mrhelper.ui.start;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;

import cn.jpush.android.api.JPushInterface;

import com.selmedex.mrhelper.R;
import com.selmedex.mrhelper.application.GlobalVars;
import com.selmedex.mrhelper.ui.common.BaseActivity;
import com.selmedex.mrhelper.ui.main.MainActivity;
import com.selmedex.mrhelper.user.CurrentUserManager;
import com.selmedex.mrhelper.user.UserInfo;

public class SplashActivity extends BaseActivity {
	private Handler handler;
	private Runnable splashRunnable;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 获取屏幕宽、高等信息
		if (GlobalVars.getDensity() == -1.0F)
			{
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			GlobalVars.saveScreenProps(getResources().getDisplayMetrics().density, dm.widthPixels, dm.heightPixels);
			}

		handler = new Handler();
		splashRunnable = new Runnable() {
			@Override
			public void run() {
				/**
				 * 用于判断app是否第一次安装 如果是第一次安装，显示引导页面 否则显示启动画面
				 * */
				SharedPreferences sp = getApplicationContext().getSharedPreferences("INSATLL_HISTORY",
						MODE_PRIVATE);
				// A missing key counts as a first launch; the flag is cleared before leaving so
				// the next launch takes the other branch.
				boolean isFirst = sp.getBoolean("ref_key_firsted", true);
				if (isFirst) {
					sp.edit().putBoolean("ref_key_firsted", false).apply();
					startActivity(new Intent(SplashActivity.this, FlashActivity.class));
				} else {
					setContentView(R.layout.activity_splash);
					Intent mainIntent = new Intent(SplashActivity.this, MainActivity.class);
					// 检查是否有登录记录
					UserInfo userInfo = CurrentUserManager.getCurrentUser();
					if (userInfo != null) {
						// No role extra is added when no user is stored.
						mainIntent.putExtra("role", userInfo.getRoleType().equals("student") ? 0 : 1);
					}
					startActivity(mainIntent);
				}
				// Both branches close the splash so it does not stay in the back stack.
				finish();
			}
		};

		handler.postDelayed(splashRunnable, 2000);
	}

	protected void onResume() {
		super.onResume();
		JPushInterface.onResume(this);
	}

	protected void onPause() {
		super.onPause();
		JPushInterface.onPause(this);
	}

	protected void onDestroy() {
		super.onDestroy();
		// Removes the pending route so leaving within the 2-second delay does not open the next
		// screen.
		handler.removeCallbacks(splashRunnable);
	}
}
