/*
 * Ends a user's session: sessionTimeout picks a notice by whether a user is still cached and then
 * calls logout. logout clears the cached user, closes the database, logs out of the KFAPIs SDK and
 * clears the push alias. It then relaunches MainActivity with LoginActivity started above it.
 */
package com.selmedex.mrhelper.common.utils;

import android.app.Activity;
import android.content.Intent;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.appkefu.lib.interfaces.KFAPIs;
import com.selmedex.mrhelper.db.DBHelper;
import com.selmedex.mrhelper.ui.main.MainActivity;
import com.selmedex.mrhelper.ui.start.LoginActivity;
import com.selmedex.mrhelper.user.CurrentUserManager;

import java.util.Set;

/**
 * 与Activity相关的帮助类方法
 */
public class ActivityUtil {
	
	/**
	 * 用户Session过期，或者其他设备登陆情况
	 */
	public static void sessionTimeout(final Activity context){
		// Posted to the UI thread because InfoTip builds a view and a Toast and logout starts
		// activities, so it can be called from a background thread.
		context.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if(CurrentUserManager.getCurrentUser() != null){					
					InfoTip.show(context, "您已从其他设备登录");
				}else{
					InfoTip.show(context, "您还未登录，请登录");
				}
				logout(context);
			}
		});
	}

	/**
	 * 退出登陆
	 */
	public static void logout(final Activity context){
		CurrentUserManager.clearCurrentUser();	// 清空缓存的用户信息
		DBHelper.closeDbInstance();
		KFAPIs.Logout(context);	// 注销登陆sdk
		
		JPushInterface.setAlias(context, null, new TagAliasCallback(){

			@Override
			public void gotResult(int code, String alias, Set<String> tags) {
				// Push is stopped only from this callback, after the alias-clearing request
				// returns, whatever result code it reports.
				JPushInterface.stopPush(context); // 注销登陆后，暂停推送
			}
		});
		
		Intent  intent = new Intent(context,MainActivity.class);	// 重新启动
		/** 
		 *  这个flag设置为FLAG_ACTIVITY_CLEAR_TOP，会把在task里这个activity之上不是这个名字的activity把它们关闭 ，
		     如果这个名字的activity实例只有一个，那它在启动的时候，也会先把自己之上的activity都关闭起来，保证只有他一个activity实例。
		 */
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
		
		context.startActivity(new Intent(context,LoginActivity.class));
	}
	
	
}
