package com.rennoren.im.network;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * 请求参数，按加入顺序保存
 */
public class RequestParam {

	private HashMap<String, String> mParams = new LinkedHashMap<String, String>();

	public RequestParam append(String key, String value) {
		mParams.put(key, value);
		return this;
	}

	public HashMap<String, String> toHashMap() {
		return mParams;
	}
}
