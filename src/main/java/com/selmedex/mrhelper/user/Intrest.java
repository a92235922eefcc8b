/*
 * A serializable code and name pair for a course category the user is interested in, parsed from
 * server JSON.
 */
package com.selmedex.mrhelper.user;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 用户的兴趣（课程分类）
 */
public class Intrest implements Serializable {

	private static final long serialVersionUID = 1L;

	private String code;
	private String name;

	public Intrest(String code, String name) {
		this.code = code;
		this.name = name;
	}

	/**
	 * A null array gives an empty list. Each element must be a JSON object, and optString turns
	 * missing fields into empty strings.
	 */
	public static List<Intrest> fromJson(JSONArray arr) {
		List<Intrest> list = new ArrayList<Intrest>();
		for (int i = 0; arr != null && i < arr.length(); i++) {
			JSONObject obj = arr.optJSONObject(i);
			list.add(new Intrest(obj.optString("code"), obj.optString("name")));
		}
		return list;
	}
}
