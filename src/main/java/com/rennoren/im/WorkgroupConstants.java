package com.rennoren.im;

/**
 * Broadcast actions used inside the app, plus the push "type" values handled by
 * PushMessageProcessor.
 */
public class WorkgroupConstants extends ChatMessageConstants {
	
	public static final String ACTION_MESSAGES_RECEIVED = "com.mochasoft.tm.ACTION_WORKGROUP_MESSAGES_RECEIVED";
	public static final String ACTION_MESSAGE_SEND_RESULT = "com.mochasoft.tm.ACTION_WORKGROUP_MESSAGE_SEND_RESULT";
	public static final String ACTION_MEMBER_CHANGED = "com.mochasoft.tm.ACTION_WORKGROUP_MEMBER_CHANGED";

	/**
	 * 成员或个人信息变更消息
	 */
	public static final String ACTION_FROMUSER_INFO_CHANGED = "com.mochasoft.tm.ACTION_FROMUSER_INFO_CHANGED";
	
	/**
	 * 收到普通消息的广播消息类型
	 */
	public static final String ACTION_NEW_MESSAGE_RECEIVED = "com.mochasoft.tm.ACTION_WORKGROUP_MESSAGE_RECEIVED";
	/**
	 * 收到新的传智魔板消息的消息类型
	 */
	public static final String ACTION_NEW_VIM_RECEIVED = "com.mochasoft.tm.ACTION_WORKGROUP_NEW_VIM_RECEIVED";
	/**
	 * 被踢广播action
	 */
	public static final String ACTION_KICKOUT = "com.mochasoft.tm.ACTION_WORKGROUP_KICKOUT";
	
	/**
	 * 推送消息类型
	 */
	public static final String CHAT_GROUP_DISMISS = "chat.group.dismiss";
	/**
	 * Push type values compared with the message's "type" field. Every type except
	 * CHAT_SINGLE_MESSAGE is handled as a group event.
	 */
	public static final String CHAT_GROUP_INFO_CHANGE = "chat.group.info.change";
	public static final String CHAT_GROUP_JOIN = "chat.group.join";
	public static final String CHAT_GROUP_MEMBER_JOIN = "chat.group.member.join";
	public static final String CHAT_GROUP_MEMBER_QUIT = "chat.group.member.quit";
	public static final String CHAT_GROUP_MEMBER_REMOVE = "chat.group.member.remove";
	public static final String CHAT_GROUP_MESSAGE = "chat.group.message";
	/**
	 * processMessage has no branch for this value, so it only triggers notification and sync.
	 */
	public static final String CHAT_GROUP_REMOVE = "chat.group.remove";
	public static final String CHAT_SINGLE_MESSAGE = "chat.single.message";

	public static final String CONTENT_TYPE_SYSTEM_MSG = "system";
	public static final String NOTICE_TYPE_MEMBER_ADD = "member_add";
	public static final String NOTICE_TYPE_MEMBER_DELETE = "member_delete";
	public static final String NOTICE_TYPE_WORKGROUP_DISMISS = "workgroup_delete";
	public static final String RESPONSE_ERR_NOT_IN_WORKGROUP = "NOT-IN-WORKGROUP";
	public static final String SENDER_SYSTEM = "system";

}
