package com.rennoren.im.network;

import android.os.AsyncTask;

import com.rennoren.im.IMSDK;

import java.util.Map;

/**
 * 经宿主的DataProvider在后台发出请求，回调在主线程执行
 */
public class RequestHelper {

	public static void sendAsyncRequest(final String uri, final Map<String, String> params, final RequestCallback callback) {
		new AsyncTask<Void, Void, Object>() {
			@Override
			protected Object doInBackground(Void... args) {
				try {
					return IMSDK.getDataProvider().sendHttpRequest(uri, params);
				} catch (Exception e) {
					return e;
				}
			}

			@Override
			protected void onPostExecute(Object result) {
				if (result instanceof Exception) {
					callback.onFailure((Exception) result);
				} else {
					callback.onSuccess((HttpResult) result);
				}
			}
		}.execute();
	}

	/**
	 * 消息服务器地址 + 接口路径
	 */
	public static String getFullUrl(String uri) {
		return IMSDK.getInitParams().getMessageServerUrl() + uri;
	}
}
