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

	/**
	 * 没有该列时返回 null
	 */
	public static String getString(Cursor cursor, String column) {
		int index = cursor.getColumnIndex(column);
		return index == -1 ? null : cursor.getString(index);
	}

	/**
	 * 没有该列时返回 0
	 */
	public static int getInt(Cursor cursor, String column) {
		int index = cursor.getColumnIndex(column);
		return index == -1 ? 0 : cursor.getInt(index);
	}
}
