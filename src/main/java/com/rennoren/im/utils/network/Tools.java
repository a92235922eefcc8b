package com.rennoren.im.utils.network;

import android.database.Cursor;
import android.widget.Toast;

import com.rennoren.im.IMSDK;

/**
 * 按列名读取Cursor，以及提示
 */
public class Tools {

	public static String getString(Cursor cursor, String column) {
		return cursor.getString(cursor.getColumnIndex(column));
	}

	public static long getLong(Cursor cursor, String column) {
		return cursor.getLong(cursor.getColumnIndex(column));
	}

	public static int getInt(Cursor cursor, String column) {
		return cursor.getInt(cursor.getColumnIndex(column));
	}

	public static void showToast(String text) {
		Toast.makeText(IMSDK.getContext(), text, Toast.LENGTH_SHORT).show();
	}
}
