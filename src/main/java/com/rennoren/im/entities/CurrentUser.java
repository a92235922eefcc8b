package com.rennoren.im.entities;

/**
 * 当前登录的IM用户：uid为宿主的roleId，sessionId为宿主的登录会话
 */
public class CurrentUser {

	private String uid;
	private String sessionId;

	public CurrentUser(String uid, String sessionId) {
		this.uid = uid;
		this.sessionId = sessionId;
	}

	public String getUid() {
		return uid;
	}

	public String getSessionId() {
		return sessionId;
	}
}
