/*
 * Builds outgoing chat messages and sends them. Each createNew method returns an unsent
 * MessageEntity with a generated id, direction out, the current time, and a starting status. The
 * caller passes it to the matching send method. Text and GPS messages are posted straight to the
 * send-message URL, and their callbacks update the status and timestamp in memory and in
 * MessageDB, then broadcast ACTION_MESSAGE_SEND_RESULT. Image and audio messages are handed to
 * background tasks. Each send callback needs MessageDB to hold a row with the message id, or the
 * status update changes nothing.
 */
package com.rennoren.im;

import android.content.Intent;
import android.widget.BaseAdapter;

import com.rennoren.im.db.MessageDB;
import com.rennoren.im.entities.chat.MessageEntity;
import com.rennoren.im.network.HttpResult;
import com.rennoren.im.network.ParamBuilder;
import com.rennoren.im.network.RequestCallback;
import com.rennoren.im.network.RequestHelper;
import com.rennoren.im.network.RequestParam;
import com.rennoren.im.network.URLConstants;
import com.rennoren.im.tasks.SendAudioMessageTask;
import com.rennoren.im.tasks.SendImageMessageTask;
import com.rennoren.im.utils.WorkgroupUtil;

/**
 * 发送消息
 *
 */
public class MessageSender {

	/**
	 * 创建新的本地文本消息
	 * @param fromWorkgroupId
	 * @param content
	 * @return
	 */
	public static MessageEntity createNewTextMessage(String fromWorkgroupId, String content, int type){
		// The workgroup id is used as constructor argument, receiver and workgroup id, so for a
		// single chat the caller passes the peer's id here.
		MessageEntity msg = new MessageEntity(fromWorkgroupId);
		// The id is fixed on creation, and later database updates and the result broadcast find
		// the message by it.
		msg.setId(generateMsgId());
		msg.setReceiver(fromWorkgroupId);
		msg.setWorkgroupId(fromWorkgroupId);
		msg.setContent(content);
		msg.setContentType(ChatMessageConstants.CONTENT_TYPE_TEXT);
		// The status stays STATUS_SENDING until the reply arrives.
		msg.setInout(ChatMessageConstants.DIRECTION_OUT);
		msg.setStatus(ChatMessageConstants.STATUS_SENDING);
		msg.setTimestamp(System.currentTimeMillis());
		
		return msg;
	}
	
	
	
