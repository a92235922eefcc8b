/*
 * Collects the relative request paths for the chat, contact and resource endpoints, each of which
 * already starts its query with ?method=. Because the query is already started, the helpers append
 * extra parameters with & and pass the result to RequestHelper.getFullUrl.
 */
package com.rennoren.im.network;

/**
 * Android端接口请求地址常量类，定义此工程统一接口地址类。
 */
public class URLConstants {

    //业务接口
    public static final String SEND_MESSAGE = "/rest/business/chat.do?method=sendMessage";//发送消息
    public static final String RECEIVE_MESSAGES = "/rest/business/chat.do?method=receiveMessage";//接收消息
    public static final String CREATE_WORKGROUP = "/rest/business/chat.do?method=createGroup";//创建工作圈
    public static final String QUERY_CONTACTS_LIST = "/rest/business/contact.do?method=list";//获取联系人列表
    public static final String QUERY_WORKGROUP = "/rest/business/chat.do?method=queryGroupInfo";//查询工作圈信息
    public static final String QUERY_WORKGROUP_LIST = "/rest/business/chat.do?method=queryGroup";//工作圈列表
    public static final String DELETE_WORKGROUP = "/rest/business/chat.do?method=dismissGroup";//解散工作圈
    public static final String QUIT_WORKGROUP = "/rest/business/chat.do?method=quitGroup";//退出工作圈
    public static final String DELETE_MESSAGE = "/rest/business/chat.do?method=deleteMessage";//删除消息

    //资源访问接口
    public static final String READ_RESOURCE_STREAM = "/resource/client.do?method=read";//读取资源
    public static final String READ_IMG_THUMB = "/resource/client.do?method=readImageThumb";//压缩图片
    public static final String UPLOAD_FILE_RESOURSE = "/resource/client.do?method=upload";//上传文件

    /**
     * 获取资源URL
     */
    public static String getResourceUrl(String resourceId) {
        // For resourceId abc, the path passed on is
        // /resource/client.do?method=read&resourceId=abc, and the id is appended exactly as given.
        return RequestHelper.getFullUrl(URLConstants.READ_RESOURCE_STREAM + "&resourceId=" + resourceId);
    }

    /**
     * 获取图片缩略图URL
     */
    public static String getImageThumbUrl(String resourceId) {
        // Builds the URL the same way as getResourceUrl but on the thumbnail endpoint, so abc
        // gives /resource/client.do?method=readImageThumb&resourceId=abc.
        return RequestHelper.getFullUrl(URLConstants.READ_IMG_THUMB + "&resourceId=" + resourceId);
    }
}
