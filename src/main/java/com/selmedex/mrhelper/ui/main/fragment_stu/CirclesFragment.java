/*
 * Shows a web page loaded from the URL in the fragment's arguments, with an optional loading
 * dialog that onPageFinished dismisses. It also wires a button that opens the full circle page in
 * SimpleWebActivity, passing the current user's role type in the query string. onViewCreated runs
 * initView before loadDefaultUrl, so the click listener and any start-up dialog are in place
 * before the page begins to load.
 */
package com.selmedex.mrhelper.ui.main.fragment_stu;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.selmedex.mrhelper.R;
import com.selmedex.mrhelper.common.utils.LogUtil;
import com.selmedex.mrhelper.ui.common.dialog.LoadingDialog;
import com.selmedex.mrhelper.ui.web.SimpleWebActivity;
import com.selmedex.mrhelper.user.CurrentUserManager;

import cordova.BaseWebFragment;
import cordova.UrlDictMapping;

public class CirclesFragment extends BaseWebFragment implements View.OnClickListener {

    private static String TAG = CirclesFragment.class.getSimpleName();
    /**
     * Holds the instance most recently made by getInstance and is replaced on each call.
     */
    public static CirclesFragment fragment;

    public static final String BUNDLE_KEY_URL = "url";
    public static final String BUNDLE_KEY_SHOW_LOADING_ON_START = "show_loading_on_start";

    private LoadingDialog mLoadingDialog;

    /**
     * Stores the instance in the static field; getUrl and initView read the fragment's own
     * arguments, so args must be non-null.
     */
    public static CirclesFragment getInstance(Bundle args) {
        fragment = new CirclesFragment();
        if (args != null) {
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    protected void onPageFinished() {

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initView must run first because it may show the dialog that the first onPageFinished
        // dismisses.
        initView();
        loadDefaultUrl();
    }

    public void reload() {
        // Reloads the current page in the web view inherited from BaseWebFragment.
        mWebview.reload();
    }

    @Override
    protected int getContentLayoutRes() {
        return R.layout.main_fragment_circles;
    }

    @Override
    protected String getUrl() {
        return getArguments().getString(BUNDLE_KEY_URL);
    }

    @Override
    public Dialog getLoadingDialog() {
        // Created lazily once per fragment, so every show and dismiss targets the same dialog
        // object.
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
        // The isShowing guard keeps later page finishes, after the first dismiss, from doing
        // anything.
        if (getLoadingDialog().isShowing()) {
            getLoadingDialog().dismiss();
        }
    }

    private void initView() {
        // btn_all is the only view this fragment listens to, so onClick handles just that id.
        getView().findViewById(R.id.btn_all).setOnClickListener(this);
        // A missing flag defaults to false, in which case no dialog appears.
        if (getArguments().getBoolean(BUNDLE_KEY_SHOW_LOADING_ON_START, false)) {
            getLoadingDialog().show();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_all:
            Intent allIntent = new Intent(getActivity(), SimpleWebActivity.class);
            // For example, if getRoleType returns student, the URL is the local circle page
            // followed by ?roleType=student; it is read from the current user at click time.
            allIntent.putExtra("url",
                    UrlDictMapping.getLocalHtml("circle") + "?roleType="
                            + CurrentUserManager.getCurrentUser().getRoleType());
            // Reuses this class's key name for the extra sent to SimpleWebActivity.
            allIntent.putExtra(BUNDLE_KEY_SHOW_LOADING_ON_START, true);
            startActivity(allIntent);
            break;
        }
    }

}
