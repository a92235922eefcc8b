package com.selmedex.mrhelper.common.network;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.selmedex.mrhelper.application.PropertiesUtil;
import com.selmedex.mrhelper.common.utils.ActivityUtil;
import com.selmedex.mrhelper.ui.common.ActivityManager;
import com.selmedex.mrhelper.user.CurrentUserManager;
import com.selmedex.mrhelper.user.UserInfo;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;

/**
 * 向应用服务器发请求：表单 POST，带会话头 sessionId 与 platform，应答解析为 ResponseEntity。
 * 会话过期时转到 ActivityUtil.sessionTimeout。
 */
public class RequestHelper {

	/** 服务器表示会话无效或过期的 errorCode */
	private static final String SESSION_TIMEOUT = "SESSION_TIMEOUT";

	private static ExecutorService sExecutor = Executors.newCachedThreadPool();

	/**
	 * 异步请求；所有回调都在 UI 线程依次执行：onStart，onSuccess 或 onFailure，onFinish
	 */
	public static void sendAsyncRequest(final String url, final Map<String, String> params, final RequestCallback callback) {
		final Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				callback.onStart();
			}
		});
		sExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					final ResponseEntity response = sendRequest(url, params);
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onSuccess(response);
						}
					});
				} catch (final Exception e) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onFailure(e);
						}
					});
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.onFinish();
					}
				});
			}
		});
	}

	/**
	 * 同步请求；url 以 "/" 开头时加上服务器地址
	 */
	public static ResponseEntity sendRequest(String url, Map<String, String> params) throws Exception {
		StringBuilder body = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				if (entry.getValue() != null) {
					body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(entry.getKey(), "UTF-8"))
							.append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
				}
			}
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url.startsWith("/") ? PropertiesUtil.getAppServerUrl() + url : url)
				.openConnection();
		try {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			setSessionHeaders(conn);
			String sessionId = conn.getRequestProperty("sessionId");
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			ResponseEntity response = new ResponseEntity(IOUtils.toString(conn.getInputStream(), "UTF-8"));
			// 发出请求时的会话已换掉（如已注销）时不算过期
			if (!response.isSuccess() && SESSION_TIMEOUT.equals(response.getErrorCode())
					&& TextUtils.equals(sessionId, currentSessionId())) {
				Activity activity = ActivityManager.getInstance().currentActivity();
				if (activity != null) {
					ActivityUtil.sessionTimeout(activity);
				}
			}
			return response;
		} finally {
			conn.disconnect();
		}
	}

	private static String currentSessionId() {
		UserInfo user = CurrentUserManager.getCurrentUser();
		return user == null ? null : user.getSessionId();
	}

	/**
	 * 当前用户的会话，UploadUtil 也用
	 */
	static void setSessionHeaders(HttpURLConnection conn) {
		UserInfo user = CurrentUserManager.getCurrentUser();
		if (user != null) {
			conn.setRequestProperty("sessionId", user.getSessionId());
		}
		conn.setRequestProperty("platform", "android");
	}
}
