/*
 * A serializable city name plus a coordinate string, read from the cache by the teacher screens
 * for the city and as fallback coordinates.
 */
package com.selmedex.mrhelper.user;

import java.io.Serializable;

/**
 * 当前城市，缓存在 PublicDataCache 的 "current_city" 下；latlng 形如 "117.20,39.13"（经度,纬度）
 */
public class Locate implements Serializable {

	private static final long serialVersionUID = 1L;

	private String city;
	private String latlng;

	public Locate(String city, String address, String latlng) {
		this.city = city;
		this.latlng = latlng;
	}

	public String getCity() {
		return city;
	}

	public String getLatlng() {
		return latlng;
	}
}
