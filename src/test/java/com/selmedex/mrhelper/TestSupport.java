package com.selmedex.mrhelper;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.selmedex.mrhelper.common.utils.MD5;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.function.BooleanSupplier;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

import server.AppServer;

/**
 * Shared test helper: the in-process server replacement (stubs/server) and waiting on the main looper.
 */
public final class TestSupport {

	public static final int PORT = 18080;
	public static final String BASE = "http://127.0.0.1:" + PORT + AppServer.CONTEXT;

	/** Starts server.AppServer on 18080, once per JVM. */
	public static void startServer() {
		AppServer.start(PORT);
		waitForRequests(); // an earlier test's requests still in flight would land in this one
	}

	/** A mobile number no other test has used in this JVM. */
	public static synchronized String newMobile() {
		return String.format("1%010d", System.nanoTime() % 10000000000L);
	}

	/** sendSms + register over HTTP; roleType 0 = student, 1 = teacher. Returns the server's user object (data). */
	public static JSONObject registerUser(String mobile, String password, int roleType) {
		startServer();
		check(post("/rest/auth.do?method=sendSms", null, "mobile", mobile, "type", "register"));
		return check(post("/rest/auth.do?method=register", null, "mobile", mobile, "smsCode", AppServer.smsCode(mobile),
				"password", MD5.encrypt(password), "roleType", roleType == 1 ? "teacher" : "student")).optJSONObject("data");
	}

	/**
	 * Logs in over HTTP as the first teacher of stubs/server/seed.txt (李老师 in 天津市 at 117.30,39.13, his profile
	 * complete, an avatar); returns the server's user object.
	 */
	public static JSONObject loginTeacher() {
		startServer();
		return check(post("/rest/auth.do?method=login", null, "mobile", "13900000001", "password", MD5.encrypt("abc123"),
				"role", "teacher")).optJSONObject("data");
	}

	/** Posts form parameters (key, value, ...) to a server path with the given session; returns the whole envelope. */
	public static JSONObject post(String path, String sessionId, String... kv) {
		try {
			StringBuilder body = new StringBuilder();
			for (int i = 0; i + 1 < kv.length; i += 2)
				body.append(i == 0 ? "" : "&").append(URLEncoder.encode(kv[i], "UTF-8")).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
			HttpURLConnection conn = (HttpURLConnection) new URL(BASE + path).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			if (sessionId != null) conn.setRequestProperty("sessionId", sessionId);
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			return new JSONObject(IOUtils.toString(conn.getInputStream(), "UTF-8"));
		} catch (Exception e) {
			throw new AssertionError("request " + path + " failed", e);
		}
	}

	private static JSONObject check(JSONObject envelope) {
		if (!envelope.optBoolean("success")) throw new AssertionError("server refused: " + envelope);
		return envelope;
	}

	/** Idles the main looper and sleeps until the condition holds; fails after about 10 s. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("condition not met within 10 s");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits until the app's requests in flight (RequestHelper's pool) have ended and their callbacks have run. */
	public static void waitForRequests() {
		try {
			java.lang.reflect.Field pool = com.selmedex.mrhelper.common.network.RequestHelper.class.getDeclaredField("sExecutor");
			pool.setAccessible(true);
			java.util.concurrent.ThreadPoolExecutor executor = (java.util.concurrent.ThreadPoolExecutor) pool.get(null);
			waitFor(() -> executor.getActiveCount() == 0);
			shadowOf(Looper.getMainLooper()).idle();
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
