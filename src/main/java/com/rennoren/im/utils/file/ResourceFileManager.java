package com.rennoren.im.utils.file;

import com.rennoren.im.IMSDK;

import java.io.File;

/**
 * 每个用户的音频、图片目录（已创建，末尾不带分隔符）
 */
public class ResourceFileManager {

	public static String getUserAudioDir(String uid) {
		return getUserDir(uid, "audio");
	}

	public static String getUserImageDir(String uid) {
		return getUserDir(uid, "image");
	}

	private static String getUserDir(String uid, String type) {
		File dir = new File(IMSDK.getContext().getExternalFilesDir(null), uid + File.separator + type);
		dir.mkdirs();
		return dir.getAbsolutePath();
	}
}
