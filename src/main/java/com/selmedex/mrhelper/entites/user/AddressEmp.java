/*
 * Carries one contact and converts it between four forms: a Parcel for passing between Android
 * components, ContentValues for inserting into the employee table, a Cursor row read back by
 * column name, and JSON objects whose emp-prefixed keys map onto the fields. Id and name live in
 * AddressItem. The parcel reader and writer must keep the same field order, and the database forms
 * use the AddressDB column constants so both sides agree on names.
 */
package com.selmedex.mrhelper.entites.user;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.selmedex.mrhelper.common.utils.Tools;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 联系人 实体
 */
public class AddressEmp extends AddressItem implements Parcelable, Serializable {

	/**
	 * Kept fixed so Java-serialized copies stay readable while the field set stays compatible.
	 */
	private static final long serialVersionUID = 7342725618551513371L;

	/**
	 * Rebuilds an object in exactly the order writeToParcel writes: id, sourceId, name, mobile,
	 * email, headship, orgPath, tel, userId, count, lastTime, used.
	 */
	public static final Creator<AddressEmp> CREATOR = new Creator<AddressEmp>() {

		public AddressEmp[] newArray(int size) {
			return new AddressEmp[size];
		}

		// Position, sex and remark are not in the parcel, so after a round trip they come back as
		// null, 0 and null.
		public AddressEmp createFromParcel(Parcel source) {
			AddressEmp item = new AddressEmp();
			item.setId(source.readString());
			item.setSourceId(source.readString());
			item.setName(source.readString());
			item.setMobile(source.readString());
			item.setEmail(source.readString());
			item.setHeadship(source.readString());
			item.setOrgPath(source.readString());
			item.setTel(source.readString());
			item.setUserId(source.readString());
			item.setCount(source.readInt());
			item.setLastTime(source.readString());
			item.setUsed(source.readString());
			return item;
		}
	};

	private String userId;// 通信id,

	private String sourceId;// 第三方Id

	private String email;// 邮箱

	private String tel;// 固定电话

	private String mobile;// 手机号码

	private String orgPath;// 所属部门路径

	private String headship;// 职务

	private String position;// 职位

	private int sex; // 性别

	private String remark;// 备注

	// 以下字段记录 与该用户 联系次数， 最后次联系时间！
	private int count;// 联系次数

	private String lastTime;// 最后联系时间

	/**
	 * Stored in CONTACT_USED and carried in the parcel; its format is not set here.
	 */
	private String used;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getSourceId() {
		return sourceId;
	}

