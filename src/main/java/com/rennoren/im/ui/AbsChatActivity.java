/*
 * Base chat screen; subclasses supply the message list, list view, adapter and display hooks.
 * onCreate reads the target id, name, avatar and chat type from the intent and inserts a workgroup
 * row when none exists. onResume registers a receiver for send results, new messages, kickouts,
 * member changes, sender info changes and avatar changes, and loads new messages when there are
 * unread ones or the list is empty; onStop unregisters it. Each send method adds the message to
 * the shared list, recomputes time labels, redraws, scrolls to the end, inserts it into MessageDB
 * and hands it to MessageSender, while resend methods only reset the status and send again.
 * Results come back as ACTION_MESSAGE_SEND_RESULT broadcasts that update the matching row.
 */
package com.rennoren.im.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.rennoren.im.ChatMessageConstants;
import com.rennoren.im.IMSDK;
import com.rennoren.im.MessageSender;
import com.rennoren.im.PushMessageProcessor;
import com.rennoren.im.R;
import com.rennoren.im.WorkgroupConstants;
import com.rennoren.im.audio.AudioRecordItem;
import com.rennoren.im.audio.AudioRecorder;
import com.rennoren.im.db.MessageDB;
import com.rennoren.im.entities.chat.MessageEntity;
import com.rennoren.im.entities.chat.WorkgroupEntity;
import com.rennoren.im.tasks.DownloadAudioFileTask;
import com.rennoren.im.tasks.LoadHistoryMessageTask;
import com.rennoren.im.tasks.LoadNewMessageTask;
import com.rennoren.im.utils.ImageUtil;
import com.rennoren.im.utils.file.ResourceFileManager;
import com.rennoren.im.utils.network.TimeUtil;
import com.rennoren.im.utils.network.Tools;

import java.io.File;
import java.util.List;

public abstract class AbsChatActivity extends Activity{
	
	private static final String TAG = AbsChatActivity.class.getCanonicalName();
	
	/**
	 * Intent extra keys read in onCreate; target_id matters most, as it is the database key and
	 * the chatId every broadcast is matched against.
	 */
	public static final String INTENT_KEY_CHAT_TYPE = "chat_type";                           
	public static final String INTENT_KEY_TARGET_ID = "target_id";
	public static final String INTENT_KEY_TARGET_NAME = "target_name";
	public static final String INTENT_KEY_TARGET_AVATOR_ID = "target_avator_id";

	private String mTargetId; 
	private String mTargetAvatorId;
	private String mTargetName;
	// 聊天类型(0 single or 1 group)
	private int mChatType;
	
	// 拍照图片路径
	private String mCameraCaptureFile;
	/**
	 * The current user's image directory; camera captures are written here.
	 */
	private String mImageSavePath;
	
	/**
	 * Created in onCreate, registered in onResume and unregistered in onStop, so the same instance
	 * is used for both calls.
	 */
	private MessageReceiver mMessageReceiver;
	
	// 获取聊天信息列表
	public abstract List<MessageEntity> getDataList();
	// 获取列表显示控件
	public abstract ListView getListView();
	// 获取聊天面板控件
	public abstract BaseAdapter getListAdapter();
	// 获取每页面消息数
	public abstract int getPageSize();
	// 显示聊天对方名称
	public abstract void onReceiveChatTargetName(String chatTargetName);
	public abstract void onLoadHistoryMessage();
	public abstract void onLoadHistoryMessageFinish();
	public abstract void onLoadNewMessage();
	public abstract void onLoadNewMessageFinish();
	
	/**
	 * Looked up in onCreate before any missing workgroup row is inserted, so that insert does not
	 * refresh it.
	 */
	protected WorkgroupEntity mGroup;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mImageSavePath = ResourceFileManager.getUserImageDir(IMSDK.getCurrentUser().getUid());
		
		// Without the extra the chat is treated as a group chat.
		mChatType = getIntent().getIntExtra(AbsChatActivity.INTENT_KEY_CHAT_TYPE, ChatMessageConstants.CHAT_TYPE_GROUP);
		mTargetId = getIntent().getStringExtra(AbsChatActivity.INTENT_KEY_TARGET_ID);
		mTargetName = getIntent().getStringExtra(AbsChatActivity.INTENT_KEY_TARGET_NAME);
		mTargetAvatorId = getIntent().getStringExtra(AbsChatActivity.INTENT_KEY_TARGET_AVATOR_ID);

