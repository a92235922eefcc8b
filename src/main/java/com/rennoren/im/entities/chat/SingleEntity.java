/*
 * Holds one single-chat conversation and converts it to and from a local database row.
 * toContentValues writes only id and create_time, while fromCursor also reads an unread_count
 * column. The recent message is neither stored nor read here and is set only through its setter. A
 * fixed serialVersionUID keeps serialized copies compatible.
 */
package com.rennoren.im.entities.chat;

import android.content.ContentValues;
import android.database.Cursor;

import com.rennoren.im.utils.network.Tools;

import java.io.Serializable;

public class SingleEntity implements Serializable {
	private static final long serialVersionUID = -2418330090202392987L;

	private String id;

	private long createTime;

	private int unreadMsgCount;
	
	private MessageEntity rencentMsg;

	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		values.put("id", id);
		values.put("create_time", createTime);
		return values;
	}

	public static SingleEntity fromCursor(Cursor cursor) {
		SingleEntity entity = new SingleEntity();
		entity.setId(Tools.getString(cursor, "id"));
		entity.setCreateTime(Tools.getLong(cursor, "create_time"));
		// unread_count is read here but not written by toContentValues, so it comes from the query
		// that produced the cursor.
		entity.setUnreadMsgCount(Tools.getInt(cursor, "unread_count"));
		return entity;
	}

	public SingleEntity() {
	}

	public SingleEntity(String id, long create_time) {
		super();
		this.id = id;
		this.createTime = create_time;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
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

	@Override
	public String toString() {
		return "Single [id=" + id + ", createTime=" + createTime
				+ ", unreadMsgCount=" + unreadMsgCount + ", rencentMsg="
				+ rencentMsg + "]";
	}
}
