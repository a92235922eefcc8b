/*
 * Shows a web page in the web view that BaseWebFragment provides, taking the URL from the
 * fragment's arguments. When the show_loading_on_start flag is set, it shows a loading dialog once
 * the view is created, and onPageFinished dismisses that dialog.
 */
package com.selmedex.mrhelper.ui.main.fragment_stu;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.selmedex.mrhelper.R;
import com.selmedex.mrhelper.common.utils.LogUtil;
import com.selmedex.mrhelper.ui.common.dialog.LoadingDialog;

import cordova.BaseWebFragment;

public class ActivesFragment extends BaseWebFragment{

    /**
     * Used as the tag for the page start and finish log lines.
     */
    private static String TAG = ActivesFragment.class.getSimpleName();

    /**
     * Holds the instance most recently made by getInstance, and each call replaces it, so it
     * refers to only one fragment at a time.
     */
    public static ActivesFragment fragment;
    public static final String BUNDLE_KEY_URL = "url";
    public static final String BUNDLE_KEY_SHOW_LOADING_ON_START = "show_loading_on_start";

    private LoadingDialog mLoadingDialog;

    /**
     * Also stores the new instance in the static field. getUrl and onViewCreated read the
     * fragment's own arguments, so args must be non-null before the view is created.
     */
    public static ActivesFragment getInstance(Bundle args) {
        fragment = new ActivesFragment();
        if (args != null) {
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadDefaultUrl();
        // A missing flag defaults to false, so no dialog is shown and onPageFinished then finds
        // nothing to dismiss.
        if (getArguments().getBoolean(BUNDLE_KEY_SHOW_LOADING_ON_START, false)) {
            getLoadingDialog().show();
        }
    }

    @Override
    protected int getContentLayoutRes() {
        return R.layout.main_fragment_actives;
    }

    public void reload() {
        // mWebview is inherited from BaseWebFragment.
        mWebview.reload();
    }

    @Override
    protected String getUrl() {
        return getArguments().getString(BUNDLE_KEY_URL);
    }

    @Override
    public Dialog getLoadingDialog() {
        // Created on first use and then reused, so show in onViewCreated and dismiss in
        // onPageFinished act on the same dialog.
        if (mLoadingDialog == null) {
            mLoadingDialog = new LoadingDialog(getActivity());
        }
        return mLoadingDialog;
    }

    @Override
    protected void onPageStarted(WebView view, String url,Bitmap favicon) {
        LogUtil.info(TAG, "onPageStarted >>> url: " + url);
    }

    @Override
    protected void onPageFinished(WebView view, String url) {
        LogUtil.info(TAG, "onPageFinished >>> url: " + url);
        // The isShowing check makes repeated finish callbacks, such as redirects, do nothing after
        // the first dismiss.
        if (getLoadingDialog().isShowing()) {
            getLoadingDialog().dismiss();
        }
    }

    @Override
    protected void onPageFinished() {
    }
}