	/**
	 * 发送本地文本消息，并更新消息状态
	 * @param msg
	 * @param type 聊天的类型，0=单聊，1=群聊
	 */	
	public static void sendTextMessage(final MessageEntity msg, int type){

		// Captured once so the callback can act on this workgroup after the request returns.
		final String workgroupId = msg.getWorkgroupId();
		
		String url = URLConstants.SEND_MESSAGE;
		RequestParam rp = ParamBuilder.buildParam();
		// Single chat sends msg.getReceiver() and group chat sends the workgroup id. Any other
		// type value adds neither key, and only the content fields are posted.
		if(type == ChatMessageConstants.CHAT_TYPE_SINGLE){
			// 单聊
			rp.append("receiverType", "single").append("receiver", msg.getReceiver());
		}else if(type==ChatMessageConstants.CHAT_TYPE_GROUP){
			// 群聊
			rp.append("receiverType", "group").append("receiver", workgroupId);
		}
		rp.append("contentType", msg.getContentType()).append("content", msg.getContent());
		// The callback changes the same MessageEntity the caller holds, so an adapter showing it
		// sees the new status after a refresh.
		RequestHelper.sendAsyncRequest(url, rp.toHashMap(), new RequestCallback(){

			@Override
			public void onSuccess(HttpResult response) {
				
				if(response != null){
					
					if(response.isSuccess()){
						// The new timestamp comes from the device clock when the reply arrives,
						// not from the response, and it replaces the one set on creation.
						long serverTimestamp = System.currentTimeMillis();
						msg.setTimestamp(serverTimestamp);
						MessageDB.updateMessageTimestamp(msg.getId(), serverTimestamp);
					}else{
						// 向服务器发送消息时，需要error code, 如果是"NOT-IN-WORKGROUP”,即不属于指定工作组，则本地删除该组"
						if(WorkgroupConstants.RESPONSE_ERR_NOT_IN_WORKGROUP.equals(response.getErrorCode())){
							// Error code NOT-IN-WORKGROUP makes WorkgroupUtil remove the group
							// locally. The message is still marked failed below.
							WorkgroupUtil.kickout(workgroupId);
						}
					}
					
					// A null response leaves the status unchanged.
					msg.setStatus(response.isSuccess() ? ChatMessageConstants.STATUS_NORMAL : ChatMessageConstants.STATUS_FAILED);
					// Success gives STATUS_NORMAL (0) and any other non-null reply gives
					// STATUS_FAILED (-1), in memory and in the database.
					MessageDB.updateMsgStatus(msg.getId(), response.isSuccess() ? ChatMessageConstants.STATUS_NORMAL : ChatMessageConstants.STATUS_FAILED);
					
				}
				
				// 发送广播，要求通知界面更新发送状态
				Intent broadcast = new Intent();
				// The broadcast is sent even when the response is null, and then "success" is
				// false.
				broadcast.setAction(WorkgroupConstants.ACTION_MESSAGE_SEND_RESULT);
				broadcast.putExtra("chatId", msg.getWorkgroupId());
				broadcast.putExtra("messageId", msg.getId());
				// Listeners get chatId, messageId and success; success is true only for a non-null
				// successful reply.
				broadcast.putExtra("success", response != null && response.isSuccess());
				IMSDK.getContext().sendBroadcast(broadcast);
				
			}

			@Override
			public void onFailure(Exception ex) {
				
				// A transport failure marks the message failed, in memory and in the database.
				msg.setStatus(ChatMessageConstants.STATUS_FAILED);
				// The database row must match the in-memory status, because a reload reads the
				// row.
				MessageDB.updateMsgStatus(msg.getId(), ChatMessageConstants.STATUS_FAILED);
				
				// 发送广播，要求通知界面更新发送状态
				Intent broadcast = new Intent();
				broadcast.setAction(WorkgroupConstants.ACTION_MESSAGE_SEND_RESULT);
				broadcast.putExtra("chatId", msg.getWorkgroupId());
				broadcast.putExtra("messageId", msg.getId());
				broadcast.putExtra("success", false);
				IMSDK.getContext().sendBroadcast(broadcast);
				
			}
			
		});

		
	}
	
	

	
	
	
	/**
	 * 创建新的本地图片消息
	 * @param fromWorkgroupId
	 * @param type 聊天的类型，0=单聊，1=群聊
	 * @return
	 */
	public static MessageEntity createNewImageMessage(String fromWorkgroupId, String imgFilePath, int type){
		MessageEntity msg = new MessageEntity(fromWorkgroupId);
		msg.setId(generateMsgId());
		msg.setReceiver(fromWorkgroupId);
		msg.setWorkgroupId(fromWorkgroupId);
		// Content holds the local image path, which SendImageMessageTask reads for the upload.
		msg.setContent(imgFilePath);
		msg.setContentType(ChatMessageConstants.CONTENT_TYPE_IMAGE);
		msg.setInout(ChatMessageConstants.DIRECTION_OUT);
		// The file path in content goes to SendImageMessageTask for upload
		// before sending.
		msg.setStatus(ChatMessageConstants.STATUS_UPLOADING);
		msg.setTimestamp(System.currentTimeMillis());
		
		return msg;
	}
	
	
	/**
	 * 发送图片消息
	 * @param msg
	 * @param adapter
	 * @param type 聊天的类型，0=单聊，1=群聊
	 * @param isResend	不是第一次发送，是再次重发
	 */
	public static void sendImageMessage(MessageEntity msg, BaseAdapter adapter, int type, boolean isResend){
		// A new task for each call, because the task is started with execute. isResend and the
		// adapter go to the task, which handles upload, sending and list refresh.
		SendImageMessageTask task = new SendImageMessageTask(adapter, type, isResend);
		task.execute(msg);

	}
	
	
	
	/**
	 * 创建新的本地语音消息
	 * @param workgroup
	 * @param audioFilePath	音频文件路径
	 * @param timeLengthInSec 音频长度，单位秒
	 * @return
	 */
	public static MessageEntity createNewAudioMessage(String workgroup, String audioFilePath, int timeLengthInSec){
		
		MessageEntity msg = new MessageEntity(workgroup);
		msg.setId(generateMsgId());
		msg.setReceiver(workgroup);
		msg.setWorkgroupId(workgroup);
		msg.setContentType(ChatMessageConstants.CONTENT_TYPE_AUDIO);
		// Unlike the image path, the audio path goes into localResFilePath and content stays
		// unset, so the sending task gets the file from there.
		msg.setLocalResFilePath(audioFilePath);
		msg.setAudioLength(timeLengthInSec);
		msg.setInout(ChatMessageConstants.DIRECTION_OUT);
		msg.setStatus(ChatMessageConstants.STATUS_UPLOADING);
		msg.setTimestamp(System.currentTimeMillis());
		
		return msg;
		
	}
	
	
	/**
	 * 发送音频消息
	 * @param msg
	 * @param type 聊天的类型，0=单聊，1=群聊
	 */
	public static void sendAudioMessage(final MessageEntity msg, int type){
		
		// Unlike the image task, this one receives no adapter, so the UI learns of progress by
		// other means.
		SendAudioMessageTask task = new SendAudioMessageTask(type);
		task.execute(msg);
		
	}
	
	

	
	
