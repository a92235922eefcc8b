package com.rennoren.im.network;

public class ParamBuilder {

	public static RequestParam buildParam() {
		return new RequestParam();
	}
}
