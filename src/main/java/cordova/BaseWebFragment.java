/*
 * Fragment counterpart of BaseWebActivity. The web view is built in onCreateView and destroyed in
 * onDestroyView, so it lives with the fragment's view rather than with the fragment itself.
 * Plug-ins talk to the inner mCordova object, which launches activities through the fragment;
 * results therefore come back to onActivityResult here and reach the plug-in that started them.
 * When a page finishes, both onPageFinished hooks run.
 */
package cordova;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.selmedex.mrhelper.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;

/**
 * Fragment that hosts a CordovaWebView (layout 0 means fragment_simple_webcontent). Its plug-ins see
 * the host activity; their activity results come back through this fragment.
 */
public abstract class BaseWebFragment extends Fragment {
	protected CordovaWebView mWebview;
	private CordovaPlugin mActivityResultCallback;
	private final ExecutorService mThreadPool = Executors.newCachedThreadPool();
	/**
	 * Set in onAttach and not cleared when the fragment detaches.
	 */
	private Activity mHost; // Cordova的线程在Fragment移除后仍会用到它附着过的Activity

	/**
	 * A separate object is needed because the support Fragment's own getActivity is final and
	 * cannot implement the interface method; this one returns mHost instead.
	 */
	private final CordovaInterface mCordova = new CordovaInterface() {
		@Override
		public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
			mActivityResultCallback = command;
			// Starting the activity through the fragment rather than the host sends the result to
			// this fragment's onActivityResult.
			BaseWebFragment.this.startActivityForResult(intent, requestCode);
		}

		@Override
		public void setActivityResultCallback(CordovaPlugin plugin) {
			mActivityResultCallback = plugin;
		}

		@Override
		public Activity getActivity() {
			return mHost;
		}

		@Override
		public Object onMessage(String id, Object data) {
			if ("onPageStarted".equals(id)) {
				onPageStarted(mWebview, (String) data, null);
			} else if ("onPageFinished".equals(id)) {
				onPageFinished(mWebview, (String) data);
				// The two-argument hook runs first, then the one without arguments.
				onPageFinished();
			}
			return null;
		}

		@Override
		public ExecutorService getThreadPool() {
			return mThreadPool;
		}
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mHost = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		int layout = getContentLayoutRes();
		View view = inflater.inflate(layout != 0 ? layout : R.layout.fragment_simple_webcontent, container, false);
		mWebview = (CordovaWebView) view.findViewById(R.id.cordova_webview);
		// getActivity is non-null here because onCreateView runs after onAttach; Config must be
		// initialised before its getters are passed to init.
		Config.init(getActivity());
		mWebview.init(mCordova, mWebview.makeWebViewClient(mCordova), mWebview.makeWebChromeClient(mCordova),
				Config.getPluginEntries(), Config.getWhitelist(), Config.getExternalWhitelist(), Config.getPreferences());
		return view;
	}

	protected abstract int getContentLayoutRes();

	protected abstract String getUrl();

	public abstract Dialog getLoadingDialog();

	protected abstract void onPageStarted(WebView view, String url, Bitmap favicon);

	protected abstract void onPageFinished(WebView view, String url);

	protected abstract void onPageFinished();

	protected void loadDefaultUrl() {
		mWebview.loadUrl(getUrl());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (mActivityResultCallback != null) {
			mActivityResultCallback.onActivityResult(requestCode, resultCode, intent);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		mWebview.handlePause(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		mWebview.handleResume(true, false);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// This matches the web view built in onCreateView; the next onCreateView creates and
		// initialises a new one.
		mWebview.handleDestroy();
	}
}
