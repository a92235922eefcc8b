/*
 * Shows a web page in an Activity built on BaseWebActivity, reading the URL and a show-loading
 * flag from the launching Intent. The back button steps back through the WebView history before
 * finishing the Activity. A LoadingDialog, created on first use and shown at start, is dismissed
 * half a second after a page finishes.
 */
package com.selmedex.mrhelper.ui.web;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.selmedex.mrhelper.R;
import com.selmedex.mrhelper.common.utils.LogUtil;
import com.selmedex.mrhelper.ui.common.dialog.LoadingDialog;

import cordova.BaseWebActivity;

public class SimpleWebActivity extends BaseWebActivity {
	public static final String INTENT_KEY_URL = "url";
	public static final String INTENT_KEY_SHOW_LOADING_ON_START = "show_loading_on_start";

	private static final String TAG = "SimpleWebActivity";

	private LoadingDialog mLoadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This lookup runs after super.onCreate, which is where the content view containing
		// btn_back has to be in place.
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mWebview.canGoBack()) {
					mWebview.goBack();
				} else {
					finish();
				}
			}
		});

		loadDefaultUrl();

		// Defaults to false when the Intent lacks the extra.
		boolean loading = getIntent().getBooleanExtra(INTENT_KEY_SHOW_LOADING_ON_START, false);
		if (loading) {
			getLoadingDialog().show();
		}
	}

	@Override
	protected int getContentLayoutRes() {
		return 0;
	}

	@Override
	protected String getUrl() {
		return getIntent().getStringExtra(INTENT_KEY_URL);
	}

	@Override
	public Dialog getLoadingDialog() {
		if (mLoadingDialog == null) {
			mLoadingDialog = new LoadingDialog(this);
		}
		return mLoadingDialog;
	}

	@Override
	protected void onPageStarted(WebView view, String url, Bitmap favicon) {
		LogUtil.info(TAG, "onPageStarted >>> url: " + url);
	}

	@Override
	protected void onPageFinished(WebView view, String url) {
		LogUtil.info(TAG, "onPageFinished >>> url: " + url);
		if (getLoadingDialog().isShowing()) {
			// The back button's view is used only for its handler. The dismiss runs 500 ms later
			// on the UI thread, which keeps the dialog up briefly after the load ends.
			findViewById(R.id.btn_back).postDelayed(new Runnable() {
				@Override
				public void run() {
					getLoadingDialog().dismiss();
				}
			}, 500);
		}
	}
}
