package com.selmedex.mrhelper.application;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;

import com.selmedex.mrhelper.R;

import java.io.IOException;
import java.util.Properties;

/**
 * 全局变量：应用上下文、配置（res/raw/config）、屏幕参数、包与设备信息
 */
public class GlobalVars {

	private static Context sContext;
	private static Properties sConfig;
	private static SharedPreferences sPref;

	public static void init(Context appCtx) {
		sContext = appCtx;
		sPref = appCtx.getSharedPreferences("global_vars", Context.MODE_PRIVATE);
		sConfig = new Properties();
		try {
			sConfig.load(appCtx.getResources().openRawResource(R.raw.config));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static Context getContext() {
		return sContext;
	}

	public static Properties getAppConfiguration() {
		return sConfig;
	}

	/**
	 * 屏幕参数保存在 SharedPreferences 中，重启后仍在；未保存时为 -1
	 */
	public static float getDensity() {
		return sPref.getFloat("density", -1.0F);
	}

	public static void saveScreenProps(float density, int widthPx, int heightPx) {
		sPref.edit().putFloat("density", density).putInt("width", widthPx).commit();
	}

	public static int getScreenWidth() {
		return sPref.getInt("width", getScreenInfo(sContext).widthPixels);
	}

	public static DisplayMetrics getScreenInfo(Context ctx) {
		return ctx.getResources().getDisplayMetrics();
	}

	public static PackageInfo getPackageInfo() {
		try {
			return sContext.getPackageManager().getPackageInfo(sContext.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static String getDeviceInfo() {
		return Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE;
	}

	public static String getImei() {
		return MApplication.getTelephonyManager().getDeviceId();
	}

	public static String getAppFilesDir() {
		return sContext.getFilesDir().getAbsolutePath();
	}
}
