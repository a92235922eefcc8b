/*
 * Models a work circle (group chat) and moves it between three forms: server JSON through
 * fromJson, a database row through fromCursor, and ContentValues through toContentValues. The
 * three paths cover different fields. members, membersInfo and description come only from JSON,
 * and description is written to the database but not read back by fromCursor. Of the two parsers,
 * only fromCursor reads the unread count. The recent message is set only through its setter.
 */
package com.rennoren.im.entities.chat;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.rennoren.im.utils.network.Tools;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 工作圈实体类
 */
public class WorkgroupEntity implements Serializable {
	private static final long serialVersionUID = -5215084994102515967L;

	private String id;
	private String subject;
	private String createUserId;
	private long createTime;
	private int type;
	private String avatorId;
	private String description;
	private String members;
	private String membersInfo;
	private int unreadMsgCount;
	private MessageEntity rencentMsg;

	/**
	 * The column names differ from the JSON keys used by fromJson, for example creator becomes
	 * create_user_id and createTime becomes create_time. Unread count, members, membersInfo and
	 * the recent message are not stored.
	 */
	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		values.put("id", id);
		values.put("create_user_id", createUserId);
		values.put("avatar", avatorId);
		values.put("create_time", createTime);
		values.put("subject", subject);
		values.put("description", description);
		values.put("type", type);
		return values;
	}

	/**
	 * optString and optLong do not throw on missing keys and return the library defaults instead,
	 * so an entity is built even from a sparse object.
	 */
	public static WorkgroupEntity fromJson(JSONObject obj) {
		WorkgroupEntity entity = new WorkgroupEntity();
		entity.setId(obj.optString("id"));
		entity.setAvatorId(obj.optString("avatar"));
		entity.setSubject(obj.optString("subject"));
		entity.setCreateUserId(obj.optString("creator"));
		entity.setCreateTime(obj.optLong("createTime"));
		entity.setDescription(obj.optString("description"));
		entity.setMembers(obj.optString("members"));
		entity.setMembersInfo(obj.optString("membersInfo"));
		// type is derived from the id rather than read from the JSON: a non-empty id gives 1, and
		// a missing or empty id gives 0. For example, {"id":"g1"} yields 1 and {} yields 0.
		entity.setType(TextUtils.isEmpty(obj.optString("id")) ? 0 : 1);
		return entity;
	}

	/**
	 * Reads back the columns written by toContentValues except description, plus unread_count,
	 * which toContentValues does not write.
	 */
	public static WorkgroupEntity fromCursor(Cursor cursor) {
		WorkgroupEntity entity = new WorkgroupEntity();
		entity.setId(Tools.getString(cursor, "id"));
		entity.setCreateTime(Tools.getLong(cursor, "create_time"));
		entity.setCreateUserId(Tools.getString(cursor, "create_user_id"));
		entity.setSubject(Tools.getString(cursor, "subject"));
		entity.setUnreadMsgCount(Tools.getInt(cursor, "unread_count"));
		entity.setAvatorId(Tools.getString(cursor, "avatar"));
		entity.setType(Tools.getInt(cursor, "type"));
		return entity;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getCreateUserId() {
		return createUserId;
	}

	public void setCreateUserId(String create_user_id) {
		this.createUserId = create_user_id;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long create_time) {
		this.createTime = create_time;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getAvatorId() {
		return avatorId;
	}

	public void setAvatorId(String avatorId) {
		this.avatorId = avatorId;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getMembers() {
		return members;
	}

	public void setMembers(String members) {
		this.members = members;
	}

	public String getMembersInfo() {
		return membersInfo;
	}

	public void setMembersInfo(String membersInfo) {
		this.membersInfo = membersInfo;
	}

	public int getUnreadMsgCount() {
		return unreadMsgCount;
	}

	public void setUnreadMsgCount(int unreadMsgCount) {
		this.unreadMsgCount = unreadMsgCount;
	}

	public MessageEntity getRencentMsg() {
		return rencentMsg;
	}

	public void setRencentMsg(MessageEntity rencentMsg) {
		this.rencentMsg = rencentMsg;
	}
}
