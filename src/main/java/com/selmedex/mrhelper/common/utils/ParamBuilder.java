package com.selmedex.mrhelper.common.utils;

import com.selmedex.mrhelper.common.network.RequestParam;

/**
 * 请求参数的构造入口
 */
public class ParamBuilder {

	public static RequestParam buildParam() {
		return new RequestParam();
	}

	public static RequestParam buildParam(String key, String value) {
		return new RequestParam().append(key, value);
	}
}
