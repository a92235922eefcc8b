package com.selmedex.mrhelper.ui.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.appkefu.lib.interfaces.KFAPIs;
import com.rennoren.im.IMSDK;
import com.rennoren.im.entities.CurrentUser;
import com.selmedex.mrhelper.R;
import com.selmedex.mrhelper.common.guide.GuideManager;
import com.selmedex.mrhelper.common.network.RequestCallback;
import com.selmedex.mrhelper.common.network.RequestHelper;
import com.selmedex.mrhelper.common.network.ResponseEntity;
import com.selmedex.mrhelper.common.network.UrlConstants;
import com.selmedex.mrhelper.common.utils.InfoTip;
import com.selmedex.mrhelper.common.utils.MD5;
import com.selmedex.mrhelper.common.utils.ParamBuilder;
import com.selmedex.mrhelper.ui.common.ActivityManager;
import com.selmedex.mrhelper.ui.common.dialog.LoadingDialog;
import com.selmedex.mrhelper.ui.main.fragment_stu.ActivesFragment;
import com.selmedex.mrhelper.ui.main.fragment_stu.CirclesFragment;
import com.selmedex.mrhelper.ui.main.fragment_stu.HomeFragment;
import com.selmedex.mrhelper.ui.main.fragment_stu.MeFragment;
import com.selmedex.mrhelper.ui.main.fragment_stu.MsgFragment;
import com.selmedex.mrhelper.ui.main.fragment_teacher.SettingFragment;
import com.selmedex.mrhelper.ui.main.fragment_teacher.TeacherFragment;
import com.selmedex.mrhelper.user.CurrentUserManager;
import com.selmedex.mrhelper.user.Role;
import com.selmedex.mrhelper.user.UserInfo;

import cordova.UrlDictMapping;

import java.util.Set;

/**
 * 主界面：学生版（首页、消息、圈子、活动、我的）与老师版（老师、消息、设置）两套Tab，extra "role" 0为学生，1为老师
 */
public class MainActivity extends FragmentActivity implements View.OnClickListener {

	/** 主界面是否在前台（PushReceiver读取） */
	public static boolean isForeground = false;

