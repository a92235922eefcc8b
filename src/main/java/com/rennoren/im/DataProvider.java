package com.rennoren.im;

import com.rennoren.im.network.HttpResult;

import java.util.Map;

/**
 * 数据提供者
 *
 */
public interface DataProvider {

    /**
     * 向服务器发出http请求
     * @param uri
     * @param params
     * @return
     * @throws Exception
     */
    public HttpResult sendHttpRequest(String uri, Map<String, String> params) throws Exception;

    /**
     * 根据用户id获得用户名
     * @param uid
     * @return
     */
    public String getUserNameByUid(String uid);

    /**
     * 根据用户id得到用户头像id
     * @param uid
     * @return
     */
    public String getUserAvatorByUid(String uid);

}