		mGroup = MessageDB.selectWorkgroupById(mTargetId);
		mMessageReceiver = new MessageReceiver();
		// 相机在前台时界面可能被重建，拍照图片路径从保存的状态中恢复
		if (savedInstanceState != null)
			mCameraCaptureFile = savedInstanceState.getString("mCameraCaptureFile");
		
		// A newly inserted row is always typed as a group, whatever mChatType is.
		if(!MessageDB.isExist(mTargetId)){
			WorkgroupEntity wg = new WorkgroupEntity();
			wg.setId(mTargetId);
			wg.setAvatorId(mTargetAvatorId);
			wg.setSubject(mTargetName);
			wg.setCreateTime(System.currentTimeMillis());
			wg.setType(ChatMessageConstants.CHAT_TYPE_GROUP);
			
			MessageDB.insertWorkGroup(wg);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		onReceiveChatTargetName(mTargetName);
		PushMessageProcessor.chatActivityOnResume(mTargetId);
		
		// MessageReceiver
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(WorkgroupConstants.ACTION_MESSAGE_SEND_RESULT);
		intentFilter.addAction(WorkgroupConstants.ACTION_NEW_MESSAGE_RECEIVED);
		intentFilter.addAction(WorkgroupConstants.ACTION_KICKOUT);
		intentFilter.addAction(WorkgroupConstants.ACTION_MEMBER_CHANGED);
		intentFilter.addAction(WorkgroupConstants.ACTION_FROMUSER_INFO_CHANGED);
		intentFilter.addAction(ChatMessageConstants.INTENT_ACTION_AVATOR_DATA_CHANGE);
		registerReceiver(mMessageReceiver, intentFilter);
		
		// Loads when pushes for this target are unread or nothing is shown yet; otherwise the list
		// already in memory is kept.
		boolean hasUnreadMsg = PushMessageProcessor.hasUnreadMessage(mTargetId);
		if (hasUnreadMsg || getDataList().isEmpty()) {
			if (hasUnreadMsg)
				PushMessageProcessor.clearNotificationOfWorkgroup(mTargetId);
			// CHAT_TYPE_SINGLE maps to "single"; every other type maps to "group".
			loadNewMessages(false, mChatType == ChatMessageConstants.CHAT_TYPE_SINGLE ? "single" : "group");
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		PushMessageProcessor.chatActivityOnStop();
		//取消注册监听器
		unregisterReceiver(mMessageReceiver);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Lets onCreate restore the capture path if the activity is recreated while the camera app
		// is in front.
		outState.putString("mCameraCaptureFile", mCameraCaptureFile);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Cancelled picks are ignored, so no message is created.
		if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
            // 如果是直接从相机获取
            case CAMERA_CAPTURE_ACTIVITY_REQUEST:
                sendImageMessage(mCameraCaptureFile);
                // Cleared so a later result cannot reuse the same capture path.
                mCameraCaptureFile = null;
                break;
            // 如果是从手机相册中选择图片获取
            case PHOTO_GALLERY_ACTIVITY_REQUEST:
                Uri selectedImage = intent.getData();
                // When the gallery Uri cannot be resolved to a file path, its content is copied to
                // a local file and that copy is sent.
                String filePath = ImageUtil.getAbsoluteImagePath(selectedImage);
                if (filePath == null)
                    filePath = ImageUtil.copyFileFromUri(selectedImage);
                sendImageMessage(filePath);
                break;
            }
        }
	}
	
	// 聊天记录时间显示逻辑
	// 每两条消息之间的时间间隔大于3分钟，之间显示时间提醒
	public void setMessagesTimeTip(){
		// Walks from the newest message to the oldest, comparing each with the next newer one.
		long minTimeDiff = ChatMessageConstants.MIN_TIME_DIFF_FOR_MESSAGE_TIME_DISPLAY;
		long t_PrevTime = System.currentTimeMillis();
		for(int i = getDataList().size()-1; i >= 0; i--){
			MessageEntity message = getDataList().get(i);
		    // The newest message always gets a label; an older one gets one when the next newer
		    // message is more than minTimeDiff later. With a 3-minute threshold and messages at
		    // 10:00, 10:01 and 10:05, 10:05 is labelled as newest, 10:01 is labelled because 10:05
		    // − 10:01 = 4 minutes, and 10:00 is not because the gap is 1 minute. Labels are only
		    // ever set here, never cleared.
		    if(i==getDataList().size()-1 || ((t_PrevTime - message.getTimestamp()) > minTimeDiff))
		    	message.setDisplayTime(TimeUtil.generateTimeStr(message.getTimestamp()));
		    
		    t_PrevTime = message.getTimestamp();
		}
	}
	
	protected WorkgroupEntity getWorkgroupInfo(){
		return mGroup;
	}
	
	
	protected void loadNewMessages(boolean autoPlayVibrate, String receiverType) {
		// Everything for this target is marked read before the fetch starts.
		MessageDB.updateAllMessagesRead(mTargetId);
		// The newest shown message's timestamp goes to the server fetch; it stays 0 when the list
		// is empty.
		long latestTimestamp = 0;
		if (getDataList().size() > 0)
			latestTimestamp = getDataList().get(getDataList().size() - 1).getTimestamp();		
		LoadNewMessageTask.receiveAllMessagesFromServer(this, mTargetId, receiverType, mTargetId, latestTimestamp);
	}

	
	protected void loadHistoryMessages(){
		// The earliest-timestamp query runs on a background thread, and the task is started back
		// on the UI thread because AsyncTask.execute must be called from the main thread.
		new Thread(new Runnable(){
			@Override
			public void run() {
				long selectTimestamp = 0;
				long minTime = MessageDB.selectEarlestMessageTimestamp(mTargetId);
				if (!getDataList().isEmpty())
					selectTimestamp = getDataList().get(0).getTimestamp();
				// History loads only when the database has a message (minTime is not -1) older
				// than the oldest shown one; with an empty list selectTimestamp stays 0, so
				// nothing loads.
				if (minTime != -1 && selectTimestamp > minTime) {
					final long mMinTimestamp = selectTimestamp;
					runOnUiThread(new Runnable(){
						@Override
						public void run(){
							new LoadHistoryMessageTask(AbsChatActivity.this, mTargetId, mMinTimestamp).execute();
						}
					});
				}
			}
		}).start();
	}
	
	
	
	/**
	 * 开始或者停止语音播放
	 * @param view
	 */
	protected void startOrStopAudio(View view) {
		// The button's plain tag holds the local audio path, which is empty before a download, and
		// its msg_item_index tag holds the adapter position.
		final Button btn = (Button) view;
		String filePath = (String) btn.getTag();
		String indexStr = String.valueOf(btn.getTag(R.id.msg_item_index));
		int index = Integer.parseInt(indexStr);
		
		final MessageEntity message = (MessageEntity) getListAdapter().getItem(index); 
		if (message != null) {
			// Pressing a playing item stops it; pressing any other item starts it.
			if (message.isAudioPlaying()) { // Stop
				message.setAudioPlaying(false);
				getListAdapter().notifyDataSetChanged();
				AudioRecorder.getInstance().stopPlayRecord();
			} else { // Start
				// Other audio is stopped first, so only one item is ever marked as playing.
				stopAllAudioPlay();
				if(TextUtils.isEmpty(filePath)){
					// Plays only after a successful download, with the downloaded path stored on
					// the message; after a failed download nothing plays.
					new DownloadAudioFileTask(this, new DownloadAudioFileTask.DownloadAudioListener(){
						@Override
						public void onFinish(boolean success, String AudioFilePath) {
							if (success) {
								message.setLocalResFilePath(AudioFilePath);
								doPlayAudio(btn, message);
							}
						}
					}).execute(message);
				} else {
					doPlayAudio(btn, message);
				}
			}
			// Marked played on any press, whether starting or stopping, and before a pending
			// download finishes.
			if (!message.isAudioPlayed()) {
				MessageDB.updateAudioPlayed(message.getId());
				message.setAudioPlayed(true);
				// 隐藏未播放的小绿点
				getListAdapter().notifyDataSetChanged();
			}
		}
	}
	
	
	/**
	 * 开始播放音频
	 * @param btn
	 * @param message
	 */
	protected void doPlayAudio(final Button btn, final MessageEntity message){
		// The playing flag and redraw come before playback starts, so the button changes state at
		// once.
		message.setAudioPlaying(true);
		getListAdapter().notifyDataSetChanged();
		// 播放语音
		AudioRecorder.getInstance().PlayRecord(message.getLocalResFilePath(), new AudioRecorder.OnPlayEndHandler() {
            /**
             * 播放结束
             */
            public void onPlayEnd() {
            	// Clears the flag when playback finishes on its own.
            	message.setAudioPlaying(false);
            	getListAdapter().notifyDataSetChanged();
            }
        }, null);
	}
	
	
	/**
	 * 停止所有语音的播放
	 */
	protected void stopAllAudioPlay() {
		// Clears the playing flag on every audio message, then stops the one shared player.
		for (MessageEntity message : getDataList()) {
			if (message.getContentType().equals(ChatMessageConstants.CONTENT_TYPE_AUDIO))
				message.setAudioPlaying(false);
		}
		getListAdapter().notifyDataSetChanged();
		AudioRecorder.getInstance().stopPlayRecord();
	}

	/**
	 * 将对话框定位在最后一行
	 */
	protected void scrollListToEnd() {
		new Thread() {
			@Override
			public void run() {
				try {
					// Waits 200 ms on a background thread, so the selection runs after the adapter
					// change that was just posted.
					Thread.sleep(200);
				} catch (InterruptedException e) {

				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Selects the position equal to the list size, which is one past the last
						// index.
						getListView().setSelection(getDataList().size());
					}
				});
			}
		}.start();
	}
	
	/**
	 * 发送文本消息
	 * @param content
	 */
	protected void sendTextMessage(String content){
		// An empty string creates no message.
		if(!"".equals(content)){
			MessageEntity message = MessageSender.createNewTextMessage(mTargetId, content, mChatType);
			// The row is shown before the database insert and the network send, so it appears at
			// once.
			getDataList().add(message);
			setMessagesTimeTip();
			getListAdapter().notifyDataSetChanged();
			
			// 滚动到最后一行
			scrollListToEnd();
			MessageDB.insertOutgoingMessage(message);
			MessageSender.sendTextMessage(message, mChatType);
		}
	}
	
	/**
	 * The message is already in the list and database; only its status and the request are
	 * renewed.
	 */
	protected void resendTextMessage(MessageEntity msg){
		msg.setStatus(ChatMessageConstants.STATUS_SENDING);
		getListAdapter().notifyDataSetChanged();
		MessageSender.sendTextMessage(msg, mChatType);
	}
	
	/**
	 * 发送地理位置
	 * @param latlng
	 */
	protected void sendGPSMessage(String latlng) {
		if(!"".equals(latlng)){
			MessageEntity message = MessageSender.createNewGpsMessage(mTargetId, latlng, mChatType);
			getDataList().add(message);
			setMessagesTimeTip();
			getListAdapter().notifyDataSetChanged();
			
			// 滚动到最后一行
			scrollListToEnd();
			MessageDB.insertOutgoingMessage(message);
			MessageSender.sendGpsMessage(message, mChatType);
		}
	}
	
	protected void resendGPSMessage(MessageEntity msg){
		msg.setStatus(ChatMessageConstants.STATUS_SENDING);
		getListAdapter().notifyDataSetChanged();
		MessageSender.sendGpsMessage(msg, mChatType);
	}
	
	/**
	 * 发送图片消息
	 * @param filePath
	 */
	protected void sendImageMessage(String filePath){
		MessageEntity message = MessageSender.createNewImageMessage(mTargetId, filePath, mChatType);
		getDataList().add(message);
		setMessagesTimeTip();
		getListAdapter().notifyDataSetChanged();
		
		// 滚动到最后一行
		scrollListToEnd();
		// On a first send the image task replaces this with the compressed copy's path.
		message.setLocalResFilePath(filePath);
		MessageDB.insertOutgoingMessage(message);
		// false makes the task compress the image before uploading.
		MessageSender.sendImageMessage(message, getListAdapter(), mChatType, false);
	}
	
	protected void resendImageMessage(MessageEntity msg){
		// Shows the uploading state until a send-result broadcast arrives; true makes the task
		// upload the stored, already compressed file as it is.
		msg.setStatus(ChatMessageConstants.STATUS_UPLOADING);
		getListAdapter().notifyDataSetChanged();
		MessageSender.sendImageMessage(msg, getListAdapter(), mChatType, true);
	}
	
	/**
	 * 发送语音消息
	 * @param filePath
	 * @param timeLength
	 */
	protected void sendAudioMessage(String filePath, int timeLength) {
		// Unlike the other create calls, the chat type is not passed here, only to the send.
		MessageEntity message = MessageSender.createNewAudioMessage(mTargetId, filePath, timeLength);
		getDataList().add(message);
		setMessagesTimeTip();
		getListAdapter().notifyDataSetChanged();
		
		// 滚动到最后一行
		scrollListToEnd();
		MessageDB.insertOutgoingMessage(message);
		MessageSender.sendAudioMessage(message, mChatType);
	}
	
	protected void resendAudioMessage(MessageEntity msg){
		msg.setStatus(ChatMessageConstants.STATUS_UPLOADING);
		getListAdapter().notifyDataSetChanged();
		MessageSender.sendAudioMessage(msg, mChatType);
	}
	
	/**
	 * 开始录音
	 */
	protected void startRecord(Runnable onStartRecordAction){
		if(onStartRecordAction != null)
			onStartRecordAction.run();
		// 开始录音
		AudioRecorder.getInstance().startRecord(null);
	}
	
	/**
	 * 停止录音，并拿到结果
	 */
	protected void stopRecord(Runnable onStopRecordAction){
		if(onStopRecordAction != null)
			onStopRecordAction.run();
		// Nothing is sent when the recorder returns no file.
		AudioRecordItem item = AudioRecorder.getInstance().stopRecord();
		File recordFile = item.getFile();
		if (recordFile != null) {
			this.sendAudioMessage(recordFile.getAbsolutePath(), item.getTimeLengthInSec());
			Log.d(TAG, "recordFile: " + recordFile.getAbsolutePath());
		}
	}
	
	public static final int CAMERA_CAPTURE_ACTIVITY_REQUEST = 100;
	/**
	 * 启动相机
	 */
	protected void startCameraCapture(){
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The file is named by the current time in milliseconds, and its path is stored before the
		// camera starts so onActivityResult can send it.
		String fileName = System.currentTimeMillis() + ".JPG";
		File file = new File(mImageSavePath, fileName);
		// 拍照图片的存放路径
		mCameraCaptureFile = file.getAbsolutePath();
		Uri imageUri = Uri.fromFile(file);
		// The camera app writes the photo to this file Uri instead of returning a bitmap.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		// 1 asks for high quality.
		intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
		intent.putExtra("mCameraCaptureFile", mCameraCaptureFile);
		startActivityForResult(intent, CAMERA_CAPTURE_ACTIVITY_REQUEST);
	}
	
	public static final int PHOTO_GALLERY_ACTIVITY_REQUEST = 200;
	/**
	 * 开启图库，选择图片
	 */
	protected void startPhotoGallery(){
		// The result arrives in onActivityResult under PHOTO_GALLERY_ACTIVITY_REQUEST with the
		// chosen image's Uri.
		Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(intent, PHOTO_GALLERY_ACTIVITY_REQUEST);
	}
	
	/**
	 * 接受消息的receiver
	 */
	class MessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts for other chats are ignored, whatever their action.
			if (mTargetId.equals(intent.getStringExtra("chatId"))) {
				if (intent.getAction().equals(WorkgroupConstants.ACTION_MESSAGE_SEND_RESULT)) {
					String msgId = intent.getStringExtra("messageId");
					// A missing success extra counts as a failure.
					boolean success = intent.getBooleanExtra("success", false);
					for(MessageEntity msg : getDataList()){
						if(msg.getId().equals(msgId)){
							msg.setStatus(success ? ChatMessageConstants.STATUS_NORMAL : ChatMessageConstants.STATUS_FAILED);
							getListAdapter().notifyDataSetChanged();
							getListView().setSelection(getDataList().size());
							break;
						}
					}
				} else if (intent.getAction().equals(WorkgroupConstants.ACTION_NEW_MESSAGE_RECEIVED)) {
					// A new-message broadcast fetches from the server with autoPlayVibrate set to
					// true.
					loadNewMessages(true, mChatType == ChatMessageConstants.CHAT_TYPE_SINGLE ? "single" : "group");
				}
				else if (intent.getAction().equals(WorkgroupConstants.ACTION_KICKOUT)) {
					// When removed from the group, the user is told and the chat screen closes.
					Tools.showToast("您已被移出该群组");
					finish();
				}
				else if (intent.getAction().equals(WorkgroupConstants.ACTION_MEMBER_CHANGED)) {
				}
				else if (intent.getAction().equals(WorkgroupConstants.ACTION_FROMUSER_INFO_CHANGED)) {
					if (mTargetId.equals(intent.getStringExtra("workgroupId")))
						;
				}
				else if(intent.getAction().equals(ChatMessageConstants.INTENT_ACTION_AVATOR_DATA_CHANGE)) {
					// Avatar changes only need a redraw, since the rows are rebuilt from current
					// data.
					getListAdapter().notifyDataSetChanged();
				}
			}
		}
	}
}