	private Role mRole;
	private Fragment[] mTabs;
	private Fragment mMsg; // 消息Tab两套共用
	private LinearLayout mTabBar;
	private LoadingDialog mLoading;
	private Fragment mForResult; // 最近一次为结果启动界面的Tab

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (UserInfo.ACTION_USER_MESSAGE_UPDATE.equals(intent.getAction())) {
				if (mRole == Role.TEACHER) TeacherFragment.fragment.displayDot();
				return;
			}
			// 登录、注册或切换身份后（即时通讯、推送别名和用户数据库已由发送方切换）：换成对应的Tab
			change(UserInfo.ACTION_USER_ROLE_TEACHER.equals(intent.getAction()) ? Role.TEACHER : Role.STUDENT);
			if (mRole == Role.STUDENT) HomeFragment.fragment.resumeTab();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityManager.getInstance().pushActivity(this);
		setContentView(R.layout.activity_main);
		mTabBar = (LinearLayout) findViewById(R.id.ttabs);
		mLoading = new LoadingDialog(this);
		mMsg = MsgFragment.getInstance(null);
		IntentFilter filter = new IntentFilter(UserInfo.ACTION_USER_ROLE_STUDENT);
		filter.addAction(UserInfo.ACTION_USER_ROLE_TEACHER);
		filter.addAction(UserInfo.ACTION_USER_MESSAGE_UPDATE);
		registerReceiver(mReceiver, filter);
		onNewIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		change(intent.getIntExtra("role", 0) == 1 ? Role.TEACHER : Role.STUDENT);
	}

	/**
	 * 本地切换到该身份的Tab（如注销后回到学生版）
	 */
	public void change(Role role) {
		if (role == mRole) return;
		mRole = role;
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if (mTabs != null) {
			GuideManager.getInstance(this).dismissAll();
			for (Fragment f : mTabs) {
				if (f != mMsg && f.isAdded()) ft.remove(f);
			}
		}
		int[] names;
		if (role == Role.TEACHER) {
			mTabs = new Fragment[] { TeacherFragment.getInstance(this, null), mMsg, SettingFragment.getInstance(this, null) };
			names = new int[] { R.string.tab_teacher, R.string.tab_msg, R.string.tab_setting };
		} else {
			mTabs = new Fragment[] { HomeFragment.getInstance(this, null), mMsg, CirclesFragment.getInstance(webArgs("circleIndex")),
					ActivesFragment.getInstance(webArgs("activeList")), MeFragment.getInstance(this, null) };
			names = new int[] { R.string.tab_index, R.string.tab_msg, R.string.tab_circle, R.string.tab_active, R.string.tab_me };
		}
		// 消息Tab在窗口显示前就加入（其ViewPager用Activity的FragmentManager，之后再加入会嵌套执行事务）
		if (!mMsg.isAdded()) ft.add(R.id.realtabcontent, mMsg);
		ft.hide(mMsg);
		ft.add(R.id.realtabcontent, mTabs[0]);
		ft.commitAllowingStateLoss();
		mTabBar.removeAllViews();
		for (int i = 0; i < mTabs.length; i++) {
			TextView tab = (TextView) getLayoutInflater().inflate(R.layout.main_tab_indicator, mTabBar, false);
			tab.setText(names[i]);
			tab.setTag(i);
			tab.setSelected(i == 0);
			tab.setOnClickListener(this);
			mTabBar.addView(tab);
		}
	}

	private Bundle webArgs(String page) {
		Bundle args = new Bundle();
		args.putString("url", UrlDictMapping.getLocalHtml(page));
		args.putBoolean("show_loading_on_start", true);
		return args;
	}

	@Override
	public void onClick(View v) {
		int index = (Integer) v.getTag();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		for (int i = 0; i < mTabs.length; i++) {
			mTabBar.getChildAt(i).setSelected(i == index);
			// Tab页在第一次选中时才创建
			if (i == index) {
				if (mTabs[i].isAdded()) ft.show(mTabs[i]);
				else ft.add(R.id.realtabcontent, mTabs[i]);
			} else if (mTabs[i].isAdded() && !mTabs[i].isHidden()) {
				ft.hide(mTabs[i]);
			}
		}
		ft.commitAllowingStateLoss();
	}

	@Override
	public void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode) {
		mForResult = fragment;
		super.startActivityFromFragment(fragment, intent, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 发起的Tab已随身份切换移除（如在首页登录为老师）时结果无人接收：support库会把它交给同一槽位的Fragment或空槽
		if (requestCode >> 16 == 0 || mForResult == null || mForResult.isAdded()) super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 切换身份：服务端切换后换成另一套Tab
	 */
	public void changeRole(final Role role) {
		RequestHelper.sendAsyncRequest(UrlConstants.CHANGE_ROLE,
				ParamBuilder.buildParam("roleType", role == Role.TEACHER ? "teacher" : "student").toHashMap(), new RequestCallback() {
					@Override
					public void onStart() {
						mLoading.show();
					}

					@Override
					public void onSuccess(ResponseEntity response) {
						if (response.isSuccess()) {
							UserInfo user = UserInfo.fromUserInfo(response.getDataObject());
							CurrentUserManager.setCurrentUser(user);
							// 身份id变了：即时通讯和推送别名换成新身份的（用户数据库按用户id，不变）
							IMSDK.userLogined(new CurrentUser(user.getRoleId(), user.getSessionId()));
							JPushInterface.setAlias(MainActivity.this, MD5.encrypt(user.getRoleId()), new TagAliasCallback() {
								@Override
								public void gotResult(int code, String alias, Set<String> tags) {
								}
							});
							sendBroadcast(new Intent(role == Role.TEACHER ? UserInfo.ACTION_USER_ROLE_TEACHER : UserInfo.ACTION_USER_ROLE_STUDENT));
						} else {
							InfoTip.show(MainActivity.this, response.getErrorMessage());
						}
					}

					@Override
					public void onFailure(Exception ex) {
						InfoTip.show(MainActivity.this, getString(R.string.pub_network_error));
					}

					@Override
					public void onFinish() {
						mLoading.dismiss();
					}
				});
	}

	/**
	 * 在线客服
	 */
	public void startChat() {
		KFAPIs.startChat(this, "客服");
	}

	@Override
	protected void onResume() {
		super.onResume();
		isForeground = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		isForeground = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityManager.getInstance().popActivity(this);
		unregisterReceiver(mReceiver);
		GuideManager.getInstance(this).onDestory();
	}
}
