package com.rennoren.im.utils;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.rennoren.im.IMSDK;
import com.rennoren.im.utils.file.ResourceFileManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageUtil {

	/**
	 * 以给定质量压缩为JPEG保存到destPath，返回destPath；写不出时返回原路径
	 */
	public static String compressImage(String srcPath, String destPath, int quality) {
		Bitmap bitmap = BitmapFactory.decodeFile(srcPath);
		try {
			OutputStream out = new FileOutputStream(destPath);
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
			out.close();
		} catch (IOException e) {
			return srcPath;
		} finally {
			bitmap.recycle();
		}
		return destPath;
	}

	/**
	 * 图库Uri对应的文件路径，查不到时为null
	 */
	public static String getAbsoluteImagePath(Uri uri) {
		Cursor cursor = IMSDK.getContext().getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (cursor == null) {
			return null;
		}
		String path = cursor.moveToFirst() ? cursor.getString(0) : null;
		cursor.close();
		return path;
	}

	/**
	 * 把Uri的内容复制到用户图片目录，返回文件路径，失败时为null
	 */
	public static String copyFileFromUri(Uri uri) {
		File file = new File(ResourceFileManager.getUserImageDir(IMSDK.getCurrentUser().getUid()), System.currentTimeMillis() + ".jpg");
		try {
			InputStream in = IMSDK.getContext().getContentResolver().openInputStream(uri);
			OutputStream out = new FileOutputStream(file);
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			in.close();
			out.close();
		} catch (IOException e) {
			return null;
		}
		return file.getAbsolutePath();
	}
}
