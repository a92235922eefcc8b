package com.rennoren.im.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.rennoren.im.IMSDK;
import com.rennoren.im.entities.CurrentUser;
import com.rennoren.im.entities.chat.MessageEntity;
import com.rennoren.im.entities.chat.WorkgroupEntity;
import com.rennoren.im.utils.network.TimeUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 每个用户一个的会话（工作圈）与消息数据库，登录时打开，登出时关闭
 */
public class MessageDB {

	private static final String WORKGROUP_SELECT = "SELECT w.*, (SELECT COUNT(*) FROM message m WHERE m.workgroup_id = w.id AND m.inout = 0 AND m.is_read = 0) AS unread_count FROM workgroup w";

	private static SQLiteDatabase sDb;

	public static void openDbInstance(CurrentUser user) {
		closeDbInstance();
		sDb = IMSDK.getContext().openOrCreateDatabase("im_" + user.getUid() + ".db", Context.MODE_PRIVATE, null);
		sDb.execSQL("CREATE TABLE IF NOT EXISTS workgroup (id TEXT PRIMARY KEY, create_user_id TEXT, avatar TEXT, create_time INTEGER, subject TEXT, description TEXT, type INTEGER)");
		sDb.execSQL("CREATE TABLE IF NOT EXISTS message (id TEXT PRIMARY KEY, workgroup_id TEXT, sender TEXT, sender_avatar TEXT, receiver TEXT, content TEXT, content_type TEXT, inout INTEGER, status INTEGER, "
				+ "timestamp INTEGER, local_res_file_path TEXT, audio_length INTEGER, is_read INTEGER, audio_played INTEGER)");
	}

	public static void closeDbInstance() {
		if (sDb != null) {
			sDb.close();
			sDb = null;
		}
	}

	// ---- 会话 ----

	/**
	 * 所有会话及其未读数，最近有消息的在前
	 */
	public static List<WorkgroupEntity> queryUnReadCountByWg() {
		List<WorkgroupEntity> list = new ArrayList<WorkgroupEntity>();
		if (sDb == null) {
			return list; // 未登录：没有会话
		}
		Cursor cursor = sDb.rawQuery(WORKGROUP_SELECT + " ORDER BY COALESCE((SELECT MAX(timestamp) FROM message m WHERE m.workgroup_id = w.id), w.create_time) DESC", null);
		while (cursor.moveToNext()) {
			list.add(WorkgroupEntity.fromCursor(cursor));
		}
		cursor.close();
		return list;
	}

	public static WorkgroupEntity selectWorkgroupById(String wid) {
		Cursor cursor = sDb.rawQuery(WORKGROUP_SELECT + " WHERE w.id = ?", new String[] { wid });
		WorkgroupEntity wg = cursor.moveToFirst() ? WorkgroupEntity.fromCursor(cursor) : null;
		cursor.close();
		return wg;
	}

	public static boolean isExistWorkGroup(String wid) {
		return queryLong("SELECT COUNT(*) FROM workgroup WHERE id = ?", wid) > 0;
	}

	public static boolean isExist(String wid) {
		return isExistWorkGroup(wid);
	}

	public static void insertWorkGroup(WorkgroupEntity wg) {
		sDb.insertWithOnConflict("workgroup", null, wg.toContentValues(), SQLiteDatabase.CONFLICT_REPLACE);
	}

	public static void deleteWorkgroup(String wid) {
		sDb.delete("workgroup", "id = ?", new String[] { wid });
	}

	// ---- 消息 ----

	public static void insertOutgoingMessage(MessageEntity msg) {
		sDb.insert("message", null, msg.toContentValues());
	}

	/**
	 * 收到的消息，已有同id的消息时忽略
	 */
	public static void insertIncomingMessage(MessageEntity msg) {
		sDb.insertWithOnConflict("message", null, msg.toContentValues(), SQLiteDatabase.CONFLICT_IGNORE);
	}

