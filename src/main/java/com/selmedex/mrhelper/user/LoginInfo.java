/*
 * A serializable mobile number and password from the last login, stored as given and returned
 * unchanged by its two getters.
 */
package com.selmedex.mrhelper.user;

import java.io.Serializable;

/**
 * 上次登录的账号信息，缓存在 PublicDataCache 的 "user_login_info" 下
 */
public class LoginInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String mobile;
	private String password;

	public LoginInfo(String mobile, String password) {
		this.mobile = mobile;
		this.password = password;
	}

	public String getMobile() {
		return mobile;
	}

	public String getPassword() {
		return password;
	}
}
