package com.selmedex.mrhelper.entites;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 首页课程科目
 */
public class CourseCategory implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String code;
	private String name;
	private String resId; // 图标资源id，"demo:"开头的为本地图片

	public CourseCategory(String id, String code, String name, String resId) {
		this.id = id;
		this.code = code;
		this.name = name;
		this.resId = resId;
	}

	public String getId() {
		return id;
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	public String getResId() {
		return resId;
	}

	public static List<CourseCategory> fromJson(JSONArray array) {
		List<CourseCategory> list = new ArrayList<CourseCategory>();
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject obj = array.optJSONObject(i);
			list.add(new CourseCategory(obj.optString("id"), obj.optString("code"), obj.optString("name"), obj.optString("resId")));
		}
		return list;
	}
}
