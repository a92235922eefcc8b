/*
 * Shows a bottom-anchored sheet for sharing to WeChat, WeChat Moments and QZone through the Umeng
 * social controller held by ShareUtil. The constructor configures the platforms and starts with an
 * empty ShareEntity, and callers set the real content with setShareContent before a platform is
 * tapped. Tapping a platform starts a direct share whose result arrives in mShareListener, which
 * reports success or failure to the caller. The sheet stays open after a share; only the cancel
 * button both reports false and dismisses it.
 */
package com.selmedex.mrhelper.ui.common.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import com.selmedex.mrhelper.R;
import com.selmedex.mrhelper.common.utils.InfoTip;
import com.selmedex.mrhelper.ui.common.share.ShareEntity;
import com.selmedex.mrhelper.ui.common.share.ShareUtil;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;

/**
 * 分享Dialog
 */
public class ShareDialog extends Dialog implements View.OnClickListener {

    private ShareUtil mShareUtil;
    private ShareEntity mShareEntity;
    private Context mContext;
    private OnShareListener mListener;

    public ShareDialog(Context context, OnShareListener l) {
        super(context, R.style.CommonDialog);
        mContext = context;
        mListener = l;
        mShareUtil = new ShareUtil(mContext);
        mShareUtil.configPlatforms();
        mShareEntity = new ShareEntity();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = this.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.dialogstyle);
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) mContext).getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        // The content view gets the full screen width so the sheet spans the bottom edge.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setCancelable(true);
        // The back key cancels the sheet, but touching outside it does not.
        this.setCanceledOnTouchOutside(false);
        LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = mInflater.inflate(R.layout.dialog_share, null);
        this.setContentView(view, params);
        findViewById(R.id.ll_wx).setOnClickListener(this);
        findViewById(R.id.ll_friend).setOnClickListener(this);
        findViewById(R.id.ll_QQ).setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);
    }

    /**
     * Replaces the current entity and passes it into ShareUtil so the next share uses it.
     */
    public void setShareContent(ShareEntity shareContent) {
        mShareEntity = shareContent;
        mShareUtil.setShareContent(mShareEntity);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_wx:
                mShareUtil.getController().directShare(mContext, SHARE_MEDIA.WEIXIN, mShareListener);
                break;
            case R.id.ll_friend:
                mShareUtil.getController().directShare(mContext, SHARE_MEDIA.WEIXIN_CIRCLE, mShareListener);
                break;
            case R.id.ll_QQ:
                mShareUtil.getController().directShare(mContext, SHARE_MEDIA.QZONE, mShareListener);
                break;
            case R.id.cancel:
                mListener.result(false);
                dismiss();
                break;
        }
    }

    SocializeListeners.SnsPostListener mShareListener = new SocializeListeners.SnsPostListener() {

        @Override
        public void onStart() {
        }

        @Override
        public void onComplete(SHARE_MEDIA platform, int stCode, SocializeEntity entity) {
            // Only status code 200 counts as success; any other code reports false to the caller
            // and shows a failure toast.
            if (stCode == 200) {
                mListener.result(true);
                InfoTip.show(mContext, "分享成功！");

            } else {
                mListener.result(false);
                InfoTip.show(mContext, "分享失败！");
            }
        }
    };

    public interface OnShareListener {
        public void result(boolean result);
    }
}
