/*
 * Hosts a web page inside a fragment built on BaseWebFragment, taking its URL and a show-loading
 * flag from the fragment arguments. Once the view exists, it loads the default URL and, if the
 * flag is set, shows a LoadingDialog that is created on first use. The page-finished callback
 * closes that dialog at once. Page-start and page-finish events are logged with their URL.
 */
package com.selmedex.mrhelper.ui.web;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.selmedex.mrhelper.common.utils.LogUtil;
import com.selmedex.mrhelper.ui.common.dialog.LoadingDialog;

import cordova.BaseWebFragment;

public class MrHelperFragment extends BaseWebFragment{
    public static MrHelperFragment fragment;
    private static String TAG = MrHelperFragment.class.getSimpleName();
    /**
     * Argument keys: the URL is stored as a String, and the loading flag as a boolean that
     * defaults to false.
     */
    public static final String BUNDLE_KEY_URL = "url";
    public static final String BUNDLE_KEY_SHOW_LOADING_ON_START = "show_loading_on_start";
    
    private LoadingDialog mLoadingDialog;
    
    /**
     * Callers must pass non-null params, because onViewCreated reads the arguments without a
     * check. The static field keeps the latest instance; getUrl and onViewCreated read the
     * fragment's own arguments.
     */
    public static MrHelperFragment getInstance(Bundle params){
    	fragment = new MrHelperFragment();
        if (params != null) {
        	fragment.setArguments(params);
        }
        return fragment;
    }

    @Override
    protected void onPageFinished() {
    }

    @Override
    protected int getContentLayoutRes() {
        // Returning 0 gives the base class no layout resource from this class.
        return 0;
    }

    /**
     * override onViewCreated
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loading starts before the dialog is shown, so the dialog covers the first page load.
        loadDefaultUrl();
        
        boolean loading = getArguments().getBoolean(BUNDLE_KEY_SHOW_LOADING_ON_START, false);
        if (loading) {
            getLoadingDialog().show();
        }
    }

    @Override
    protected String getUrl() {
        // Returns null when the arguments lack the url key, and throws NullPointerException when
        // the fragment has no arguments.
        return getArguments().getString(BUNDLE_KEY_URL);
    }
    
    @Override
    public Dialog getLoadingDialog() {
        // The dialog is built from whatever getActivity returns on the first call, so this should
        // only be called while the fragment is attached.
        if (mLoadingDialog == null) {
            mLoadingDialog = new LoadingDialog(getActivity());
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
        // Dismisses at once, unlike SimpleWebActivity's delayed close. Calling getLoadingDialog
        // here creates the dialog if it never existed, and a new dialog is not showing, so nothing
        // happens.
        if (getLoadingDialog().isShowing()) {
            getLoadingDialog().dismiss();

        }
    }
}
