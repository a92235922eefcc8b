/*
 * Uploads a chat image, then asks the server to send a message that points at the uploaded
 * resource. doInBackground compresses the image unless this is a resend, publishes progress 1 so
 * the list redraws with the thumbnail, and uploads the file; when the JSON "success" field is the
 * string "true", the returned resourceId becomes the message content. onPostExecute runs on the UI
 * thread and either sends the message request or marks the message failed. Each outcome is written
 * to MessageDB and broadcast as ACTION_MESSAGE_SEND_RESULT with chatId, messageId and success. The
 * mMsg field is set in doInBackground and then read by onPostExecute and the request callbacks.
 */
package com.rennoren.im.tasks;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.BaseAdapter;

import com.rennoren.im.ChatMessageConstants;
import com.rennoren.im.IMSDK;
import com.rennoren.im.WorkgroupConstants;
import com.rennoren.im.db.MessageDB;
import com.rennoren.im.entities.chat.MessageEntity;
import com.rennoren.im.network.HttpResult;
import com.rennoren.im.network.ParamBuilder;
import com.rennoren.im.network.RequestCallback;
import com.rennoren.im.network.RequestHelper;
import com.rennoren.im.network.RequestParam;
import com.rennoren.im.network.URLConstants;
import com.rennoren.im.network.UploadUtil;
import com.rennoren.im.utils.ImageUtil;
import com.rennoren.im.utils.WorkgroupUtil;
import com.rennoren.im.utils.file.ResourceFileManager;
import com.rennoren.im.utils.network.Tools;

import java.io.File;

import org.json.JSONObject;

// 发送图片，等到服务器返回，再刷新界面
public class SendImageMessageTask extends AsyncTask<MessageEntity,Integer,Boolean>{
	
	/**
	 * Assigned from the first execute argument in doInBackground, then read and changed by
	 * onPostExecute and both request callbacks.
	 */
	private MessageEntity mMsg;
	private BaseAdapter mAdapter;
	private String workgroupId;
	/**
	 * Written by the background upload and again by the send-request callbacks; doInBackground
	 * returns its value.
	 */
	boolean isSuccess = false;
	
	/**
	 * Compared with CHAT_TYPE_SINGLE and CHAT_TYPE_GROUP to choose receiverType and receiver; any
	 * other value adds neither parameter.
	 */
	private int mType;
	// 是否为重发
	private boolean mIsResend;
	
