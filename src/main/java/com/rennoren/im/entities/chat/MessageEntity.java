package com.rennoren.im.entities.chat;

import android.content.ContentValues;
import android.database.Cursor;

import com.rennoren.im.utils.network.Tools;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 聊天消息实体类
 */
public class MessageEntity implements Serializable {
	private static final long serialVersionUID = 3185419370556420871L;

	private String id;
	// 会话id：群聊为群id，单聊为对方uid
	private String workgroupId;
	private String sender;
	private String senderAvatar;
	private String receiver;
	private String content;
	private String contentType;
	// 0=收到的, 1=发送的
	private int inout;
	private int status;
	private long timestamp;
	private String localResFilePath;
	private int audioLength;
	private boolean read;
	private boolean audioPlayed;
	// 以下只用于界面
	private boolean audioPlaying;
	private String displayTime;

	public MessageEntity(String workgroupId) {
		this.workgroupId = workgroupId;
	}

	/**
	 * 服务器消息（收到的）：workgroupId为群聊的群id，单聊的发送者uid
	 */
	public static MessageEntity fromJson(JSONObject obj) {
		MessageEntity msg = new MessageEntity(obj.optString("workgroupId"));
		msg.id = obj.optString("id");
		msg.sender = obj.optString("sender");
		msg.senderAvatar = obj.optString("senderAvatar");
		msg.receiver = obj.optString("receiver");
		msg.content = obj.optString("content");
		msg.contentType = obj.optString("contentType");
		msg.audioLength = obj.optInt("audioDuration");
		msg.timestamp = obj.optLong("timestamp");
		return msg;
	}

	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		values.put("id", id);
		values.put("workgroup_id", workgroupId);
		values.put("sender", sender);
		values.put("sender_avatar", senderAvatar);
		values.put("receiver", receiver);
		values.put("content", content);
		values.put("content_type", contentType);
		values.put("inout", inout);
		values.put("status", status);
		values.put("timestamp", timestamp);
		values.put("local_res_file_path", localResFilePath);
		values.put("audio_length", audioLength);
		values.put("is_read", read ? 1 : 0);
		values.put("audio_played", audioPlayed ? 1 : 0);
		return values;
	}

	public static MessageEntity fromCursor(Cursor cursor) {
		MessageEntity msg = new MessageEntity(Tools.getString(cursor, "workgroup_id"));
		msg.id = Tools.getString(cursor, "id");
		msg.sender = Tools.getString(cursor, "sender");
		msg.senderAvatar = Tools.getString(cursor, "sender_avatar");
		msg.receiver = Tools.getString(cursor, "receiver");
		msg.content = Tools.getString(cursor, "content");
		msg.contentType = Tools.getString(cursor, "content_type");
		msg.inout = Tools.getInt(cursor, "inout");
		msg.status = Tools.getInt(cursor, "status");
		msg.timestamp = Tools.getLong(cursor, "timestamp");
		msg.localResFilePath = Tools.getString(cursor, "local_res_file_path");
		msg.audioLength = Tools.getInt(cursor, "audio_length");
		msg.read = Tools.getInt(cursor, "is_read") == 1;
		msg.audioPlayed = Tools.getInt(cursor, "audio_played") == 1;
		return msg;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getWorkgroupId() {
		return workgroupId;
	}

	public void setWorkgroupId(String workgroupId) {
		this.workgroupId = workgroupId;
	}

	public String getSender() {
		return sender;
	}

	public String getSenderAvatar() {
		return senderAvatar;
	}

	public String getReceiver() {
		return receiver;
	}

	public void setReceiver(String receiver) {
		this.receiver = receiver;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public int getInout() {
		return inout;
	}

	public void setInout(int inout) {
		this.inout = inout;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public String getLocalResFilePath() {
		return localResFilePath;
	}

	public void setLocalResFilePath(String localResFilePath) {
		this.localResFilePath = localResFilePath;
	}

	public int getAudioLength() {
		return audioLength;
	}

	public void setAudioLength(int audioLength) {
		this.audioLength = audioLength;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public boolean isAudioPlayed() {
		return audioPlayed;
	}

	public void setAudioPlayed(boolean audioPlayed) {
		this.audioPlayed = audioPlayed;
	}

	public boolean isAudioPlaying() {
		return audioPlaying;
	}

	public void setAudioPlaying(boolean audioPlaying) {
		this.audioPlaying = audioPlaying;
	}

	public String getDisplayTime() {
		return displayTime;
	}

	public void setDisplayTime(String displayTime) {
		this.displayTime = displayTime;
	}
}
