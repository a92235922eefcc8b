package com.selmedex.mrhelper.common.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtil {

	/**
	 * 把图片以给定质量压缩为 JPEG 写到 dest，返回 dest
	 */
	public static String compressImage(String src, String dest, int quality) {
		Bitmap bitmap = BitmapFactory.decodeFile(src);
		try {
			FileOutputStream out = new FileOutputStream(dest);
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
			out.close();
		} catch (IOException e) {
			LogUtil.error("ImageUtil", "compress " + src + ": " + e);
		}
		bitmap.recycle();
		return dest;
	}
}