	public void setSourceId(String sourceId) {
		this.sourceId = sourceId;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getTel() {
		return tel;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getOrgPath() {
		return orgPath;
	}

	public void setOrgPath(String orgPath) {
		this.orgPath = orgPath;
	}

	public String getHeadship() {
		return headship;
	}

	public void setHeadship(String headship) {
		this.headship = headship;
	}

	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public String getLastTime() {
		return lastTime;
	}

	public void setLastTime(String lastTime) {
		this.lastTime = lastTime;
	}

	public String getUsed() {
		return used;
	}

	public void setUsed(String used) {
		this.used = used;
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Adding or reordering a write here needs the same change in CREATOR.createFromParcel, or
		// every later field is read into the wrong slot.
		dest.writeString(getId());
		dest.writeString(getSourceId());
		dest.writeString(getName());
		dest.writeString(getMobile());
		dest.writeString(getEmail());
		dest.writeString(getHeadship());
		dest.writeString(getOrgPath());
		dest.writeString(getTel());
		dest.writeString(getUserId());
		dest.writeInt(getCount());
		dest.writeString(getLastTime());
		dest.writeString(getUsed());
	}

	/**
	 * Java 对象转换为 数据库 对象, 用于数据库插入和更新
	 */
	public ContentValues toContentValues() {
		// Keys are the AddressDB column names; sex and count go in as integers and the rest as
		// strings, and null fields are stored as SQL NULL.
		ContentValues values = new ContentValues();
		values.put(AddressDB.COL_EMP_ID, id);
		values.put(AddressDB.COL_EMP_SOURCE_ID, sourceId);
		values.put(AddressDB.COL_EMP_NAME, name);
		values.put(AddressDB.COL_EMP_USERID, userId);
		values.put(AddressDB.COL_EMP_MOBILE, mobile);
		values.put(AddressDB.COL_EMP_TEL, tel);
		values.put(AddressDB.COL_EMP_EMAIL, email);
		values.put(AddressDB.COL_EMP_HEADSHIP, headship);
		values.put(AddressDB.COL_EMP_ORGPATH, orgPath);
		values.put(AddressDB.COL_EMP_SEX, sex);
		values.put(AddressDB.COL_EMP_POSITION, position);
		values.put(AddressDB.COL_EMP_REMARK, remark);
		values.put(AddressDB.COL_EMP_COUNT, count);
		values.put(AddressDB.COL_EMP_TIME, lastTime);
		values.put(AddressDB.COL_EMP_USED, used);
		return values;
	}

	/**
	 * 数据库对象 转换为 Java 对象。根据游标。
	 */
	public static AddressEmp fromCursor(Cursor cursor) {
		// Expects a cursor positioned on a row; it reads all fifteen columns by name, the same set
		// toContentValues writes.
		AddressEmp item = new AddressEmp();
		item.setId(Tools.getString(cursor, AddressDB.COL_EMP_ID));
		item.setSourceId(Tools.getString(cursor, AddressDB.COL_EMP_SOURCE_ID));
		item.setName(Tools.getString(cursor, AddressDB.COL_EMP_NAME));
		item.setUserId(Tools.getString(cursor, AddressDB.COL_EMP_USERID));
		item.setMobile(Tools.getString(cursor, AddressDB.COL_EMP_MOBILE));
		item.setTel(Tools.getString(cursor, AddressDB.COL_EMP_TEL));
		item.setEmail(Tools.getString(cursor, AddressDB.COL_EMP_EMAIL));
		item.setHeadship(Tools.getString(cursor, AddressDB.COL_EMP_HEADSHIP));
		item.setOrgPath(Tools.getString(cursor, AddressDB.COL_EMP_ORGPATH));
		item.setSex(Tools.getInt(cursor, AddressDB.COL_EMP_SEX));
		item.setPosition(Tools.getString(cursor, AddressDB.COL_EMP_POSITION));
		item.setRemark(Tools.getString(cursor, AddressDB.COL_EMP_REMARK));
		item.setCount(Tools.getInt(cursor, AddressDB.COL_EMP_COUNT));
		item.setLastTime(Tools.getString(cursor, AddressDB.COL_EMP_TIME));
		item.setUsed(Tools.getString(cursor, AddressDB.COL_EMP_USED));
		return item;
	}

	/**
	 * json字符串 转化 Java 实体 
	 */
	public static List<AddressEmp> empListFromJson(String strJson) {
		List<AddressEmp> list = null;
		try {
			// The list is created before parsing, so a malformed string returns an empty list. A
			// bad element partway through returns the items parsed before it.
			list = new ArrayList<AddressEmp>();
			AddressEmp emp = null;
			JSONArray array = new JSONArray(strJson);
			JSONObject obj = null;
			for (int i = 0; i < array.length(); i++) {
				obj = array.optJSONObject(i);
				emp = new AddressEmp();
				// getString, unlike the optString calls, throws when empId is missing, which ends
				// parsing at this element; empFromJson uses optString here instead.
				emp.setId(obj.getString("empId"));
				emp.setSourceId(obj.optString("resourceId"));
				emp.setName(obj.optString("empName"));
				// optInt gives 0 when empSex is absent or not a number.
				emp.setSex(obj.optInt("empSex"));
				emp.setEmail(obj.optString("empMail"));
				emp.setPosition(obj.optString("empPosition"));
				emp.setHeadship(obj.optString("empHeadship"));
				emp.setMobile(obj.optString("empMobile"));
				// empOrgPath is kept as the JSON text of the array, so ["a","b"] is stored as that
				// exact string; a missing array becomes an empty string.
				JSONArray orgs = obj.optJSONArray("empOrgPath");
				if (orgs == null) {
					emp.setOrgPath("");
				} else {
					emp.setOrgPath(orgs.toString());
				}
				emp.setTel(obj.optString("empTel"));
				emp.setUserId(obj.optString("empUserId"));
				emp.setRemark(obj.optString("empRemark"));
				list.add(emp);
			}
		} catch (JSONException e) {
			// Parse errors are only printed; the caller gets the partial list with no other
			// signal.
			e.printStackTrace();
		}
		return list;
	}

	public static AddressEmp empFromJson(String strJson) {
		// Returns null when the string is not a JSON object; otherwise each missing key yields an
		// empty string, or 0 for empSex.
		AddressEmp emp = null;
		try {
			JSONObject obj = new JSONObject(strJson);
			emp = new AddressEmp();
			emp.setId(obj.optString("empId"));
			emp.setSourceId(obj.optString("resourceId"));
			emp.setName(obj.optString("empName"));
			emp.setSex(obj.optInt("empSex"));
			emp.setEmail(obj.optString("empMail"));
			emp.setPosition(obj.optString("empPosition"));
			emp.setHeadship(obj.optString("empHeadship"));
			emp.setMobile(obj.optString("empMobile"));
			JSONArray orgs = obj.optJSONArray("empOrgPath");
			if (orgs == null) {
				emp.setOrgPath("");
			} else {
				emp.setOrgPath(orgs.toString());
			}
			emp.setTel(obj.optString("empTel"));
			emp.setUserId(obj.optString("empUserId"));
			emp.setRemark(obj.optString("empRemark"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return emp;
	}
}