	public static void deleteMessage(String msgId) {
		sDb.delete("message", "id = ?", new String[] { msgId });
	}

	public static void deleteMessageByWId(String wid) {
		sDb.delete("message", "workgroup_id = ?", new String[] { wid });
	}

	public static MessageEntity selectLatestMessage(String wid) {
		List<MessageEntity> list = selectMessages("timestamp > ?", wid, -1, 1);
		if (list.isEmpty()) {
			return null;
		}
		MessageEntity msg = list.get(0);
		msg.setDisplayTime(TimeUtil.generateTimeStr(msg.getTimestamp()));
		return msg;
	}

	/**
	 * timestamp之后的消息，最多limit条（最新的），按时间升序
	 */
	public static List<MessageEntity> selectNewMessages(String wid, long timestamp, int limit) {
		return selectMessages("timestamp > ?", wid, timestamp, limit);
	}

	/**
	 * timestamp之前的消息，最多limit条（最新的），按时间升序
	 */
	public static List<MessageEntity> selectHistoryMessages(String wid, long timestamp, int limit) {
		return selectMessages("timestamp < ?", wid, timestamp, limit);
	}

	private static List<MessageEntity> selectMessages(String timeCondition, String wid, long timestamp, int limit) {
		Cursor cursor = sDb.rawQuery("SELECT * FROM (SELECT * FROM message WHERE workgroup_id = ? AND " + timeCondition
				+ " ORDER BY timestamp DESC LIMIT ?) ORDER BY timestamp ASC", new String[] { wid, String.valueOf(timestamp), String.valueOf(limit) });
		List<MessageEntity> list = new ArrayList<MessageEntity>();
		while (cursor.moveToNext()) {
			list.add(MessageEntity.fromCursor(cursor));
		}
		cursor.close();
		return list;
	}

	public static long selecLastestMessageTimestamp(String wid) {
		return queryLong("SELECT IFNULL(MAX(timestamp), 0) FROM message WHERE workgroup_id = ?", wid);
	}

	/**
	 * 最近一条收到的消息的时间，没有时为0
	 */
	public static long selecReceiverTimestamp(String wid) {
		return queryLong("SELECT IFNULL(MAX(timestamp), 0) FROM message WHERE workgroup_id = ? AND inout = 0", wid);
	}

	/**
	 * 最早一条消息的时间，没有时为-1
	 */
	public static long selectEarlestMessageTimestamp(String wid) {
		return queryLong("SELECT IFNULL(MIN(timestamp), -1) FROM message WHERE workgroup_id = ?", wid);
	}

	public static int countAllUnreadMessages() {
		return (int) queryLong("SELECT COUNT(*) FROM message WHERE inout = 0 AND is_read = 0");
	}

	public static void updateAllMessagesRead(String wid) {
		sDb.execSQL("UPDATE message SET is_read = 1 WHERE workgroup_id = ?", new Object[] { wid });
	}

	public static void updateAudioPlayed(String msgId) {
		updateMessage(msgId, "audio_played", 1);
	}

	public static void updateMessageTimestamp(String msgId, long timestamp) {
		updateMessage(msgId, "timestamp", timestamp);
	}

	public static void updateMsgContent(String msgId, String content) {
		updateMessage(msgId, "content", content);
	}

	public static void updateMsgLocalResFilePath(String msgId, String path) {
		updateMessage(msgId, "local_res_file_path", path);
	}

	public static void updateMsgStatus(String msgId, int status) {
		updateMessage(msgId, "status", status);
	}

	private static void updateMessage(String msgId, String column, Object value) {
		sDb.execSQL("UPDATE message SET " + column + " = ? WHERE id = ?", new Object[] { value, msgId });
	}

	private static long queryLong(String sql, String... args) {
		Cursor cursor = sDb.rawQuery(sql, args);
		cursor.moveToFirst();
		long value = cursor.getLong(0);
		cursor.close();
		return value;
	}
}
