/*
 * Brings a chat screen up to date in two passes. First it appends locally stored messages. Then it
 * asks the server for new messages using the receive timestamp stored for the chat, stores each
 * one, broadcasts member and recent-info changes, and asks the server to delete the received ids.
 * Finally it appends the new rows from the database. The activity's onLoadNewMessage is paired
 * with onLoadNewMessageFinish on the error, failure and success paths. loadMsg is the shared step
 * that queries the database and refreshes the list.
 */
package com.rennoren.im.tasks;

import android.content.Intent;
import android.util.Log;

import com.rennoren.im.ChatMessageConstants;
import com.rennoren.im.IMSDK;
import com.rennoren.im.PushMessageProcessor;
import com.rennoren.im.WorkgroupConstants;
import com.rennoren.im.db.MessageDB;
import com.rennoren.im.entities.chat.MessageEntity;
import com.rennoren.im.network.HttpResult;
import com.rennoren.im.network.ParamBuilder;
import com.rennoren.im.network.RequestCallback;
import com.rennoren.im.network.RequestHelper;
import com.rennoren.im.network.RequestParam;
import com.rennoren.im.network.URLConstants;
import com.rennoren.im.ui.AbsChatActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 加载最新消息
 */
public class LoadNewMessageTask {

    /**
     * 加载最新消息操作，先加载本地消息，再从服务器接收最新消息，收到后调用loadMsg方法更新界面。
     */
    public static void receiveAllMessagesFromServer(final AbsChatActivity mChatActivity,
            final String workgroupIdForReadFlag,
            final String chatType,
            final String chatId,
            final long timeStamp)
    {
        // 先加载本地消息
        loadMsg(mChatActivity, chatId, timeStamp);
        // Collects this round's received messages. Only whether the list is empty matters, because
        // that decides the vibration and the reload below.
        final List<MessageEntity> listFromServer = new ArrayList<MessageEntity>();
        RequestParam params = ParamBuilder.buildParam();
        // The server timestamp is read per chat from the database, not taken from the timeStamp
        // argument, which drives only the first local load.
        params.append("timestamp", String.valueOf(MessageDB.selecReceiverTimestamp(chatId)))
              .append("chatType", chatType)
              .append("sender", chatId);

        mChatActivity.onLoadNewMessage();
        RequestHelper.sendAsyncRequest(URLConstants.RECEIVE_MESSAGES, params.toHashMap(), new RequestCallback() {
            @Override
            public void onSuccess(HttpResult result) {
                if (result == null || !result.isSuccess()) {
                    mChatActivity.onLoadNewMessageFinish();
                    return;
                }
                HashSet<String> workgroupIdsWithSysMsg = new HashSet<String>();
                String msgIds = "";
                JSONArray array = result.getDataObject().optJSONArray("list");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.optJSONObject(i);
                    MessageEntity msg = MessageEntity.fromJson(obj);
                    //如果是系统消息或者主动读取工作圈消息，直接设已读
                    if ((workgroupIdForReadFlag != null && msg.getWorkgroupId().equals(workgroupIdForReadFlag)) ||
                            msg.getContentType().equals(WorkgroupConstants.CONTENT_TYPE_SYSTEM_MSG)) {
                        msg.setRead(true);
                    }
                    //记录下有系统消息更新的工作圈ID,用于通知工作圈成员变化
                    if (msg.getContentType().equals(WorkgroupConstants.CONTENT_TYPE_SYSTEM_MSG)) {
                        workgroupIdsWithSysMsg.add(msg.getWorkgroupId());
                    }
                    MessageDB.insertIncomingMessage(msg);
                    listFromServer.add(msg);
                    // Builds a comma-separated id list with no trailing comma; for example, three
                    // messages give m1,m2,m3.
                    msgIds += msg.getId();
                    if (i != array.length() - 1) {
                        msgIds += ",";
                    }
                }

                // 通知SDK用户的工作圈成员有变化
                if (!workgroupIdsWithSysMsg.isEmpty()) {
                    // The set holds each workgroup once, so several system messages for one group
                    // produce a single member-changed broadcast.
                    Iterator<String> iterator = workgroupIdsWithSysMsg.iterator();
                    while (iterator.hasNext()) {
                        String workgroupId = iterator.next();
                        Intent intent = new Intent(WorkgroupConstants.ACTION_MEMBER_CHANGED);
                        intent.putExtra("chatId", workgroupId);
                        IMSDK.getContext().sendBroadcast(intent);
                    }
                }

                //通知最近消息信息变化
                Intent intent = new Intent(ChatMessageConstants.ACTION_RECENT_INFO_CHANGED);
                IMSDK.getContext().sendBroadcast(intent);
                // Ids are sent for deletion only after every message has been inserted locally.
                // The delete result is only logged.
                if (!"".equals(msgIds)) {
                    // 删除已收的消息
                    RequestParam params = ParamBuilder.buildParam();
                    params.append("ids", msgIds);
                    RequestHelper.sendAsyncRequest(URLConstants.DELETE_MESSAGE, params.toHashMap(), new RequestCallback() {

                        @Override
                        public void onSuccess(HttpResult result) {
                            if (result != null && result.isSuccess()) {
                                Log.d("删除聊天消息", "删除聊天消息----成功");
                            } else if (result != null) {
                                Log.e("删除聊天消息", result.getErrorMessage());
                            }

                        }

                        @Override
                        public void onFailure(Exception e) {

                        }
                    });
                }
                // Ends the loading state before the early return below, so it is cleared whether
                // or not messages arrived.
                mChatActivity.onLoadNewMessageFinish();

                // 有新消息 震动一下
                if (listFromServer == null || listFromServer.size() == 0) {
                    return;
                }

                PushMessageProcessor.vibrate();
                long timestamp = 0;
                // 从列表判断是否有最新时间
                if (mChatActivity.getDataList().size() > 0) {
                    timestamp = mChatActivity.getDataList().get(mChatActivity.getDataList().size() - 1).getTimestamp();
                }

                // 从本地数据库加载新消息并刷新界面
                loadMsg(mChatActivity, chatId, timestamp);
            }

            @Override
            public void onFailure(Exception e) {
                mChatActivity.onLoadNewMessageFinish();
            }
        });
    }

    /**
     * 加载消息，本地查询并更新UI
     */
    static void loadMsg(AbsChatActivity mChatActivity, String chatId, long timeStamp) {

        // 显示最新消息条数
        int count = 10000;
        // A zero timestamp limits the query to one page, and any other timestamp allows up to
        // 10000 rows. For example, a page size of 20 with timestamp 0 asks for 20.
        if (timeStamp == 0) {
            count = mChatActivity.getPageSize();
        }
        List<MessageEntity> newMessageList = MessageDB.selectNewMessages(chatId, timeStamp, count);

        // Rows are appended at the end, unlike LoadHistoryMessageTask, which inserts at index 0.
        mChatActivity.getDataList().addAll(newMessageList);

        // 对消息按照时间处理
        mChatActivity.setMessagesTimeTip();
        // 通知消息数据变化
        mChatActivity.getListAdapter().notifyDataSetChanged();
        //滚动到消息列表最下面
        mChatActivity.getListView().setSelection(mChatActivity.getDataList().size());
    }

}
