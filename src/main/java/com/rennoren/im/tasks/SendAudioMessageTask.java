/*
 * Sends a recorded audio message in two steps. The background step uploads the local file and
 * stores the returned resource id as the message content. On success, the UI step posts a send
 * request to the chat endpoint. The database status is written from the upload result first and
 * then from the send result in sendBroadCast, which also broadcasts the chat id, the message id
 * and a success flag.
 */
package com.rennoren.im.tasks;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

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
import com.rennoren.im.utils.WorkgroupUtil;

import org.json.JSONObject;

/**
 * 发送音频消息Task
 */
public class SendAudioMessageTask extends
		AsyncTask<MessageEntity, Boolean, Boolean> {

	private MessageEntity mMsg;
	/**
	 * Set at construction. A single chat sends to the message's receiver, and any other type sends
	 * to its workgroup id.
	 */
	private int mType;
	/**
	 * Set only after a successful upload, which is also the only case in which sendMessage runs.
	 */
	private String workgroupId;

	public SendAudioMessageTask(int type) {
		this.mType = type;
	}

	@Override
	protected Boolean doInBackground(MessageEntity... args) {
		mMsg = args[0];

		boolean success = false;
		try {
			// 上传音频
			String uploadUrl = RequestHelper.getFullUrl(URLConstants.UPLOAD_FILE_RESOURSE) + "&" + "fileType" + "=" + "audio";
			String result = UploadUtil.getInstance().uploadFile(
					mMsg.getLocalResFilePath(), uploadUrl);
			JSONObject object = new JSONObject(result);
			// The reply's success field must read true. Its data field is then parsed again as
			// JSON to get the resource id.
			success = object.optString("success").equals("true");
			if (success) {
				JSONObject dataObject = new JSONObject(object.optString("data"));
				String resourceId = dataObject.optString("resourceId");
				mMsg.setContent(resourceId);

				workgroupId = mMsg.getWorkgroupId();

			}
		} catch (Exception e) {
			// Any upload or parsing error counts as a failed upload, which leads to a failed
			// status and a failed broadcast in onPostExecute.
			Log.e("SendImageMessageTask", e.toString());
			publishProgress(true);
			success = false;
		}
		return success;
	}

	@Override
	protected void onProgressUpdate(Boolean... values) {
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// The database status written here reflects the upload alone: 0 after a successful upload,
		// -1 otherwise. The send request's result later overwrites it in sendBroadCast.
		if (result)
			// 发送消息协议
			sendMessage();
		else
			sendBroadCast(false);
		// 更新发送状态到DB
		MessageDB.updateMsgStatus(mMsg.getId(), result ? ChatMessageConstants.STATUS_NORMAL : ChatMessageConstants.STATUS_FAILED);
	}

	private void sendMessage() {
		RequestParam params = ParamBuilder.buildParam();
		// The content sent is the resource id set after the upload, along with the content type
		// and the audio duration as text.
		params.append("receiver",
				mType == ChatMessageConstants.CHAT_TYPE_SINGLE ? mMsg.getReceiver() : workgroupId)
				.append("receiverType", mType == ChatMessageConstants.CHAT_TYPE_SINGLE ? "single" : "group")
				.append("content", mMsg.getContent())
				.append("contentType", mMsg.getContentType())
				.append("audioDuration", String.valueOf(mMsg.getAudioLength()));

		RequestHelper.sendAsyncRequest(URLConstants.SEND_MESSAGE,
				params.toHashMap(), new RequestCallback() {

					@Override
					public void onSuccess(HttpResult result) {
						// A null result counts as a failure. The not-in-workgroup error code also
						// triggers WorkgroupUtil.kickout for this workgroup.
						if (result != null) {
							if (result.isSuccess()) {
								// 更新消息time到DB
								long timestamp = System.currentTimeMillis();
								mMsg.setTimestamp(timestamp);
								MessageDB.updateMessageTimestamp(mMsg.getId(),
										timestamp);
							} else if (WorkgroupConstants.RESPONSE_ERR_NOT_IN_WORKGROUP.equals(result
									.getErrorCode())) {
								// 让用户退出当前工作圈
								WorkgroupUtil.kickout(workgroupId);
							}
						}
						sendBroadCast(result != null && result.isSuccess());
					}

					@Override
					public void onFailure(Exception e) {
						sendBroadCast(false);
					}
				});
	}

	/**
	 * 更新发送状态到DB，发送广播通知发送结果
	 */
	private void sendBroadCast(boolean success) {
		mMsg.setStatus(success ? ChatMessageConstants.STATUS_NORMAL : ChatMessageConstants.STATUS_FAILED);
		MessageDB.updateMsgStatus(mMsg.getId(), success ? ChatMessageConstants.STATUS_NORMAL : ChatMessageConstants.STATUS_FAILED);
		Intent intent = new Intent();
		intent.setAction(WorkgroupConstants.ACTION_MESSAGE_SEND_RESULT);
		intent.putExtra("chatId", mMsg.getWorkgroupId());
		intent.putExtra("messageId", mMsg.getId());
		intent.putExtra("success", success);
		IMSDK.getContext().sendBroadcast(intent);
	}
}
