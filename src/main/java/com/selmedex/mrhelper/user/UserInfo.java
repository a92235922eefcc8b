/*
 * Holds one signed-in user's profile as plain string fields plus an interest list, and converts it
 * to and from JSON. fromUserInfo builds an instance from a server-style object using optString, so
 * a missing key becomes "" rather than null. toJson writes a subset of the fields under its own
 * key names. The broadcast action strings are shared constants that code can use to announce role,
 * login and profile changes.
 */
package com.selmedex.mrhelper.user;

import java.io.Serializable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo implements Serializable {
	/**
	 * The class is Serializable, so changing this value or the field types breaks deserialization
	 * of instances serialized earlier.
	 */
	private static final long serialVersionUID = 634262164656793495L;
	
	
	public static final String ACTION_USER_REGISTER = "action.user.register";
	
	/*
	 * 广播Action
	 */
    public static String ACTION_USER_ROLE_STUDENT  = "action.user.role.student";
    public static String ACTION_USER_ROLE_TEACHER = "action.user.role.teacher";
    public static String ACTION_USER_MESSAGE_UPDATE= "action.user.message.update";
    public static String ACTION_USER_INFO_CHANGED  = "action.user.info.changede";
    public static String ACTION_USER_LOGINED       = "action.user.logined";

    
	private String sessionId;//SESSION ID
	private String userId;
	private String mobile;
	private String userName;
	private String nickName;
	private String sex;
	private String avatorId;
	private String birthDay;
	private String roleId;
	private String roleType;
	/**
	 * fromUserInfo fills this list through Intrest.fromJson.
	 */
	private List<Intrest> interest;
	private String payPassword;
	private String money;
	private String cardNum;
	
	public UserInfo(String sessionId, String userId, String mobile,
			String userName,String nickName, String sex, String avatorId, String birthDay, String roleId,
			String roleType, List<Intrest> interest, String payPassword, String money,
			String cardNum) {
		super();
		
		this.sessionId = sessionId;
		this.userId = userId;
		this.mobile = mobile;
		this.userName = userName;
		this.nickName = nickName;
		this.sex = sex;
		this.avatorId = avatorId;
		this.birthDay = birthDay;
		this.roleId = roleId;
		this.roleType = roleType;
		this.interest = interest;
		this.payPassword = payPassword;
		this.money = money;
		this.cardNum = cardNum;
	}
	
	/**
	 * Writes session_id, userId, avatorId, nickName, userName, sex, birthDay, mobile, roleId,
	 * roleType, interest and payPassword; money and cardNum are left out. A null field leaves its
	 * key out, because JSONObject.put with a null value removes the mapping. A JSONException is
	 * swallowed, and the method returns whatever was put before it.
	 */
	public JSONObject toJson(){
		JSONObject json = new JSONObject();
		try{
			json.put("session_id", this.sessionId);
			json.put("userId", this.userId);
			json.put("avatorId", this.avatorId);
			json.put("nickName", this.nickName);
			json.put("userName", this.userName);
			json.put("sex", this.sex);
			json.put("birthDay", this.birthDay);
			json.put("mobile", this.mobile);
			json.put("roleId", this.roleId);
			json.put("roleType", this.roleType);
			json.put("interest", this.interest);
			json.put("payPassword", this.payPassword);
		}catch(JSONException e){
			
		}
		return json;
	}
	
	/**
	 * Returns null for a null object. The user id is read from uid and the card number from
	 * bankNumber. The session id comes from session_id, and every other string comes from the key
	 * that matches its field name.
	 */
	public static UserInfo fromUserInfo(JSONObject obj){
		UserInfo userInfo = null;
		if (obj != null) {
			userInfo = new UserInfo(obj.optString("session_id"), 
		            obj.optString("uid"), obj.optString("mobile"), 
					obj.optString("userName"), obj.optString("nickName"), 
					obj.optString("sex"), obj.optString("avatorId"), 
					obj.optString("birthDay"), obj.optString("roleId"), 
					obj.optString("roleType"), Intrest.fromJson(obj.optJSONArray("interest")), 
					obj.optString("payPassword"), obj.optString("money"), 
					obj.optString("bankNumber"));
		}
		return userInfo;
	}
	
	
	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getMobile() {
		return mobile;
	}
	public void setMobile(String mobile) {
		this.mobile = mobile;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}
	public String getSex() {
		return sex;
	}
	public void setSex(String sex) {
		this.sex = sex;
	}
	public String getAvatorId() {
		return avatorId;
	}
	public void setAvatorId(String avatorId) {
		this.avatorId = avatorId;
	}
	public String getBirthDay() {
		return birthDay;
	}
	public void setBirthDay(String birthDay) {
		this.birthDay = birthDay;
	}
	public String getRoleId() {
		return roleId;
	}
	public void setRoleId(String roleId) {
		this.roleId = roleId;
	}
	public String getRoleType() {
		return roleType;
	}
	public void setRoleType(String roleType) {
		this.roleType = roleType;
	}
	public List<Intrest> getInterest() {
		return interest;
	}
	public void setInterest(List<Intrest> interest) {
		this.interest = interest;
	}
	public String getPayPassword() {
		return payPassword;
	}
	public void setPayPassword(String payPassword) {
		this.payPassword = payPassword;
	}
	public String getMoney() {
		return money;
	}
	public void setMoney(String money) {
		this.money = money;
	}
	public String getCardNum() {
		return cardNum;
	}
	public void setCardNum(String cardNum) {
		this.cardNum = cardNum;
	}
	
	@Override
	public String toString(){
		// Lists every field; interest is printed through the list's own toString.
		return "UserInfo [sessionId=" + sessionId + ", userId=" + userId + ", mobile=" + mobile
				+ ", userName=" + userName + ", nickName=" + nickName + ", sex="
				+ sex + ", avatorId=" + avatorId + ", birthDay="
				+ birthDay + ", roleId=" + roleId + ", roleType="
				+ roleType + ", payPassword=" + payPassword
				+ ", interest=" + interest + ", money=" + money 
				+ ", cardNum=" + cardNum + "]";
	}
	
}
