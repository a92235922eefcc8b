/*
 * Keeps the logged-in user in the global cache and carries out logout when a web page asks for it.
 * logout asks the server first. Only a successful answer clears the local user, the IM session,
 * the push alias and the database handle, then returns to the student main screen, broadcasts
 * "logout" and finally answers the page. A refusal or a network failure changes nothing locally
 * and sends an error back through the callback.
 */
package com.selmedex.mrhelper.user;

import android.app.Activity;
import android.content.Intent;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.rennoren.im.IMSDK;
import com.selmedex.mrhelper.R;
import com.selmedex.mrhelper.common.cache.CacheManager;
import com.selmedex.mrhelper.common.network.RequestCallback;
import com.selmedex.mrhelper.common.network.RequestHelper;
import com.selmedex.mrhelper.common.network.ResponseEntity;
import com.selmedex.mrhelper.common.utils.LogUtil;
import com.selmedex.mrhelper.common.utils.MD5;
import com.selmedex.mrhelper.db.DBHelper;
import com.selmedex.mrhelper.ui.main.MainActivity;

import java.util.Set;

import org.apache.cordova.CallbackContext;

/**
 * 当前登录用户，保存在 GlobalCache 中，应用重启后仍在；未登录时为 null
 */
public class CurrentUserManager {

	private static final String KEY_CURRENT_USER = "current_user";

	public static UserInfo getCurrentUser() {
		// Returns null when no user is stored.
		return (UserInfo) CacheManager.getGlobalCache().getCache(KEY_CURRENT_USER);
	}

	public static void setCurrentUser(UserInfo user) {
		CacheManager.getGlobalCache().putCache(KEY_CURRENT_USER, user);
	}

	public static void clearCurrentUser() {
		CacheManager.getGlobalCache().remove(KEY_CURRENT_USER);
	}

	/**
	 * 页面发起的注销：与"我的"页注销相同，完成后回复页面
	 */
	public static void logout(final CallbackContext callbackContext, final Activity activity) {
		RequestHelper.sendAsyncRequest("/rest/auth.do?method=logout", null, new RequestCallback() {

			@Override
			public void onStart() {
			}

			@Override
			public void onSuccess(ResponseEntity response) {
				if (!response.isSuccess()) {
					callbackContext.error(response.getErrorMessage());
					return;
				}
				clearCurrentUser();
				IMSDK.userLogout();
				// Replaces the device's push alias; the callback only logs the result code, alias
				// and tags.
				JPushInterface.setAlias(activity, MD5.encrypt(""), new TagAliasCallback() {
					@Override
					public void gotResult(int arg0, String arg1, Set<String> arg2) {
						LogUtil.debug("CurrentUserManager", "arg0:【" + arg0 + "】\narg1:【" + arg1 + "】\narg2【" + arg2 + "】");
					}
				});
				DBHelper.closeDbInstance();
				// 回到学生版主界面（MainActivity 为 singleTask，由 onNewIntent 切换）
				activity.startActivity(new Intent(activity, MainActivity.class).putExtra("role", 0));
				activity.sendBroadcast(new Intent("logout"));
				// The page is answered last, after the navigation and the broadcast have started,
				// so its success handler runs once the local state is already cleared.
				callbackContext.success();
			}

			@Override
			public void onFailure(Exception e) {
				callbackContext.error(activity.getString(R.string.pub_network_error));
			}

			@Override
			public void onFinish() {
			}
		});
	}
}
