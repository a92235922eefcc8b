package com.selmedex.mrhelper.common.utils;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import java.io.FileOutputStream;
import java.io.IOException;

public class ThumbUtils {

	/**
	 * 为视频生成缩略图（JPEG，放在视频旁边），返回缩略图路径
	 */
	public static String getThumPath(String filePath) {
		String thumbPath = filePath + ".jpg";
		Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Images.Thumbnails.MINI_KIND);
		if (bitmap != null) {
			try {
				FileOutputStream out = new FileOutputStream(thumbPath);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
				out.close();
			} catch (IOException e) {
				LogUtil.error("ThumbUtils", "thumbnail " + filePath + ": " + e);
			}
		}
		return thumbPath;
	}
}
