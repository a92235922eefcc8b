/*
 * Holds the chat SDK's global state in static fields and exposes it through static methods. The
 * host app calls init once to store its Context and InitParams and to create the
 * PushMessageProcessor, then calls userLogined to open the per-user MessageDB before any database
 * query, push handling or message id creation. userLogout clears the user and closes the database.
 * The other methods forward to MessageDB, the push processor, or the DataProvider held in
 * InitParams, so most of them need init to have run first.
 */
package com.rennoren.im;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.rennoren.im.db.MessageDB;
import com.rennoren.im.entities.CurrentUser;
import com.rennoren.im.entities.chat.MessageEntity;
import com.rennoren.im.entities.chat.WorkgroupEntity;
import com.rennoren.im.ui.AbsChatActivity;

import java.util.List;

import org.json.JSONObject;

/**
 * IM SDK
 *
 */
public class IMSDK {

    /**
     * Set only by init and read through getContext, for example when MessageReceiver and
     * MessageSender send broadcasts.
     */
    private static Context s_context;

    // 初始化参数
    private static InitParams s_params;
    /**
     * Guards init: after the first call, later calls to init are ignored, even ones with different
     * params or context.
     */
    private static boolean s_isInited = false;

    // 当前用户
    private static CurrentUser s_current_user;

    // 推送消息处理器
    private static PushMessageProcessor s_push_msg_processor;

    /**
     * Sound and vibration switches, both on by default; they are only stored here and read back
     * through isVibrate and isRing.
     */
    private static boolean s_vibrate = true, s_ring = true;

    /**
     * 初始化
     *
     * @param params
     */
    public static void init(Context c, InitParams params) {
        if (!s_isInited) {
            s_params = params;
            s_context = c;
            s_push_msg_processor = new PushMessageProcessor();
            s_isInited = true;

        }
    }

    /**
     * 用户登录
     */
    public static void userLogined(CurrentUser currentUser) {
        // Stored before the database is opened, because MessageDB.openDbInstance receives this
        // user and generateMsgId later reads its uid.
        s_current_user = currentUser;

        MessageDB.openDbInstance(s_current_user);

    }

    /**
     * 用户登出
     */
    public static void userLogout() {
        // Cleared before the database is closed; after logout, getCurrentUser returns null until
        // the next userLogined.
        s_current_user = null;
        MessageDB.closeDbInstance();
    }

    /**
     * 打开聊天界面
     *
     * @param context
     * @param uid     对方用户id，Uid
     */
    public static void openChatActivity(Context context, String uid) {


        // Name and avatar come from the host's DataProvider, so this overload needs init to have
        // supplied InitParams with a provider.
        DataProvider dataProvider = IMSDK.getInitParams().getDataProvider();
        String userName = dataProvider.getUserNameByUid(uid);
        String avator = dataProvider.getUserAvatorByUid(uid);


        Intent chatIntent = new Intent(context, IMSDK.getInitParams().getChatActivity());
        chatIntent.putExtra(AbsChatActivity.INTENT_KEY_TARGET_ID, uid);
        chatIntent.putExtra(AbsChatActivity.INTENT_KEY_TARGET_NAME, userName);
        chatIntent.putExtra(AbsChatActivity.INTENT_KEY_TARGET_AVATOR_ID, avator);
        // Both overloads mark the chat as CHAT_TYPE_GROUP (1), even though the target is given as
        // a uid.
        chatIntent.putExtra(AbsChatActivity.INTENT_KEY_CHAT_TYPE, ChatMessageConstants.CHAT_TYPE_GROUP);
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work when the context passed in is not an
        // Activity, such as an application or service context.
        chatIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(chatIntent);
    }

    /**
     * 打开聊天界面
     *
     * @param context
     * @param uid
     * @param userName
     * @param userAvator
     */
    public static void openChatActivity(Context context, String uid, String userName, String userAvator) {

        // Same intent as the overload above, but the caller supplies the name and avatar, so the
        // DataProvider is not consulted.
        Intent chatIntent = new Intent(context, IMSDK.getInitParams().getChatActivity());
        chatIntent.putExtra(AbsChatActivity.INTENT_KEY_TARGET_ID, uid);
        chatIntent.putExtra(AbsChatActivity.INTENT_KEY_TARGET_NAME, userName);
        chatIntent.putExtra(AbsChatActivity.INTENT_KEY_TARGET_AVATOR_ID, userAvator);
        chatIntent.putExtra(AbsChatActivity.INTENT_KEY_CHAT_TYPE, ChatMessageConstants.CHAT_TYPE_GROUP);
        chatIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(chatIntent);

    }