	/**
	 * 创建新的本地定位消息
	 * @param workgroup
	 * @param latlng
	 * @param type 聊天的类型，0=单聊，1=群聊
	 * @return
	 */
	public static MessageEntity createNewGpsMessage(String workgroup, String latlng, int type){
		
		MessageEntity msg = new MessageEntity(workgroup);
		msg.setId(generateMsgId());
		msg.setReceiver(workgroup);
		msg.setWorkgroupId(workgroup);
		msg.setContent(latlng);
		msg.setContentType(ChatMessageConstants.CONTENT_TYPE_GPS);
		msg.setInout(ChatMessageConstants.DIRECTION_OUT);
		// GPS messages need no upload, so like text they start as STATUS_SENDING.
		msg.setStatus(ChatMessageConstants.STATUS_SENDING);
		msg.setTimestamp(System.currentTimeMillis());
		
		return msg;
		
	}
	
	
	/**
	 * 发送定位
	 * @param msg
	 * @param type 聊天的类型，0=单聊，1=群聊
	 */
	public static void sendGpsMessage(final MessageEntity msg, int type){
		
		final String workgroupId = msg.getWorkgroupId();
		
		String url = URLConstants.SEND_MESSAGE;
		RequestParam rp = ParamBuilder.buildParam();
		if(type == ChatMessageConstants.CHAT_TYPE_SINGLE){
			// 单聊
			rp.append("receiverType", "single").append("receiver", msg.getReceiver());
		}else if(type==ChatMessageConstants.CHAT_TYPE_GROUP){
			// 群聊
			rp.append("receiverType", "group").append("receiver", workgroupId);
		}
		// Content is the latitude and longitude string as the caller passed it.
		rp.append("contentType", msg.getContentType());
		rp.append("content", msg.getContent());
		RequestHelper.sendAsyncRequest(url, rp.toHashMap(), new RequestCallback(){

			@Override
			public void onSuccess(HttpResult response) {
				if(response != null){

					// Unlike text, a failed reply here only marks the message failed; the error
					// code is not checked and no workgroup is removed.
					if(response.isSuccess()){
						long serverTimestamp = System.currentTimeMillis();
						msg.setTimestamp(serverTimestamp);
						MessageDB.updateMessageTimestamp(msg.getId(), serverTimestamp);
						msg.setStatus(ChatMessageConstants.STATUS_NORMAL);
						MessageDB.updateMsgStatus(msg.getId(), ChatMessageConstants.STATUS_NORMAL);
					}else{
						msg.setStatus(ChatMessageConstants.STATUS_FAILED);
						MessageDB.updateMsgStatus(msg.getId(), ChatMessageConstants.STATUS_FAILED);
					}
					
				}
				
				// 发送广播，要求通知界面更新发送状态
				Intent broadcast = new Intent();
				broadcast.setAction(WorkgroupConstants.ACTION_MESSAGE_SEND_RESULT);
				broadcast.putExtra("chatId", msg.getWorkgroupId());
				broadcast.putExtra("messageId", msg.getId());
				// As for text, a null response still broadcasts with success false and leaves the
				// stored status at STATUS_SENDING.
				broadcast.putExtra("success", response != null && response.isSuccess());
				IMSDK.getContext().sendBroadcast(broadcast);
				
			}

			@Override
			public void onFailure(Exception ex) {
				
				// As for text, the in-memory status is also set to failed here.
				msg.setStatus(ChatMessageConstants.STATUS_FAILED);
				MessageDB.updateMsgStatus(msg.getId(), ChatMessageConstants.STATUS_FAILED);
				
				// 发送广播，要求通知界面更新发送状态
				Intent broadcast = new Intent();
				broadcast.setAction(WorkgroupConstants.ACTION_MESSAGE_SEND_RESULT);
				broadcast.putExtra("chatId", msg.getWorkgroupId());
				broadcast.putExtra("messageId", msg.getId());
				broadcast.putExtra("success", false);
				IMSDK.getContext().sendBroadcast(broadcast);
				
			}
			
		});

	}
	
	

	/**
	 * 生成唯一的消息id
	 * @return
	 */
	public static String generateMsgId(){
		// Joins the current user's uid and the current time in milliseconds with a hyphen: uid abc
		// at 1234 ms gives "abc-1234". It needs userLogined first, since getCurrentUser returns
		// null before login and after logout.
		return new StringBuilder().append(IMSDK.getCurrentUser().getUid()).append("-").append(String.valueOf(System.currentTimeMillis())).toString();
	}
}
