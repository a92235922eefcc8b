/*
 * Fetches pending chat messages from the server and stores them locally. One asynchronous request
 * asks for messages after a timestamp. Its callback parses each one, marks some as read, inserts
 * each into MessageDB, and sends broadcasts so screens refresh. It then sends a second request
 * listing the received ids so the server deletes them.
 */
package com.rennoren.im;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.rennoren.im.db.MessageDB;
import com.rennoren.im.entities.chat.MessageEntity;
import com.rennoren.im.network.HttpResult;
import com.rennoren.im.network.ParamBuilder;
import com.rennoren.im.network.RequestCallback;
import com.rennoren.im.network.RequestHelper;
import com.rennoren.im.network.RequestParam;
import com.rennoren.im.network.URLConstants;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 收取消息
 *
 */
public class MessageReceiver {
	
	private static final String TAG = MessageReceiver.class.getSimpleName();

	/**
	 * 从服务器收取所有消息
	 * @param currentWorkgroupId 	记录当前用户正在哪个工作组中，那个工作组收到的消息将被标记为已读
	 * @param chatType	聊天消息类型
	 * @param chatId	接收者id
	 * @param timeStamp	时间戳
	 */
	public static List<MessageEntity> receiveAllMessagesFromServer(final Context ctx, final String currentWorkgroupId, String chatType, String chatId, long timeStamp){

		
		// 新消息列表，返回结果
		final List<MessageEntity> listFromServer = new ArrayList<MessageEntity>();
		
		String url = URLConstants.RECEIVE_MESSAGES;
		RequestParam rp = ParamBuilder.buildParam();
		// The server receives the timestamp as a decimal string and the chat id under the key
		// "sender".
		rp.append("timestamp", String.valueOf(timeStamp)).append("chatType", chatType).append("sender", chatId);
		
		// The returned list is the object this callback appends to, so what the caller sees in it
		// depends on when RequestHelper calls onSuccess.
		RequestHelper.sendAsyncRequest(url, rp.toHashMap(), new RequestCallback(){

				@Override
				public void onSuccess(HttpResult response) {
					
					// A non-null failed response is only logged; a null response and onFailure are
					// ignored, so nothing is stored or deleted.
					if(response != null && response.isSuccess()){
						
					
						// 收到消息后，记录含有系统消息的工作组
						HashSet<String> sysMsgWorkgroupIds = new HashSet<String>();
						// 收到消息后，记录消息id列表，以便删除服务器上的消息，带逗号的id列表串
						String idsToBeDeleted = "";
						
						// 循环收到的消息对象列表
						JSONArray arr = response.getDataObject().optJSONArray("list");					
						for(int i=0; i<arr.length(); i++){
							JSONObject jo = arr.optJSONObject(i);
							
							// Each message is built from its own JSON object; the loop keeps the
							// server's order both for inserts and in the returned list.
							MessageEntity msg = MessageEntity.fromJson(jo);
							
							// 标记成为已读消息
							if((currentWorkgroupId != null && msg.getWorkgroupId().equals(currentWorkgroupId)) || msg.getContentType().equals(WorkgroupConstants.CONTENT_TYPE_SYSTEM_MSG)){
								// Example: if the user is viewing workgroup "w1", a text message
								// for "w1" and a system message for "w2" are both marked read,
								// while a text message for "w2" stays unread.
								msg.setRead(true);
							}
							
							// 收到的消息中是否有系统消息
							if(msg.getContentType().equals(WorkgroupConstants.CONTENT_TYPE_SYSTEM_MSG)){
								// 如果是系统消息，则记录workgroupId
								sysMsgWorkgroupIds.add(msg.getWorkgroupId());
							}
							
							
							// 存入本地数据库
							MessageDB.insertIncomingMessage(msg);				
							
							// 添加进新消息列表
							listFromServer.add(msg);
							
							// 拼接msg id
							idsToBeDeleted += msg.getId();
							// Puts a comma between ids but not after the last: three messages with
							// ids a, b and c give "a,b,c". An empty list leaves the string empty,
							// which skips the delete request.
							if(i!= arr.length()-1){
								idsToBeDeleted += ",";
							}
						}

						
						// 发出广播，刷新界面
						Intent broadcast = new Intent(WorkgroupConstants.ACTION_MESSAGES_RECEIVED);
						// Sent once per batch after all inserts, so receivers can query the
						// database and find every new message.
						IMSDK.getContext().sendBroadcast(broadcast);
						
						// 为每个含系统消息的工作组发出成员变更广播
						if(!sysMsgWorkgroupIds.isEmpty()){
							
							// The set keeps each workgroup once, so several system messages in one
							// group cause one member-changed broadcast.
							Iterator<String> iter = sysMsgWorkgroupIds.iterator();
							
							while(iter.hasNext()){
								
								String workgroupId = iter.next();
								
								// Each broadcast carries the workgroup id under "chatId".
								Intent sysMsgBroadcast = new Intent(WorkgroupConstants.ACTION_MEMBER_CHANGED);
								sysMsgBroadcast.putExtra("chatId", workgroupId);
								IMSDK.getContext().sendBroadcast(sysMsgBroadcast);
							}
						}
						
						//发送广播 更新最近联系人

						Intent it = new Intent(ChatMessageConstants.ACTION_RECENT_INFO_CHANGED);
						// Sent for every successful response, even when the list was empty.
						IMSDK.getContext().sendBroadcast(it);
						
						// 收完服务器消息，则删除服务器上该消息列表
						
						if(!"".equals(idsToBeDeleted)){
							
							// Server deletion starts only after every message in the batch has
							// been inserted locally.
							String url = URLConstants.DELETE_MESSAGE;
							RequestParam rp = ParamBuilder.buildParam();
							rp.append("ids", idsToBeDeleted);
							
							RequestHelper.sendAsyncRequest(url, rp.toHashMap(), new RequestCallback(){
		
								@Override
								public void onSuccess(HttpResult response) {
									// Deletion results are only logged; a failed delete leaves
									// those messages on the server.
									if(response != null && response.isSuccess()){
										Log.d("删除聊天消息", "删除聊天消息----成功");
									}else if(response != null){
										Log.e("删除聊天消息", response.getErrorMessage());
									}
								}
	
								@Override
								public void onFailure(Exception ex) {
									
								}
								
							});
								
						}
						
					}else if(response != null){
						// A failed fetch is logged with the server's error message.
						Log.e("收取消息", response.getErrorMessage());
					}
					
				}

				@Override
				public void onFailure(Exception ex) {
					
				}
				
			});
				
		
		// Returned without waiting for the request to finish.
		return listFromServer;
		
	}

	
}
