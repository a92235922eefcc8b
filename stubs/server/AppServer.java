// Replacement of the app's HTTP server (stubs/server, not part of the app): a small working server on the JDK's
// com.sun.net.httpserver, listening on 127.0.0.1 only, state in memory, seed data from seed.txt beside this file.
// Start: mvn -q compile exec:java -Dexec.mainClass=server.AppServer (port 18080; once compiled, exec:java alone takes
// -Dexec.args=PORT); tests: AppServer.start(18080).
// Session rule: every /rest/business/ call needs the sessionId header (or parameter) of a live session; otherwise the
// answer is success:false with errorCode SESSION_TIMEOUT, which the app's RequestHelper treats as expiry.
// The endpoints and what they do: Store.call.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppServer implements HttpHandler {

	/** errorCode of a missing, unknown or ended session: the app's RequestHelper treats it as expiry. */
	public static final String SESSION_TIMEOUT = "SESSION_TIMEOUT";
	public static final String CONTEXT = "/mrhelper";
	/** Marks a server running in this JVM (tests may load this class in several Robolectric class loaders). */
	private static final String RUNNING = "server.AppServer.port";

	private static AppServer sInstance;
	private final Store store;
	private final HttpServer http;

	public static void main(String[] args) throws Exception {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
		Thread.currentThread().join();
	}

	/** Starts the server once per JVM; later calls return the first instance. */
	public static synchronized AppServer start(int port) {
		if (sInstance == null) {
			try {
				sInstance = System.getProperty(RUNNING) != null ? new AppServer(null, null) : new AppServer(new Store(), port);
			} catch (IOException e) {
				throw new IllegalStateException("server cannot listen on port " + port, e);
			}
		}
		return sInstance;
	}

	private AppServer(Store store, Integer port) throws IOException {
		this.store = store;
		if (store == null) {
			http = null;
			return;
		}
		HttpServer server = null;
		for (long end = System.currentTimeMillis() + 180000; server == null; ) {
			try {
				server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
			} catch (BindException e) { // another JVM's server (e.g. a parallel test run) holds the port: wait for it
				if (System.currentTimeMillis() > end) throw e;
				log("port " + port + " busy, waiting");
				sleep(2000);
			}
		}
		http = server;
		http.createContext(CONTEXT, this);
		http.start();
		System.setProperty(RUNNING, String.valueOf(port));
		log("listening on http://127.0.0.1:" + port + CONTEXT);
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
		extras.put("alias", Store.md5(roleId));
		String text = Json.str(extras);
		log("push to " + roleId + ": " + text);
		Properties p = System.getProperties();
		synchronized (p) {
			String old = p.getProperty("server.push." + roleId);
			p.setProperty("server.push." + roleId, old == null ? text : old + "\n" + text);
		}
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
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
				Resources.Res res = store.resources.get(r.p("resourceId"));
				if (res == null) throw new Fail(404, "NO-RESOURCE", "资源不存在");
				byte[] b = key.endsWith("#read") ? res.data : res.thumb();
				ex.getResponseHeaders().set("Content-Type", key.endsWith("#read") ? res.type : Resources.type(b, ""));
				send(ex, 200, b);
				log(ex.getRequestMethod() + " " + key + " " + r.p("resourceId") + " -> " + b.length + " bytes");
				return;
			}
			Store.Role me = store.sessions.get(r.sessionId);
			if (path.startsWith("/rest/business/") && me == null)
				throw new Fail(200, SESSION_TIMEOUT, "登录已失效，请重新登录");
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

	/** One request: parameters from the query, a form body or multipart text parts; an uploaded file. */
	static final class Req {
		final Map<String, String> params = new HashMap<String, String>();
		String sessionId;
		byte[] file, body;
		String fileName = "";

		Req(HttpExchange ex) throws IOException {
			form(ex.getRequestURI().getRawQuery());
			body = readAll(ex.getRequestBody());
			String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
			Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(ct);
			if (ct.startsWith("multipart/") && b.find()) multipart(body, b.group(1));
			else if (ct.startsWith("application/x-www-form-urlencoded") || ct.equals("null"))
				form(new String(body, StandardCharsets.UTF_8));
			else if (body.length > 0) file = body;
			sessionId = ex.getRequestHeaders().getFirst("sessionId");
			if (sessionId == null) sessionId = params.containsKey("sessionId") ? p("sessionId") : p("session_id");
			if (params.containsKey("fileName")) fileName = p("fileName");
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
				String k = decode(i < 0 ? pair : pair.substring(0, i)), v = i < 0 ? "" : decode(pair.substring(i + 1));
				if (!k.isEmpty() && !params.containsKey(k)) params.put(k, v);
			}
		}

		private static String decode(String s) {
			try {
				return URLDecoder.decode(s, "UTF-8");
			} catch (Exception e) {
				return s;
			}
		}

		private void multipart(byte[] body, String boundary) {
			byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
			byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
			int pos = indexOf(body, delim, 0);
			while (pos >= 0) {
				int start = pos + delim.length + 2, next = indexOf(body, delim, start);
				if (next < 0) break;
				int head = indexOf(body, blank, start);
				if (head >= 0 && head < next) {
					String headers = new String(body, start, head - start, StandardCharsets.UTF_8);
					byte[] content = Arrays.copyOfRange(body, head + 4, Math.max(head + 4, next - 2));
					Matcher fn = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
					Matcher n = Pattern.compile("[;\\s]name=\"([^\"]*)\"").matcher(headers);
					if (fn.find()) {
						file = content;
						fileName = fn.group(1);
					} else if (n.find() && !params.containsKey(n.group(1))) {
						params.put(n.group(1), new String(content, StandardCharsets.UTF_8));
					}
				}
				pos = next;
			}
		}

		private static int indexOf(byte[] a, byte[] b, int from) {
			outer:
			for (int i = Math.max(0, from); i <= a.length - b.length; i++) {
				for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
				return i;
			}
			return -1;
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
		in.close();
		return out.toByteArray();
	}
}
