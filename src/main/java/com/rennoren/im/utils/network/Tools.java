package com.rennoren.im.utils.network;

import android.database.Cursor;
import android.widget.Toast;

import com.rennoren.im.IMSDK;

/**
 * 按列名读取Cursor（没有该列时为null或0），以及提示
 */
public class Tools {

	public static String getString(Cursor cursor, String column) {
		int index = cursor.getColumnIndex(column);
		return index == -1 ? null : cursor.getString(index);
	}

	public static long getLong(Cursor cursor, String column) {
		int index = cursor.getColumnIndex(column);
		return index == -1 ? 0 : cursor.getLong(index);
	}

	public static int getInt(Cursor cursor, String column) {
		int index = cursor.getColumnIndex(column);
		return index == -1 ? 0 : cursor.getInt(index);
	}

	public static void showToast(String text) {
		Toast.makeText(IMSDK.getContext(), text, Toast.LENGTH_SHORT).show();
	}
}
