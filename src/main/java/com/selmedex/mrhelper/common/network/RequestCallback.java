/*
 * Lifecycle callbacks for a network request: start, success with a ResponseEntity, failure with an
 * exception, and finish.
 */
package com.selmedex.mrhelper.common.network;

/**
 * 请求回调接口
 *
 */
public interface RequestCallback {

    public void onStart();

    public void onSuccess(ResponseEntity response);

    public void onFailure(Exception e);


    public void onFinish();
}
