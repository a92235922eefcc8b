package cordova;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;

import com.selmedex.mrhelper.R;
import com.selmedex.mrhelper.TestSupport;
import com.selmedex.mrhelper.ui.web.SimpleWebActivity;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * Test helper: the page in a web screen as cordova.js drives it. The page loads (the web view's
 * client callbacks), starts the bridge with "gap_init" and calls plug-ins with "gap:" prompts from
 * a looper thread of its own, as the page's JS does; results come back as "S"/"F" + Cordova's
 * encoded payload ("s" text, "n" number, "N" none, or JSON).
 */
public class WebPage {
	public final CordovaWebView web;
	private final ShadowWebView shadow;
	private final String url;
	private final int secret;
	private final Map<String, String> results = new HashMap<String, String>();
	private int calls;
	/** The page's JS calls arrive on the WebView's JavaBridge thread, a looper thread of its own. */
	private final Handler jsThread;

	public WebPage(Activity activity) {
		this((CordovaWebView) activity.findViewById(R.id.cordova_webview));
	}

	/** A SimpleWebActivity showing the page at url, as the app's screens start it. */
	public static WebPage open(String url) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SimpleWebActivity.class).putExtra("url", url);
		return new WebPage(Robolectric.buildActivity(SimpleWebActivity.class, intent).setup().get());
	}

	public Activity activity() {
		return (Activity) web.getContext();
	}

	public WebPage(CordovaWebView web) {
		this.web = web;
		shadow = shadowOf(web);
		url = shadow.getLastLoadedUrl();
		shadow.getWebViewClient().onPageStarted(web, url, null);
		shadow.getWebViewClient().onPageFinished(web, url);
		secret = Integer.parseInt(prompt("", "gap_init:0"));
		HandlerThread thread = new HandlerThread("JavaBridge");
		thread.start();
		jsThread = new Handler(thread.getLooper());
	}

	/** cordova.exec(ok, fail, service, action, args); gives the callback id. */
	public String exec(String service, String action, Object... args) {
		final String id = service + (++calls);
		final String argsJson = new JSONArray(Arrays.asList(args)).toString();
		final String bridge = "gap:" + new JSONArray(Arrays.asList(secret, service, action, id));
		final CountDownLatch done = new CountDownLatch(1);
		jsThread.post(new Runnable() {
			@Override
			public void run() {
				read(prompt(argsJson, bridge));
				done.countDown();
			}
		});
		try {
			done.await();
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		shadowOf(Looper.getMainLooper()).idle();
		return id;
	}

	/** The callback's answer once it came, or null. */
	public String result(String id) {
		read(prompt("0", "gap_poll:" + secret));
		return results.get(id);
	}

	public String await(final String id) {
		TestSupport.waitFor(() -> result(id) != null);
		return results.get(id);
	}

	private synchronized String prompt(String message, String defaultValue) {
		JsPromptResult answer = new JsPromptResult(new JsResult.ResultReceiver() {
			@Override
			public void onJsResultComplete(JsResult result) {
			}
		});
		shadow.getWebChromeClient().onJsPrompt(web, url, message, defaultValue, answer);
		return answer.getStringResult();
	}

	/** Messages are "<length> <message>" one after another: "S01 <id> <payload>" for a result. */
	private synchronized void read(String packed) {
		for (int at = 0; packed != null && at < packed.length() && packed.charAt(at) != '*';) {
			int space = packed.indexOf(' ', at);
			int end = space + 1 + Integer.parseInt(packed.substring(at, space));
			String message = packed.substring(space + 1, end);
			if (message.charAt(0) != 'J') {
				int idStart = message.indexOf(' ') + 1, idEnd = message.indexOf(' ', idStart);
				results.put(message.substring(idStart, idEnd), message.charAt(0) + message.substring(idEnd + 1));
			}
			at = end;
		}
	}
}
