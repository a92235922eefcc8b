/*
 * Keeps avatar image ids and chat names in a private SharedPreferences file named avators, and
 * refreshes user avatars from the server. Group and user avatar ids share one key space keyed by
 * the bare id, while chat names use a name_ prefix; the getters return "" when nothing is stored.
 * syncAvators posts the user ids together with an MD5 of the cached response for that chat. Its
 * callback then writes each returned resourceId back through setUserAvator.
 */
package com.selmedex.mrhelper.user;

import android.content.Context;
import android.content.SharedPreferences;

import com.rennoren.im.network.URLConstants;
import com.selmedex.mrhelper.application.GlobalVars;
import com.selmedex.mrhelper.common.cache.CacheManager;
import com.selmedex.mrhelper.common.network.RequestCallback;
import com.selmedex.mrhelper.common.network.RequestHelper;
import com.selmedex.mrhelper.common.network.RequestParam;
import com.selmedex.mrhelper.common.network.ResponseEntity;
import com.selmedex.mrhelper.common.network.UrlConstants;
import com.selmedex.mrhelper.common.utils.LogUtil;
import com.selmedex.mrhelper.common.utils.MD5;
import com.selmedex.mrhelper.common.utils.ParamBuilder;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AvatorManager {
    public static final String TAG = AvatorManager.class.getName();
    /**
     * It is read when the class loads, so GlobalVars must have a context by then.
     */
    private static SharedPreferences sPref = GlobalVars.getContext().getSharedPreferences(
            "avators", Context.MODE_PRIVATE);

    /**
     * commit writes synchronously on the calling thread. A groupId equal to some userId overwrites
     * that user's avatar entry, because both use the bare id as the key.
     */
    public static void setChatAvator(String groupId, String imageId) {
        SharedPreferences.Editor editor = sPref.edit();

        editor.putString(groupId, imageId);

        editor.commit();
    }

    public static String getChatAvator(String groupId) {
        return sPref.getString(groupId, "");
    }

    public static void setChatName(String groupId, String name) {
        SharedPreferences.Editor editor = sPref.edit();

        // The name_ prefix keeps chat names apart from avatar entries keyed by the same groupId.
        editor.putString("name_" + groupId, name);

        editor.commit();
    }

    public static String getChatName(String groupId) {
        return sPref.getString("name_" + groupId, "");
    }

    public static void setUserAvator(String userId, String imageId) {
        SharedPreferences.Editor editor = sPref.edit();

        editor.putString(userId, imageId);

        editor.commit();
    }

    public static String getUserAvator(String userId) {
        return sPref.getString(userId, "");
    }

    /**
     * @param userId
     * @return the thumbnail url of the user's avatar, or "" if none is stored
     */
    public static String getAvatorUri(String userId) {
        String imageId = getUserAvator(userId);
        // Only an empty stored id maps to ""; URLConstants turns any other value into a thumbnail
        // URL.
        return imageId.equals("") ? "" : URLConstants.getImageThumbUrl(imageId);
    }

    public static void syncAvators(List<String> userIds, String chatId) {
        // A null or empty list returns before any request is built or sent.
        if (userIds == null || userIds.isEmpty())
            return;

        // The request body is a JSON array of objects; for example, ids a and b give
        // [{"userDbId":"a"},{"userDbId":"b"}].
        JSONArray arr = new JSONArray();
        for (String userId : userIds) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("userDbId", userId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            arr.put(obj);
        }

        String url = UrlConstants.pingCommUrl(UrlConstants.QUERY_RESOURCEIDS);

        // The cache entry is kept per chat by appending chatId to the endpoint URL. This method
        // only reads that entry.
        String cacheKey = url + chatId;
        String cachedData = (String) CacheManager.getPublicDataCache().getCache(cacheKey);
        String reponseStr = getResultData(cachedData);
        RequestParam params = ParamBuilder.buildParam();
        params.append("userDbIds", arr.toString());
        // The digest is taken after isMatch is stripped. With no cached entry, or cached text that
        // is not valid JSON, resultData is null.
        params.append("resultData", reponseStr != null ? MD5.encrypt(reponseStr) : null);
        RequestHelper.sendAsyncRequest(url, params.toHashMap(), new RequestCallback() {
            
            @Override
            public void onStart() {
                
            }
            
            @Override
            public void onSuccess(ResponseEntity response) {
                // A null or unsuccessful response leaves the stored avatars untouched.
                if (response == null || !response.isSuccess())
                    return;
                JSONArray array = response.getDataObject().optJSONArray("resourceIdList");

                // Each entry replaces the stored avatar for that user. A missing field is stored
                // as "". A reply without the list changes nothing.
                if (array != null && array.length() > 0) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.optJSONObject(i);
                        String userId = obj.optString("userDbId");
                        String imageId = obj.optString("resourceId");
                        setUserAvator(userId, imageId);
                    }
                }
            }
            
            @Override
            public void onFailure(Exception ex) {
                // A failure is only logged, and the stored avatars are kept.
                LogUtil.error(TAG, "网络连接错误");
            }
            
            @Override
            public void onFinish() {
                
            }
        });

    }

    /**
     * Returns null for null input or for text that is not a JSON object. Otherwise it returns the
     * same object re-serialized without isMatch; for example, {"a":1,"isMatch":true} gives
     * {"a":1}.
     */
    public static String getResultData(String resultData) {
        String resultDataReal = null;
        try {
            if (resultData != null) {
                JSONObject resultDataJSONObject = new JSONObject(resultData);
                if (resultDataJSONObject != null) {
                    if (resultDataJSONObject.has("isMatch")) {
                        resultDataJSONObject.remove("isMatch");
                    }
                }
                resultDataReal = resultDataJSONObject.toString();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resultDataReal;
    }
}
