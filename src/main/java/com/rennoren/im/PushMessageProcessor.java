package com.rennoren.im;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

import com.rennoren.im.db.MessageDB;
import com.rennoren.im.entities.chat.WorkgroupEntity;
import com.rennoren.im.network.HttpResult;
import com.rennoren.im.network.ParamBuilder;
import com.rennoren.im.network.RequestCallback;
import com.rennoren.im.network.RequestHelper;
import com.rennoren.im.network.RequestParam;
import com.rennoren.im.network.URLConstants;
import com.rennoren.im.ui.AbsChatActivity;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Turns incoming push JSON into local conversation records, unread counters and one shared
 * status-bar notification. All state is static, so every instance shares it.
 */
public class PushMessageProcessor {
	
	/**
	 * Every notification uses this one id, so each post replaces the last and one cancel removes
	 * it. It is also the PendingIntent request code.
	 */
	private static final int NOTIFICATION_ID = 100001; 
	/**
	 * chatActivityOnResume sets this and chatActivityOnStop clears it. While it equals the
	 * incoming id, a broadcast is sent instead of a notification and no counter changes.
	 */
	private static String sCurrentShowingWorkgroupId = null;
	// 消息状态管理相关
	private static Context sContext = IMSDK.getContext().getApplicationContext();
	/**
	 * These resolve once, when the class loads, so IMSDK must already hold a context by then.
	 */
	private static NotificationManager sNotifacationManager = (NotificationManager) sContext.getSystemService(Context.NOTIFICATION_SERVICE);
	private static Vibrator mVibrator = (Vibrator) sContext.getSystemService(Context.VIBRATOR_SERVICE);
	
	/**
	 * 统计未读消息时使用的结构
	 */
	private static ConcurrentHashMap<String, MessageCounter> sMessages = new ConcurrentHashMap<String, MessageCounter>();
	
	/**
	 * 获取消息发送者uid
	 * @param message 服务端返回的JSON数据
	 * @return
	 */
	public String getMessageSenderId(JSONObject message) {
		return message.optString("sender");
	}
	
