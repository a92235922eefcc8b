package com.selmedex.mrhelper.common.files;

import com.selmedex.mrhelper.application.GlobalVars;

import java.io.File;

/**
 * 本地文件目录，取用时创建
 */
public class ResourceFileManager {

	/**
	 * 用户数据库（&lt;userId&gt;.db）与城市数据库所在目录
	 */
	public static String getPublicDatabaseDir() {
		return mkdirs(GlobalVars.getAppFilesDir() + File.separator + "database");
	}

	public static String getUserImageDir(String userId) {
		return mkdirs(GlobalVars.getAppFilesDir() + File.separator + "userprofile" + File.separator + userId
				+ File.separator + "image");
	}

	private static String mkdirs(String path) {
		new File(path).mkdirs();
		return path;
	}
}
