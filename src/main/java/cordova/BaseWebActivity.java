/*
 * Activity base that owns a CordovaWebView and serves as the CordovaInterface its plug-ins call
 * back into. onCreate inflates the subclass layout and initialises Cordova's Config and the web
 * view, so loadDefaultUrl and other web view calls are only valid after super.onCreate. Page-start
 * and page-finish messages from Cordova reach the subclass hooks, and a page may take over the
 * back key with a script. Lifecycle events go to the web view, and activity results go to the
 * plug-in that asked for them.
 */
package cordova;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.selmedex.mrhelper.R;
import com.selmedex.mrhelper.ui.common.BaseActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;

/**
 * Activity that hosts a CordovaWebView and is the CordovaInterface of its plug-ins. Subclasses give
 * the layout (0 for activity_simple_webcontent), the start URL and the loading dialog.
 */
public abstract class BaseWebActivity extends BaseActivity implements CordovaInterface {
	protected CordovaWebView mWebview;
	private CordovaPlugin mActivityResultCallback;
	private String mBackButtonJsHandler;
	private final ExecutorService mThreadPool = Executors.newCachedThreadPool();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int layout = getContentLayoutRes();
		setContentView(layout != 0 ? layout : R.layout.activity_simple_webcontent);
		mWebview = (CordovaWebView) findViewById(R.id.cordova_webview);
		// Config.init reads the Cordova configuration that the plug-in, whitelist and preference
		// getters below depend on, so it must run before init.
		Config.init(this);
		mWebview.init(this, mWebview.makeWebViewClient(this), mWebview.makeWebChromeClient(this),
				Config.getPluginEntries(), Config.getWhitelist(), Config.getExternalWhitelist(), Config.getPreferences());
	}

	protected abstract int getContentLayoutRes();

	protected abstract String getUrl();

	public abstract Dialog getLoadingDialog();

	protected abstract void onPageStarted(WebView view, String url, Bitmap favicon);

	protected abstract void onPageFinished(WebView view, String url);

	protected void loadDefaultUrl() {
		mWebview.loadUrl(getUrl());
	}

	/** The page's script for the back key; a new page clears it. */
	public void setBackButtonJsHandler(String js) {
		mBackButtonJsHandler = js;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// While a handler is set, both the down and the up event of back are consumed, so the
		// activity never finishes on back; the script runs once, on release.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && !TextUtils.isEmpty(mBackButtonJsHandler)) {
			if (event.getAction() == KeyEvent.ACTION_UP) {
				mWebview.loadUrl("javascript:" + mBackButtonJsHandler);
			}
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public Activity getActivity() {
		return this;
	}

	@Override
	public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
		// Only the plug-in that launched last is remembered, and it receives every result that
		// arrives afterwards.
		mActivityResultCallback = command;
		super.startActivityForResult(intent, requestCode);
	}

	@Override
	public void setActivityResultCallback(CordovaPlugin plugin) {
		mActivityResultCallback = plugin;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (mActivityResultCallback != null) {
			mActivityResultCallback.onActivityResult(requestCode, resultCode, intent);
		}
	}

	@Override
	public Object onMessage(String id, Object data) {
		if ("onPageStarted".equals(id)) {
			// Clearing the handler here means one registered by the previous page cannot take over
			// the back key on the new page.
			mBackButtonJsHandler = null;
			onPageStarted(mWebview, (String) data, null);
		} else if ("onPageFinished".equals(id)) {
			onPageFinished(mWebview, (String) data);
		}
		return null;
	}

	@Override
	public ExecutorService getThreadPool() {
		return mThreadPool;
	}

	@Override
	protected void onPause() {
		super.onPause();
		mWebview.handlePause(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mWebview.handleResume(true, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mWebview.handleDestroy();
	}
}