    /**
     * 推送消息时调用，进行消息处理
     *
     * @param pushMsg
     */
    public static void processPushMessage(Context context, JSONObject pushMsg) {
        // Relies on init having created the processor; the call is handed on unchanged.
        s_push_msg_processor.processMessage(context, pushMsg);
    }

    /**
     * 推送消息时调用，获取消息的发送者
     *
     * @param pushMsg
     * @return
     */
    public static String getMessageSenderId(JSONObject pushMsg) {
        return s_push_msg_processor.getMessageSenderId(pushMsg);
    }

    /**
     * 根据uid获取用户名
     *
     * @param sender
     * @return
     */
    public static String getUserNameByUid(String sender) {
        return getDataProvider().getUserNameByUid(sender);
    }

    /**
     * 查询会话列表
     *
     * @param engine
     */
    public static void queryConversationList(IConversationListener engine) {
        // The query and the callback run on the calling thread, so the listener gets the list
        // before this method returns.
        List<WorkgroupEntity> convList = MessageDB.queryUnReadCountByWg();
        engine.onConversationListLoaded(convList);
    }

    /**
     * 查询会话的最后一条消息的消息体
     *
     * @param conversationId
     * @return
     */
    public static MessageEntity queryLatestMsgByConversationId(String conversationId) {
        return MessageDB.selectLatestMessage(conversationId);
    }

    /**
     * 获得未读消息数
     *
     * @return
     */
    public static int countUnReadMsg() {
        return MessageDB.countAllUnreadMessages();
    }


    /**
     * 删除会话
     *
     * @param conversationId
     */
    public static void deleteConversation(String conversationId) {
        // Removes the workgroup row and then every message with that id, so the conversation
        // disappears from the list and its history is gone.
        MessageDB.deleteWorkgroup(conversationId);
        MessageDB.deleteMessageByWId(conversationId);
    }

    public static InitParams getInitParams() {
        return s_params;
    }

    public static void setVibrate(boolean vibrate) {
        s_vibrate = vibrate;
    }

    public static boolean isVibrate() {
        return s_vibrate;
    }

    public static void setRing(boolean ring) {
        s_ring = ring;
    }

    public static boolean isRing() {
        return s_ring;
    }

    public static CurrentUser getCurrentUser() {
        return s_current_user;
    }

    public static Context getContext() {
        return s_context;
    }

    /**
     * Looks up this app's own package; GET_CONFIGURATIONS asks the system to include the
     * configuration entries.
     */
    public static PackageInfo getPackageInfo() {
        PackageManager pm = s_context.getPackageManager();
        PackageInfo pi = null;
        try {
            pi = pm.getPackageInfo(s_context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
        } catch (PackageManager.NameNotFoundException e) {
            // It's ok, we will just return null
        }
        return pi;
    }

    public static String getAppLabel() {
        // Reads the label through the applicationInfo of getPackageInfo, so it needs init to have
        // set the context.
        return (String) s_context.getPackageManager().getApplicationLabel(getPackageInfo().applicationInfo);
    }

    public static DataProvider getDataProvider() {
        // Short form of getInitParams().getDataProvider().
        return s_params.getDataProvider();
    }

    /**
     * Plain settings holder that the host app fills in before passing it to init: the message
     * server URL, the chat and conversation-list activity classes it launches, and the
     * DataProvider used for HTTP calls and user lookups.
     */
    public static class InitParams {

        private String messageServerUrl;
        private Class<? extends AbsChatActivity> chatActivity;
        private Class<? extends Activity> conversationListActivity;
        private DataProvider dataProvider;

        public String getMessageServerUrl() {
            return messageServerUrl;
        }

        public void setMessageServerUrl(String messageServerUrl) {
            this.messageServerUrl = messageServerUrl;
        }

        public Class<? extends Activity> getConversationListActivity() {
            return conversationListActivity;
        }

        public void setConversationListActivity(Class<? extends Activity> conversationListActivity) {
            this.conversationListActivity = conversationListActivity;
        }

        public Class<? extends AbsChatActivity> getChatActivity() {
            return chatActivity;
        }

        public void setChatActivity(Class<? extends AbsChatActivity> chatActivity) {
            this.chatActivity = chatActivity;
        }

        public DataProvider getDataProvider() {
            return dataProvider;
        }

        public void setDataProvider(DataProvider dataProvider) {
            this.dataProvider = dataProvider;
        }
    }

}
