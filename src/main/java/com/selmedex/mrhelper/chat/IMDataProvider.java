/*
 * Bridges the messaging SDK to the app. It answers name and avatar lookups from the public data
 * cache and forwards HTTP calls to the app's request helper.
 */
package com.selmedex.mrhelper.chat;

import com.rennoren.im.DataProvider;
import com.rennoren.im.network.HttpResult;
import com.selmedex.mrhelper.common.cache.CacheManager;
import com.selmedex.mrhelper.common.network.RequestHelper;
import com.selmedex.mrhelper.common.network.ResponseEntity;
import com.selmedex.mrhelper.entites.user.AddressEmp;

import java.util.Map;

public class IMDataProvider implements DataProvider {

    @Override
    public String getUserNameByUid(String uid) {
        AddressEmp emp = queryEmp(uid);
        return emp == null ? null : emp.getName();
    }

    @Override
    public String getUserAvatorByUid(String uid) {
        AddressEmp emp = queryEmp(uid);
        // The avatar is the contact's source id, or null when the contact is not cached.
        return emp == null ? null : emp.getSourceId();
    }

    private AddressEmp queryEmp(String uid) {
        // Contacts are cached under "contact" plus the uid, so uid 42 reads key "contact42"; no
        // network fetch happens on a miss.
        return (AddressEmp) CacheManager.getPublicDataCache().getCache("contact"+uid);
    }

    @Override
    public HttpResult sendHttpRequest(String endpoint, Map<String, String> params) throws Exception {
        // Exceptions from the request propagate to the SDK caller. On success every response field
        // is copied one-to-one into the SDK's result type.
        ResponseEntity respEntity = RequestHelper.sendRequest(endpoint, params);
        HttpResult result = new HttpResult();
        result.setDataObject(respEntity.getDataObject());
        result.setErrorCode(respEntity.getErrorCode());
        result.setErrorMessage(respEntity.getErrorMessage());
        result.setOriginalText(respEntity.getOriginalText());
        result.setSuccess(respEntity.isSuccess());
        return result;
    }
}
