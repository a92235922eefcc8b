/*
 * Holds server path constants, each already carrying its method query parameter, and builds full
 * request URLs by prefixing the server address from PropertiesUtil. A static block uses reflection
 * to map each public static String field's value back to its field name in urlMap, so a URL path
 * can be turned into a readable constant name. The resource and thumbnail helpers return bundled
 * asset paths instead for ids marked with a "demo:" prefix.
 */
package com.selmedex.mrhelper.common.network;

import com.selmedex.mrhelper.application.PropertiesUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;

/**
 * 所有请求的URL 统一管理
 * 这里所有的URL都是包含请求的参数
 */
public class UrlConstants {

	/**
	 * Reverse lookup from URL path to constant name, filled once when the class loads.
	 */
	public static HashMap<String, String> urlMap = new HashMap<String,String>();
	
	// 以URL为键、常量名为值建立映射
	static{
		// getDeclaredFields also returns urlMap itself, which the type check skips because it is a
		// HashMap, not a String.
		Field[] fields = UrlConstants.class.getDeclaredFields();
		for (int i = 0; i < fields.length; i++) {
			if(fields[i].getType() != String.class)
				continue;
			// Only public static String fields are mapped; if two constants shared a value,
			// whichever field is processed last would own that key.
			if(Modifier.isPublic(fields[i].getModifiers()) && Modifier.isStatic(fields[i].getModifiers())){
				try {
					// Passing null to get is valid here because every field reaching this line is
					// static.
					String value = (String)fields[i].get(null);
					String key = fields[i].getName();
					urlMap.put(value, key);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	
	public static String getResourceUrl(String resourceId){
		if(resourceId.startsWith("demo:")){
			return "assets://demo_pics/" + resourceId.substring(5);
		}
		// The path already holds a query string, so the id is appended after "&"; the id is added
		// as given, without URL encoding.
		return PropertiesUtil.getAppServerUrl() + UrlConstants.READ_RESOURCE_STREAM +
				"&resourceId=" + resourceId;
	}

    /**
     * Same demo rule as getResourceUrl, but server ids point at the thumbnail endpoint instead of
     * the full file.
     */
    public static String getImageThumbUrl(String resourceId) {
        if (resourceId.startsWith("demo:")) {
            return "assets://demo_pics/" + resourceId.substring(5);
        }
        return PropertiesUtil.getAppServerUrl() + UrlConstants.READ_IMAGE_THUMB_STREAM +
                "&resourceId=" + resourceId;
    }
	
	/**
	 * Both helpers only prefix the server address to a path such as LOGIN_URL.
	 */
	public static String pingCommUrl(String url){
		return PropertiesUtil.getAppServerUrl() + url;
	}
	public static String pingChatUrl(String url){
		return PropertiesUtil.getAppServerUrl() + url;
	}
	
	/**
	 * Each path carries its own method parameter, so callers add further parameters with "&".
	 */
	public static final String UPLOAD_FILE_RESOURSE = "/resource/client.do?method=upload"; //资源文件上传
	public static final String READ_RESOURCE_STREAM = "/resource/client.do?method=read"; //读取资源文件流
    public static final String READ_IMAGE_THUMB_STREAM = "/resource/client.do?method=readImageThumb"; //读取缩略图文件流

	public static final String LOGIN_URL = "/rest/auth.do?method=login"; //登陆接口
	public static final String LOGOUT_URL = "/rest/auth.do?method=logout"; //注销接口
    public static final String VCODE_URL = "/rest/auth.do?method=sendSms"; //发送短信验证码
    public static final String REGISTER_URL = "/rest/auth.do?method=register"; //注册接口
    public static final String CURR_USER = "/rest/business/user.do?method=queryClientUser"; //查询当前用户资料

    public static final String QUERY_RESOURCEIDS = "/address/query.do?method=getResourceIdsByUserIds"; //查询多个用户头像


    public final static String LOAD_HOME_CATEGORY_LIST = "/rest/category.do?method=queryCategory"; //加载首页分类列表
 	public static final String LOAD_HOME_TEACHER_LIST = "/rest/home.do?method=teacherList"; //加载首页教练列表
    public static final String LOAD_HOME_BANNER_LIST = "/rest/info.do?method=queryList";  //加载banner图列表
    public static final String HOT_SEACHER = "/rest/hotSearch.do?method=list"; // 热门搜索
    public final static String QUERY_COURSE_MENU = "/rest/category.do?method=listForCourse"; //查询课程请求

    public static final String QUERY_FAVORITE = "/rest/business/favorite.do?method=isFavorite"; //是否收藏

    public static final String TO_FAVORITE = "/rest/business/favorite.do?method=create"; //加入收藏

    public static final String CANCEL_FAVORITE = "/rest/business/favorite.do?method=cancelFavorite"; //取消收藏

    public static final String TO_REFUND = "/rest/business/order.do?method=drawbacking";  // 课程订单退款

    public static final String TO_SIGNUP = "/rest/business/sign.do?method=sign";  //课程报名

    public static final String QUERY_USER_INFO = "/rest/business/role.do?method=query"; //个人信息功能：获取个人身份信息
    public static final String QUERY_USER_INFO_MODIFY = "/rest/business/role.do?method=update"; //个人信息功能：保存个人身份信息

    public static final String QUERY_SIGNUP = "/rest/business/sign.do?method=getSignInfo"; //获取报名信息
    public final static String REMOVE_FRIEND = "/rest/business/contact.do?method=removeFriend"; //  删除联系人
    public final static String CHANGE_ROLE = "/rest/business/user.do?method=changeRoleType"; // 切换身份

    public final static String SEND_MESSAGE = "/rest/business/user.do?method=sendMessage"; // 发送消息
	
	
	
	
	
	
}