	/**
	 * 处理接收到push推送消息
	 * @param message
	 */
	public void processMessage(Context context, JSONObject message) {
		// optString returns "" for absent keys, so a missing or unknown type is handled as a group
		// event keyed by "groupId".
		String type = message.optString("type");
		String sender = message.optString("sender");
		String senderName = message.optString("senderName");
		String avatorId = message.optString("avatorId");	
		String id = "";
		String conversationType = "";
		
		// A single chat is keyed by "senderId", while distinct senders are counted by "sender".
		if(type.equals(WorkgroupConstants.CHAT_SINGLE_MESSAGE)){//单聊消息
			id = message.optString("senderId");
			conversationType = "single";
			if(!MessageDB.isExistWorkGroup(id)){
				createConversation("single",id,message.optString("senderName"),avatorId);
			}
		}else{//群聊消息
			conversationType = "group";
			id = message.optString("groupId");
			if(type.equals(WorkgroupConstants.CHAT_GROUP_MESSAGE)){//群聊-消息
				if(!MessageDB.isExistWorkGroup(id)){
					createConversation("group",id,senderName,avatorId);
				}
			}else if(type.equals(WorkgroupConstants.CHAT_GROUP_DISMISS)){//群聊-解散群
				// Membership and info events drop the local record and re-fetch it. The record is
				// recreated only if the async query succeeds, so until then it is absent.
				MessageDB.deleteWorkgroup(id);
				queryGroupInfo(id);
			}else if(type.equals(WorkgroupConstants.CHAT_GROUP_JOIN)){//群聊-加入群
				MessageDB.deleteWorkgroup(id);
				queryGroupInfo(id);
			}else if(type.equals(WorkgroupConstants.CHAT_GROUP_MEMBER_JOIN)){//群聊-成员加入群
				MessageDB.deleteWorkgroup(id);
				queryGroupInfo(id);
			}else if(type.equals(WorkgroupConstants.CHAT_GROUP_MEMBER_QUIT)){//群聊-成员退群
				MessageDB.deleteWorkgroup(id);
				queryGroupInfo(id);
			}else if(type.equals(WorkgroupConstants.CHAT_GROUP_MEMBER_REMOVE)){//群聊-成员移除群
				MessageDB.deleteWorkgroup(id);
				queryGroupInfo(id);
			}else if(type.equals(WorkgroupConstants.CHAT_GROUP_INFO_CHANGE)){//群聊-群信息变更（头像、名称等）
				MessageDB.deleteWorkgroup(id);
				queryGroupInfo(id);
			}
		}
		
		// 如果当前正在该会话的聊天界面,触发广播,以便使界面即时刷新
		if (sCurrentShowingWorkgroupId != null && sCurrentShowingWorkgroupId.equals(id)) {
			Intent i = new Intent(WorkgroupConstants.ACTION_NEW_MESSAGE_RECEIVED);
			i.putExtra("chatId", id);
			sContext.sendBroadcast(i);
		// 如果当前不在聊天界面,发送通知以告示用户
		} else {
			
			MessageCounter messageCounter;
			// 工作组内是否是首条未读消息
			boolean newAddedWorkgroupId = false;
			// The first unread message for a conversation creates its counter already counting
			// that message; a further one is counted once, whichever text is built below.
			messageCounter = sMessages.get(id);
			if (messageCounter == null) {
				newAddedWorkgroupId = true;
				messageCounter = new MessageCounter();
				messageCounter.senderIds.add(sender);
				messageCounter.messageTotalCount++;
				sMessages.put(id, messageCounter);
			}
			if (!newAddedWorkgroupId) {
				messageCounter.messageTotalCount++;
				messageCounter.senderIds.add(sender);
			}
			
			// 通知栏上提示文字
			String notiContent;
			
			// 已经有多个工作组未读
			if (sMessages.size() >= 2) {
				int totalCount = 0;
				for (String wgId : sMessages.keySet()) {
					MessageCounter groupCounter = sMessages.get(wgId);
					if (groupCounter != null) {
						totalCount += groupCounter.messageTotalCount;
					}
				}
				notiContent = sMessages.size() + "个人发来" + totalCount + "条消息";
				
			//只有一个工作组未读
			} else {
				// 如果未读消息全部来自一个人
				if (messageCounter.senderIds.size() == 1) {
					notiContent = senderName + "发来" + messageCounter.messageTotalCount + "条消息";
				// 如果未读消息来自多个人
				} else {
					notiContent = messageCounter.senderIds.size() + "个人发来" + messageCounter.messageTotalCount + "条消息";
					
				}
			}

			Notification notification;
			// Chat type 0 is single and 1 is group, matching createConversation. With more than
			// one conversation unread, a tap opens the conversation list instead.
			if (type.equals(WorkgroupConstants.CHAT_SINGLE_MESSAGE)) {
				notification = buildNotification(
						IMSDK.getAppLabel(), 
						notiContent, 
						ChatMessageConstants.CHAT_TYPE_SINGLE,
						id, 
						NOTIFICATION_ID, 
						senderName, 
						sMessages.size() > 1 ? true : false);
			}else{
				notification = buildNotification(
						IMSDK.getAppLabel(), 
						notiContent, 
						ChatMessageConstants.CHAT_TYPE_GROUP,
						id, 
						NOTIFICATION_ID, 
						senderName, 
						sMessages.size() > 1 ? true : false);
			}
			// 群信息变更消息，更新时不通知
			if (!type.equals(WorkgroupConstants.CHAT_GROUP_INFO_CHANGE)) {
				sNotifacationManager.notify(NOTIFICATION_ID, notification);
				
			}

			//执行自动同步
			String tId = id;
			String tType = conversationType;
			long timestamp = Long.valueOf(MessageDB.selecLastestMessageTimestamp(tId));
			MessageReceiver.receiveAllMessagesFromServer(context, null, tType, tId, timestamp);
		}

	}
	

	/**
	 * Result handling is asynchronous. On failure or an unsuccessful response nothing is inserted.
	 */
	private static void queryGroupInfo(final String groupId){
		RequestParam params = ParamBuilder.buildParam();
		params.append("groupId", groupId);
		RequestHelper.sendAsyncRequest(URLConstants.QUERY_WORKGROUP, 
				params.toHashMap(), 
				new RequestCallback() {							
					@Override
					public void onSuccess(HttpResult response) {
						if (response.isSuccess()) {
							JSONObject obj = response.getDataObject();
							WorkgroupEntity wg = WorkgroupEntity.fromJson(obj);
							createConversation("group",groupId,wg.getSubject(),wg.getAvatorId());
						}
					}
					
					@Override
					public void onFailure(Exception ex) {
						
					}
				});
	}
	