	public SendImageMessageTask(BaseAdapter adapter, int type, boolean isResend){
		this.mAdapter = adapter;
		this.mType = type;
		this.mIsResend = isResend;
	}

	
	@Override
	protected Boolean doInBackground(MessageEntity... args) {
		// Only the first argument is used, so execute must be given at least one message.
		mMsg = args[0];
		// A resend uploads the path already stored, which the first send replaced with the
		// compressed copy, so compression and the early thumbnail refresh are skipped.
		if(!mIsResend){
			// 如果为重发，则已经压缩了
			String compressedFile = ImageUtil.compressImage(mMsg.getLocalResFilePath(), generateCacheFilePath(), 70);
			// The message now points at a JPEG written at quality 70 to a timestamped file in the
			// user's image directory; this path is uploaded and later saved with
			// updateMsgLocalResFilePath.
			mMsg.setLocalResFilePath(compressedFile);
			// update ui to display the thumb first
			this.publishProgress(1);
		}
		
		try {
		    String url = RequestHelper.getFullUrl(URLConstants.UPLOAD_FILE_RESOURSE);
		    String result = UploadUtil.getInstance().uploadFile(mMsg.getLocalResFilePath(), url);
			// A result that is not valid JSON throws, and the catch below counts it as a failed
			// upload.
			boolean success = new JSONObject(result).optString("success").equals("true");
			if(success){
				// "data" is read as a string and parsed again as its own object; its resourceId
				// replaces the content and is what the send request carries.
				JSONObject dataObj = new JSONObject(new JSONObject(result).optString("data"));
			    String resId = dataObj.optString("resourceId");
			    mMsg.setContent(resId);
			    isSuccess = true;
			}
			else {
				isSuccess = false;
			}
		} catch (Exception e) {
			Log.e("SendImageMessageTask", e.toString());
			isSuccess = false;
		}

		return isSuccess;
	}

	
	@Override
    protected void onProgressUpdate(Integer... values) {
		// Value 1 redraws the list so the compressed thumbnail shows before the upload ends; any
		// other value shows a network error toast.
		if(values[0] == 1)
			// update ui to display the thumb first
			mAdapter.notifyDataSetChanged();
		else
			// update ui to display error message
			Tools.showToast("network error");
    }

	
	@Override
	protected void onPostExecute(Boolean result) {
		if(result) { // 图片上传成功，再请求服务器发消息
			// Kept in a field so the callback can pass it to WorkgroupUtil.kickout.
			workgroupId = mMsg.getWorkgroupId();
			RequestParam requestParam = ParamBuilder.buildParam();
			if (mType == ChatMessageConstants.CHAT_TYPE_SINGLE) // 0，single
                requestParam.append("receiverType", "single").append("receiver", mMsg.getReceiver());
            else if (mType == ChatMessageConstants.CHAT_TYPE_GROUP) // 1，group
                requestParam.append("receiverType", "group").append("receiver", workgroupId);

            requestParam.append("contentType", mMsg.getContentType()).append("content", mMsg.getContent());
			RequestHelper.sendAsyncRequest(URLConstants.SEND_MESSAGE,
					requestParam.toHashMap(), new RequestCallback() {
						@Override
						public void onSuccess(HttpResult response) {
							if (response != null) {
								if (response.isSuccess()) {
									// The timestamp becomes the local clock time when the server's
									// reply arrives, both in memory and in the database.
									long t_timestamp = System.currentTimeMillis();
									mMsg.setTimestamp(t_timestamp);
									MessageDB.updateMessageTimestamp(mMsg.getId(),
											t_timestamp);
									
									isSuccess = true;
								}
								else{
									// The not-in-workgroup error code also calls
									// WorkgroupUtil.kickout for the stored workgroupId before the
									// message is marked failed.
									if (WorkgroupConstants.RESPONSE_ERR_NOT_IN_WORKGROUP.equals(response.getErrorCode()))
										WorkgroupUtil.kickout(workgroupId);
									isSuccess = false;
								}	
								
								mMsg.setStatus(response.isSuccess() ? ChatMessageConstants.STATUS_NORMAL : ChatMessageConstants.STATUS_FAILED);
								MessageDB.updateMsgStatus(mMsg.getId(), 
										response.isSuccess() ? ChatMessageConstants.STATUS_NORMAL : ChatMessageConstants.STATUS_FAILED);
								
								// 发广播
								Intent intent = new Intent();
								// AbsChatActivity.MessageReceiver matches chatId against its
								// target and messageId against its list to update the row.
								intent.setAction(WorkgroupConstants.ACTION_MESSAGE_SEND_RESULT);
								intent.putExtra("chatId", mMsg.getWorkgroupId());
								intent.putExtra("messageId", mMsg.getId());
								intent.putExtra("success", response.isSuccess());
								// 发广播
								IMSDK.getContext().sendBroadcast(intent);
							}
						}

						@Override
						public void onFailure(Exception error) {
							mMsg.setStatus(ChatMessageConstants.STATUS_FAILED);
							MessageDB.updateMsgStatus(mMsg.getId(), ChatMessageConstants.STATUS_FAILED);
							
							// 发广播
							Intent intent = new Intent();
							intent.setAction(WorkgroupConstants.ACTION_MESSAGE_SEND_RESULT);
							intent.putExtra("chatId", mMsg.getWorkgroupId());
							intent.putExtra("messageId", mMsg.getId());
							intent.putExtra("success", false);
							// 发广播
							IMSDK.getContext().sendBroadcast(intent);
						}
					});
			
			// These run as soon as the request is queued, without waiting for its callback, so the
			// compressed path and resourceId are stored whether or not the send succeeds.
			MessageDB.updateMsgLocalResFilePath(mMsg.getId(), mMsg.getLocalResFilePath());
			MessageDB.updateMsgContent(mMsg.getId(), mMsg.getContent());		
		} else { // 图片上传失败
			// Reached when the server did not report success or the upload threw; no send request
			// is made.
			mMsg.setStatus(ChatMessageConstants.STATUS_FAILED);
			MessageDB.updateMsgStatus(mMsg.getId(), ChatMessageConstants.STATUS_FAILED);
			Intent intent = new Intent(WorkgroupConstants.ACTION_MESSAGE_SEND_RESULT);
			intent.putExtra("chatId", mMsg.getWorkgroupId());
			intent.putExtra("messageId", mMsg.getId());
			intent.putExtra("success", false);
			IMSDK.getContext().sendBroadcast(intent);
		}
	}
	
	/**
	 * Builds the user image directory, a separator and the current time in milliseconds with
	 * ".jpg".
	 */
	private String generateCacheFilePath(){
		return ResourceFileManager.getUserImageDir(IMSDK.getCurrentUser().getUid())
				+ File.separator
				+ String.valueOf(System.currentTimeMillis())
				+ ".jpg";
	}
}
