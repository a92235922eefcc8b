package com.selmedex.mrhelper.entites.course;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 三级类目 (leaf course category).
 */
public class CateTHREE {
	private String code;
	private String name;

	/**
	 * Never returns null: a null or empty array yields one "无" placeholder, as CateONE and CateTWO do.
	 */
	public static CateTHREE[] fromJson(JSONArray jsonArray) {
		if (jsonArray == null || jsonArray.length() == 0) {
			return new CateTHREE[] { new CateTHREE("0000", "无") };
		}
		CateTHREE[] categorys = new CateTHREE[jsonArray.length()];
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObject = jsonArray.optJSONObject(i);
			categorys[i] = new CateTHREE(jsonObject.optString("code"), jsonObject.optString("name"));
		}
		return categorys;
	}

	public CateTHREE(String code, String name) {
		this.code = code;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getCode() {
		return code;
	}

	/** The wheel shows an item by its toString. */
	@Override
	public String toString() {
		return name;
	}
}