	/**
	 * 创建会话
	 * @param chatType
	 * @param id
	 * @param subject
	 * @param avatorId
	 */
	private static void createConversation(String chatType,String id,String subject,String avatorId){
		// Type 0 is single and 1 is group; any other chatType leaves the type unset.
		WorkgroupEntity wg = new WorkgroupEntity();
		wg.setId(id);
		wg.setSubject(subject);
		wg.setAvatorId(avatorId);
		wg.setCreateTime(System.currentTimeMillis());
		if(chatType.equals("single")){
			wg.setType(ChatMessageConstants.CHAT_TYPE_SINGLE);
		}else if(chatType.equals("group")){
			wg.setType(ChatMessageConstants.CHAT_TYPE_GROUP);
		}
		MessageDB.insertWorkGroup(wg);
	}
	
	/**
	 * Activity显示后调用,用于在收到消息时识别是否需要发送通知
	 */
	public static void chatActivityOnResume(String workgroupId) {
		sCurrentShowingWorkgroupId = workgroupId;
	}
	
	/**
	 * Activity停止时调用，用于在收到消息时识别时需要发送通知
	 */
	public static void chatActivityOnStop() {
		sCurrentShowingWorkgroupId = null;
	}
	
	
	/**
	 * 震动
	 */
	public static void vibrate() {
		mVibrator.vibrate(300);
	}
	
	/**
	 * 用于检测指定工作组内是否有未读消息
	 * @param workgroupId
	 * @return
	 */
	public static boolean hasUnreadMessage(String workgroupId) {
		// A conversation counts as unread whenever it has a counter; the count itself is not
		// checked.
		return sMessages.get(workgroupId) != null;
	}
	
	/**
	 * 清除指定通知
	 * @param workgroupId
	 */
	public static void clearNotificationOfWorkgroup(String workgroupId) {
		// Cancels the shared notification even if other conversations still have counters.
		sMessages.remove(workgroupId);
		sNotifacationManager.cancel(NOTIFICATION_ID);
	}
	
	/**
	 * 清除所有通知
	 */
	public static void clearAllWorkgroupNotifications() {
		sMessages.clear();
		sNotifacationManager.cancel(NOTIFICATION_ID);
	}
	
	
	/**
	 * 构建通知
	 * @param title 通知标题
	 * @param content 通知内容
	 * @param chatType 会话类型，0为单聊，1为群聊
	 * @param chatId 点击通知后进入的会话ID
	 * @param notiId 通知ID，同一ID的通知会覆盖之前的通知
	 * @param senderName 消息发送者名称
	 * @param multiGroups 是否为多个工作组的通知
	 * @return 配置完毕的通知
	 */
	private static Notification buildNotification(String title, String content,int chatType, String chatId, int notiId, String senderName, boolean multiGroups) {
		Notification noti = new Notification();
		noti.icon = R.drawable.ic_launcher;
		noti.defaults = Notification.DEFAULT_LIGHTS;
		// 判断是否需要设置通知铃音
		if (IMSDK.isRing()) {
			noti.defaults |= Notification.DEFAULT_SOUND;
		}
		// 判断是否需要设置震动
		if (IMSDK.isVibrate()) {
			noti.defaults |= Notification.DEFAULT_VIBRATE;
		}
		Intent pi = null;
		// 如果同时有多个工作组未读,点击通知后进入消息列表
		if (multiGroups) {
			pi = new Intent(sContext, IMSDK.getInitParams().getConversationListActivity());

		// 跳转至聊天界面
		} else {
			pi = new Intent(sContext, IMSDK.getInitParams().getChatActivity());
			pi.putExtra(AbsChatActivity.INTENT_KEY_TARGET_ID, chatId);
			pi.putExtra(AbsChatActivity.INTENT_KEY_CHAT_TYPE, chatType);
			pi.putExtra(AbsChatActivity.INTENT_KEY_TARGET_NAME, senderName);
		}
		pi.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Because the request code is fixed and FLAG_UPDATE_CURRENT is set, one PendingIntent is
        // reused and its extras are replaced by the latest message's target.
        PendingIntent contentIntent = PendingIntent.getActivity(sContext, notiId, pi, PendingIntent.FLAG_UPDATE_CURRENT);
        
        noti.setLatestEventInfo(sContext.getApplicationContext(), title, content, contentIntent);
        // Tapping removes the notification, but sMessages is left as it is.
        noti.flags |= Notification.FLAG_AUTO_CANCEL;
        noti.when   = System.currentTimeMillis();
        noti.tickerText = content;
        
		return noti;
	}
	
	/**
	 * 统计未读消息使用的Helper类
	 *
	 */
	static class MessageCounter {
		int messageTotalCount = 0;
		Set<String> senderIds = new HashSet<String>();

		public MessageCounter() {}
	}
}
