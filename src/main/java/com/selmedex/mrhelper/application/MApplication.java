/*
 * Sets up process-wide services when the application starts: the crash handler, system service
 * handles, global context, image loading, database, instant messaging and push. The order matters
 * because later steps read state set by earlier ones. For example, initIMSDK reads the context
 * stored by GlobalVars.init. If a user is already stored, push aliasing and the messaging login
 * run in the same startup pass.
 */
package com.selmedex.mrhelper.application;

import android.app.ActivityManager;
import android.app.Application;
import android.telephony.TelephonyManager;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.rennoren.im.IMSDK;
import com.rennoren.im.entities.CurrentUser;
import com.selmedex.mrhelper.chat.IMDataProvider;
import com.selmedex.mrhelper.common.utils.ImageLoadUtil;
import com.selmedex.mrhelper.common.utils.LogUtil;
import com.selmedex.mrhelper.common.utils.MD5;
import com.selmedex.mrhelper.db.DBHelper;
import com.selmedex.mrhelper.ui.main.MainActivity;
import com.selmedex.mrhelper.ui.msg.ChatActivity;
import com.selmedex.mrhelper.user.CurrentUserManager;
import com.selmedex.mrhelper.user.UserInfo;

import java.util.Set;

import org.apache.commons.lang.exception.ExceptionUtils;

public class MApplication extends Application {

	private static ActivityManager sActivityManager;
	private static TelephonyManager sTelephonyManager;
	
	private String TAG=MApplication.class.getSimpleName();
    @Override
    public void onCreate() {
        super.onCreate();
        // Installed before anything else so that failures in the later startup steps are also
        // logged.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                LogUtil.error("UncaughtException", ExceptionUtils.getFullStackTrace(ex));
                // Exits with status 0 after logging, so the default handler never runs for
                // uncaught exceptions.
                System.exit(0);
            }
        });

        // These static handles stay null until onCreate runs, so the getters below return null
        // before then.
        sTelephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        sActivityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        GlobalVars.init(getApplicationContext());
        ImageLoadUtil.initialize(this);
        DBHelper.openDbInstance();
        initIMSDK();
        
        JPushInterface.setDebugMode(true); 	//设置开启日志
        JPushInterface.init(this);     		// 初始化 JPush
        // Push is resumed on every start, so a previously stopped push service comes back.
        JPushInterface.resumePush(getApplicationContext());//恢复推送服务
        //设置别名
        UserInfo user=CurrentUserManager.getCurrentUser();
        if(user!=null){
        	// The alias comes from MD5.encrypt of the role id, not the raw id, and the callback
        	// only logs the result.
        	JPushInterface.setAlias(getApplicationContext(), MD5.encrypt(user.getRoleId()),new TagAliasCallback() {
    			@Override
    			public void gotResult(int arg0, String arg1, Set<String> arg2) {
    				LogUtil.debug(TAG,"arg0:【"+arg0+"】\narg1:【"+arg1+"】\narg2【"+arg2+"】");
    			}
    		});
            // Restores the messaging session from the stored role and session ids without a new
            // login.
            IMSDK.userLogined(new CurrentUser(user.getRoleId(), user.getSessionId()));
        }
    }

    /**
     * Must run after GlobalVars.init, since it reads the global context and triggers
     * PropertiesUtil's static load of the app configuration.
     */
    public static void initIMSDK() {
        IMSDK.InitParams initParams = new IMSDK.InitParams();
        initParams.setChatActivity(ChatActivity.class);
        initParams.setConversationListActivity(MainActivity.class);
        initParams.setMessageServerUrl(PropertiesUtil.getAppServerUrl());
        initParams.setDataProvider(new IMDataProvider());
        IMSDK.init(GlobalVars.getContext(), initParams);
    }

    public static TelephonyManager getTelephonyManager() {
        return sTelephonyManager;
    }

    public static ActivityManager getActivityManager() {
        return sActivityManager;
    }
}
