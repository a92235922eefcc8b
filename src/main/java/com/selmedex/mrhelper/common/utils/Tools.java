package com.selmedex.mrhelper.common.utils;

import android.database.Cursor;

import org.json.JSONObject;

public class Tools {

	/**
	 * 键的值作为文本；对象值返回其 JSON 文本，没有该键时返回 ""
	 */
	public static String getJsonString(JSONObject obj, String key) {
		return obj.optString(key);
	}

	public static String getString(Cursor cursor, String column) {
		return cursor.getString(cursor.getColumnIndex(column));
	}

	public static int getInt(Cursor cursor, String column) {
		return cursor.getInt(cursor.getColumnIndex(column));
	}
}
