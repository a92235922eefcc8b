package com.selmedex.mrhelper.common.utils;

import com.selmedex.mrhelper.application.GlobalVars;

import java.io.File;
import java.io.IOException;

public class FileUtils {

	/**
	 * 把 assets 下的文件复制到 destAbsPath，需要时创建上级目录
	 */
	public static void copyFileFromAssets(String assetPath, String destAbsPath) {
		try {
			org.apache.commons.io.FileUtils.copyInputStreamToFile(
					GlobalVars.getContext().getAssets().open(assetPath), new File(destAbsPath));
		} catch (IOException e) {
			LogUtil.error("FileUtils", "copy " + assetPath + ": " + e);
		}
	}
}
