/*
 * Loads an older page of a chat's messages from the local database off the UI thread and inserts
 * it at the top of the chat activity's list. The activity's start and finish hooks bracket the
 * load, and the query size comes from the activity's page size.
 */
package com.rennoren.im.tasks;

import android.os.AsyncTask;

import com.rennoren.im.db.MessageDB;
import com.rennoren.im.entities.chat.MessageEntity;
import com.rennoren.im.ui.AbsChatActivity;

import java.util.List;

/**
 * 加载历史消息任务
 */
public class LoadHistoryMessageTask extends
		AsyncTask<Void, Object, List<MessageEntity>> {

	private AbsChatActivity mChatActivity;
	/**
	 * The timestamp bound handed to selectHistoryMessages, together with the workgroup id and the
	 * page size.
	 */
	private long mMinTimestamp;
	private String mWorkgroupId;

	/**
	 * 构造函数
	 * 
	 * @param chatActivity
	 *            工作圈聊天窗口Activity对象
	 */
	public LoadHistoryMessageTask(AbsChatActivity chatActivity,
			String workgroupId, long minTimestamp) {
		mChatActivity = chatActivity;
		mMinTimestamp = minTimestamp;
		this.mWorkgroupId = workgroupId;
	}

	@Override
	protected void onPreExecute() {
		mChatActivity.onLoadHistoryMessage();
	}

	@Override
	protected List<MessageEntity> doInBackground(Void... params) {
		// 查询本地数据库
		List<MessageEntity> newMessageList = MessageDB
				.selectHistoryMessages(mWorkgroupId, mMinTimestamp,
						mChatActivity.getPageSize());
		// 模拟延时，显示进度条
		try {
			// An interrupt only cuts the wait short, and the loaded list is still returned.
			Thread.sleep(1000);
		} catch (InterruptedException e) {
		}
		return newMessageList;
	}

	@Override
	protected void onPostExecute(List<MessageEntity> result) {
		mChatActivity.onLoadHistoryMessageFinish();
		// 将数据库读取到的历史数据插入到当前页面List对象顶部
		mChatActivity.getDataList().addAll(0, result);
		// 对消息按照时间处理
		mChatActivity.setMessagesTimeTip();
		// 通知消息数据变化
		mChatActivity.getListAdapter().notifyDataSetChanged();
		// 滚动到列表顶部
		mChatActivity.getListView().setSelection(0);
	}
}
