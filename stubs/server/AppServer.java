// Replacement of the app's HTTP server (stubs/server, not part of the app): a small working server on the JDK's
// com.sun.net.httpserver, listening on 127.0.0.1 only, state in memory, seed data from seed.txt beside this file.
// Start: mvn -q compile exec:java -Dexec.mainClass=server.AppServer (port 18080; once compiled, exec:java alone takes
// -Dexec.args=PORT); tests: AppServer.start(18080).
// Session rule: every /rest/business/ call needs the sessionId header of a live session; otherwise the answer is
// success:false with errorCode SESSION_TIMEOUT, which the app's RequestHelper treats as expiry.
// The endpoints and what they do: Store.call.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class AppServer implements HttpHandler {

	/** errorCode of a missing, unknown or ended session: the app's RequestHelper treats it as expiry. */
	private static final String SESSION_TIMEOUT = "SESSION_TIMEOUT";
	public static final String CONTEXT = "/mrhelper";
	/** Marks a server running in this JVM (tests may load this class in several Robolectric class loaders). */
	private static final String RUNNING = "server.AppServer.port";

	private final Store store;

	public static void main(String[] args) throws Exception {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
		Thread.currentThread().join();
	}

	/** Starts the server once per JVM; later calls do nothing. */
	public static synchronized void start(int port) {
		if (System.getProperty(RUNNING) != null) return;
		try {
			HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
			http.createContext(CONTEXT, new AppServer(new Store()));
			http.start();
		} catch (Exception e) {
			throw new IllegalStateException("server cannot listen on port " + port, e);
		}
		System.setProperty(RUNNING, String.valueOf(port));
		log("listening on http://127.0.0.1:" + port + CONTEXT);
	}

	private AppServer(Store store) {
		this.store = store;
	}

	/** The latest SMS code sent to this mobile, or null. */
	public static String smsCode(String mobile) {
		return System.getProperty("server.sms." + mobile);
	}

	static void putSmsCode(String mobile, String code) {
		if (code == null) System.clearProperty("server.sms." + mobile);
		else System.setProperty("server.sms." + mobile, code);
	}

	/** Returns and forgets the pushes (JPush extras JSON texts) sent to this roleId. */
	public static List<String> takePushes(String roleId) {
		Properties p = System.getProperties();
		synchronized (p) {
			Object v = p.remove("server.push." + roleId);
			return v == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(((String) v).split("\n")));
		}
	}

	static void push(String roleId, Map<String, Object> extras) {
		String text = Json.str(extras);
		log("push to " + roleId + ": " + text);
		Properties p = System.getProperties();
		synchronized (p) {
			String old = p.getProperty("server.push." + roleId);
			p.setProperty("server.push." + roleId, old == null ? text : old + "\n" + text);
		}
	}

	static void log(String s) {
		System.out.println("[server] " + s);
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().substring(CONTEXT.length());
		Req r = new Req(ex);
		String key = path + "#" + r.p("method");
		try {
			if (key.equals("/resource/client.do#read") || key.equals("/resource/client.do#readImageThumb")) {
				byte[] b = store.resources.get(r.p("resourceId"));
				if (b == null) throw new Fail(404, "NO-RESOURCE", "资源不存在");
				if (key.endsWith("Thumb")) b = Resources.thumb(b);
				String type = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(b));
				ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
				send(ex, 200, b);
				log(ex.getRequestMethod() + " " + key + " " + r.p("resourceId") + " -> " + b.length + " bytes");
				return;
			}
			Store.Role me = store.sessions.get(r.sessionId);
			if (path.startsWith("/rest/business/") && me == null)
				throw new Fail(SESSION_TIMEOUT, "登录已失效，请重新登录");
			Object data = store.call(key, r, me);
			reply(ex, 200, true, data, "", "");
			log(key + " -> ok");
		} catch (Fail f) {
			reply(ex, f.status, false, Json.obj(), f.code, f.getMessage());
			log(key + " -> " + f.code + " " + f.getMessage());
		} catch (RuntimeException e) {
			e.printStackTrace();
			reply(ex, 500, false, Json.obj(), "SERVER-ERROR", String.valueOf(e));
		}
	}

	private static void reply(HttpExchange ex, int status, boolean ok, Object data, String code, String msg) throws IOException {
		ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
		send(ex, status, Json.str(Json.obj("success", ok, "data", data, "errorCode", code, "errorMessage", msg))
				.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	/** A refusal: the envelope's errorCode and errorMessage. */
	static final class Fail extends RuntimeException {
		final int status;
		final String code;

		Fail(String code, String msg) {
			this(200, code, msg);
		}

		Fail(int status, String code, String msg) {
			super(msg);
			this.status = status;
			this.code = code;
		}
	}

	/** One request as the app sends it: parameters from the query and a form body, or the one file of a multipart upload. */
	static final class Req {
		final Map<String, String> params = new HashMap<String, String>();
		final String sessionId;
		byte[] file;

		Req(HttpExchange ex) throws IOException {
			form(ex.getRequestURI().getRawQuery());
			byte[] body = readAll(ex.getRequestBody());
			String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
			if (ct.startsWith("multipart/")) {
				byte[] end = ("\r\n--" + ct.substring(ct.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
				int start = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0) + 4;
				file = Arrays.copyOfRange(body, start, indexOf(body, end, start));
			} else {
				form(new String(body, StandardCharsets.UTF_8));
			}
			sessionId = ex.getRequestHeaders().getFirst("sessionId");
		}

		/** A parameter, "" if absent. */
		String p(String name) {
			String v = params.get(name);
			return v == null ? "" : v;
		}

		private void form(String s) {
			if (s == null || s.isEmpty()) return;
			for (String pair : s.split("&")) {
				int i = pair.indexOf('=');
				params.put(decode(i < 0 ? pair : pair.substring(0, i)), i < 0 ? "" : decode(pair.substring(i + 1)));
			}
		}

		private static String decode(String s) {
			try {
				return URLDecoder.decode(s, "UTF-8");
			} catch (Exception e) {
				return s;
			}
		}

		private static int indexOf(byte[] a, byte[] b, int from) {
			outer:
			for (int i = from; i <= a.length - b.length; i++) {
				for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
				return i;
			}
			return -1;
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
		in.close();
		return out.toByteArray();
	}
}
