/*
 * Holds one teacher listing as plain strings and builds lists of them from a JSON array. fromJson
 * reads each object in order, pulls thirteen named keys with optString, and passes them to the
 * all-field constructor, so absent keys become empty strings rather than errors. The class is
 * Serializable, so stored or sent copies depend on its field set and serialVersionUID.
 */
package com.selmedex.mrhelper.entites;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Teacher implements Serializable{

	/**
	 * Kept fixed so serialized Teacher objects stay readable; changing it makes copies written
	 * with the old value fail to deserialize.
	 */
	private static final long serialVersionUID = -7327388443743587728L;


	private String id;
	private String category;
	private String certify;
	private String userLevel;
	private String courseName;
	/**
	 * Distance, price, teach age and evaluation count are kept as strings exactly as read from
	 * JSON; no parsing happens here.
	 */
	private String distance;
	private String teacherName;
	private String sexy;
	private String price;
	private String avatorId;
	private String sign;
	private String teachAge;
	private String evaluateNum;
	public String getCategory() {
		return category;
	}
	/**
	 * Argument order must match the positional call in fromJson; all thirteen values are strings
	 * and none are checked.
	 */
	public Teacher(String id, String category, String certify, String userLevel,
			String courseName, String distance, String teacherName,
			String sexy, String price, String avatorId, String sign,
			String teachAge, String evaluateNum) {
		super();
		this.id = id;
		this.category = category;
		this.certify = certify;
		this.userLevel = userLevel;
		this.courseName = courseName;
		this.distance = distance;
		this.teacherName = teacherName;
		this.sexy = sexy;
		this.price = price;
		this.avatorId = avatorId;
		this.sign = sign;
		this.teachAge = teachAge;
		this.evaluateNum = evaluateNum;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getCertify() {
		return certify;
	}
	public void setCertify(String certify) {
		this.certify = certify;
	}
	public String getUserLevel() {
		return userLevel;
	}
	public void setUserLevel(String userLevel) {
		this.userLevel = userLevel;
	}
	public String getCourseName() {
		return courseName;
	}
	public void setCourseName(String courseName) {
		this.courseName = courseName;
	}
	public String getDistance() {
		return distance;
	}
	public void setDistance(String distance) {
		this.distance = distance;
	}
	public String getTeacherName() {
		return teacherName;
	}
	public void setTeacherName(String teacherName) {
		this.teacherName = teacherName;
	}
	public String getSexy() {
		return sexy;
	}
	public void setSexy(String sexy) {
		this.sexy = sexy;
	}
	public String getPrice() {
		return price;
	}
	public void setPrice(String price) {
		this.price = price;
	}
	public String getAvatorId() {
		return avatorId;
	}
	public void setAvatorId(String avatorId) {
		this.avatorId = avatorId;
	}
	public String getSign() {
		return sign;
	}
	public void setSign(String sign) {
		this.sign = sign;
	}
	public String getTeachAge() {
		return teachAge;
	}
	public void setTeachAge(String teachAge) {
		this.teachAge = teachAge;
	}
	public String getEvaluateNum() {
		return evaluateNum;
	}
	public void setEvaluateNum(String evaluateNum) {
		this.evaluateNum = evaluateNum;
	}
	public void setCategory(String category) {
		this.category = category;
	}
	@Override
	public String toString() {
		// Lists every field with its name, for logging.
		return "Teacher [id=" + id + ", category=" + category + ", certify="
				+ certify + ", userLevel=" + userLevel + ", courseName="
				+ courseName + ", distance=" + distance + ", teacherName="
				+ teacherName + ", sexy=" + sexy + ", price=" + price
				+ ", avatorId=" + avatorId + ", sign=" + sign + ", teachAge="
				+ teachAge + ", evaluateNum=" + evaluateNum + "]";
	}
	
	/**
	 * Returns null, not an empty list, when the array is null or empty, so callers must check for
	 * null before iterating.
	 */
	public static List<Teacher> fromJson(JSONArray jsonArray){
		List<Teacher> teachers=null;
		if(jsonArray != null && jsonArray.length()>0){
			teachers= new ArrayList<Teacher>();
			JSONObject jsonObject=null;
			// Items keep the array's order, so index i in the result matches index i in the JSON.
			for(int i=0; i<jsonArray.length(); i++){
				jsonObject= jsonArray.optJSONObject(i);
				// JSON key "sex" feeds the sexy field and "evaluate" feeds evaluateNum; the other
				// keys match their field names. Missing keys become empty strings.
				teachers.add(new Teacher(jsonObject.optString("id"), jsonObject.optString("category"), jsonObject.optString("certify"),
						jsonObject.optString("userLevel"), jsonObject.optString("courseName"), jsonObject.optString("distance"), 
						jsonObject.optString("teacherName"), jsonObject.optString("sex"), jsonObject.optString("price"),
						jsonObject.optString("avatorId"), jsonObject.optString("sign"), jsonObject.optString("teachAge"),
						jsonObject.optString("evaluate")));
			}
		}
		return teachers;
	}
}
