package com.selmedex.mrhelper.entites;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 联系人: one row of the contact list. Real contacts carry the tag "user"; header rows carry their
 * label in userName.
 */
public class Contacts {
	private String id;
	private String avatorId;
	private String sex;
	private String userName;
	private String roleType;
	private String tag;

	public Contacts(String id, String avatorId, String sex, String userName, String roleType, String tag) {
		this.id = id;
		this.avatorId = avatorId;
		this.sex = sex;
		this.userName = userName;
		this.roleType = roleType;
		this.tag = tag;
	}

	public String getId() {
		return id;
	}

	public String getAvatorId() {
		return avatorId;
	}

	public String getSex() {
		return sex;
	}

	public String getUserName() {
		return userName;
	}

	public String getTag() {
		return tag;
	}

	/**
	 * The server's contact data: "SList" (my students or my teachers) and "FList" (my friends),
	 * both always present in the result.
	 */
	public static HashMap<String, List<Contacts>> fromJson(JSONObject data) {
		HashMap<String, List<Contacts>> map = new HashMap<String, List<Contacts>>();
		for (String key : new String[] { "SList", "FList" }) {
			List<Contacts> list = new ArrayList<Contacts>();
			JSONArray arr = data.optJSONArray(key);
			for (int i = 0; arr != null && i < arr.length(); i++) {
				JSONObject obj = arr.optJSONObject(i);
				list.add(new Contacts(obj.optString("id"), obj.optString("avatorId"), obj.optString("sex"),
						obj.optString("userName"), obj.optString("roleType"), "user"));
			}
			map.put(key, list);
		}
		return map;
	}
}
