package com.selmedex.mrhelper.entites;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 首页轮播图
 */
public class BannerItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String title;
	private String resId; // 图片资源id

	public BannerItem(String id, String title, String resId) {
		this.id = id;
		this.title = title;
		this.resId = resId;
	}

	public String getId() {
		return id;
	}

	public String getResId() {
		return resId;
	}

	@Override
	public String toString() {
		return "BannerItem [id=" + id + ", title=" + title + ", resId=" + resId + "]";
	}

	public static List<BannerItem> fromJson(JSONArray array) {
		List<BannerItem> items = new ArrayList<BannerItem>();
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject obj = array.optJSONObject(i);
			items.add(new BannerItem(obj.optString("id"), obj.optString("title"), obj.optString("resId")));
		}
		return items;
	}
}
