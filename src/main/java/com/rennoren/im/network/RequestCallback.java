/*
 * Receives an async request's HttpResult on success, or its exception on failure.
 */
package com.rennoren.im.network;

public interface RequestCallback {
	public abstract void onSuccess(HttpResult result);

	public abstract void onFailure(Exception e);
}
