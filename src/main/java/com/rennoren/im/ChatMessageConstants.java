package com.rennoren.im;

/**
 * 聊天消息常量池
 *
 */
public class ChatMessageConstants {

    /**
     * These strings are sent to the server as contentType and stored on each message.
     */
    public static final String CONTENT_TYPE_TEXT = "text";
    public static final String CONTENT_TYPE_GPS = "gps";
    public static final String CONTENT_TYPE_IMAGE = "image";
    public static final String CONTENT_TYPE_AUDIO = "audio";
    public static final String CONTENT_TYPE_SYS = "sys";


    // 消息timestamp用于显示在前端界面上时，该timestamp与上一条消息timestamp的时间差必须大于该值，才显示,
    // 单位为毫秒，这里的180000等于 3分钟
    public static final long MIN_TIME_DIFF_FOR_MESSAGE_TIME_DISPLAY = 180000;

    // 消息方向： 消息方向:0=收到的, 1=发送的
    public static final int DIRECTION_IN = 0;
    public static final int DIRECTION_OUT = 1;

    // 消息状态，0=接收完成发送成功, -1=发送失败 1=正在发送，二进制数据 2=等待上传完成后发送, 3=正在上传 4=等待下载， 5=正在下载
    public static final int STATUS_FAILED = -1;
    /**
     * MessageSender sets STATUS_SENDING on new text and GPS messages, STATUS_UPLOADING on new image
     * and audio ones, then STATUS_NORMAL or STATUS_FAILED once the server replies.
     */
    public static final int STATUS_NORMAL = 0;
    public static final int STATUS_SENDING = 1;
    public static final int STATUS_READY_TO_UPLOAD = 2;
    public static final int STATUS_UPLOADING = 3;
    public static final int STATUS_READY_TO_DOWNLOAD = 4;
    public static final int STATUS_DOWNLOADING = 5;

    // 聊天类型, 0，单聊，1群聊
    public static final int CHAT_TYPE_SINGLE = 0;
    public static final int CHAT_TYPE_GROUP = 1;


    public static final String INTENT_ACTION_AVATOR_DATA_CHANGE = "com.mochasoft.mc.action.AVATOR_DATA_CHANGE";

    /**
     * MessageReceiver broadcasts this after every successful fetch so the recent-contacts list
     * reloads.
     */
    public static final String ACTION_RECENT_INFO_CHANGED = "ACTION_RECENT_INFO_CHANGED";

}
