/*
 * Shows a refund summary built from an order JSON object, collects a reason, and on commit posts a
 * refund request whose outcome is reported to the caller as a boolean. The request's callback
 * shows a loading dialog when it starts and hides it when it finishes. The request runs
 * asynchronously and the dialog dismisses itself right after sending, so the toasts and the
 * listener call happen after the dialog is gone. Cancel, close and an outside touch dismiss it
 * without any request or callback.
 */
package com.selmedex.mrhelper.ui.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.selmedex.mrhelper.R;
import com.selmedex.mrhelper.common.network.RequestCallback;
import com.selmedex.mrhelper.common.network.RequestHelper;
import com.selmedex.mrhelper.common.network.ResponseEntity;
import com.selmedex.mrhelper.common.utils.InfoTip;
import com.selmedex.mrhelper.common.utils.ParamBuilder;

import org.json.JSONObject;

/**
 * 申请退款Dialog
 */
public class RefundDialog extends Dialog implements View.OnClickListener {

    private Button mBtnCancel;
    private Button mBtnCommit;
    private Button mBtnClose;
    private EditText mContent;
    private TextView mTv;

    private Context mContext;
    private String content = "";
    private JSONObject obj;
    private OnCommitListener listener;
    /**
     * Created in the constructor so it already exists when the request callback starts.
     */
    private LoadingDialog mLoadingDialog;

    /**
     * HTML template in which the capital letters A, B, C and D are placeholders for total hours,
     * hours attended, total price and refundable amount. The values are shown in orange and the
     * surrounding text in grey.
     */
    private String str = "<font color='#999999'>您的课程一共</font><font color='#ff7e00'>A</font>" +
            "<font color='#999999'>课时，您已经上课</font><font color='#ff7e00'>B</font>" +
            "<font color='#999999'>个课时，总价为</font><font color='#ff7e00'>C</font>" +
            "<font color='#999999'>,您可退的金额为</font><font color='#ff7e00'>D</font><font color='#999999'>元</font>";


    public RefundDialog(Context context, JSONObject obj, OnCommitListener l) {
        super(context, R.style.CommonDialog);
        mContext = context;
        this.obj = obj;
        listener = l;
        mLoadingDialog = new LoadingDialog(mContext);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_refund);
        setCanceledOnTouchOutside(true);

        mTv = (TextView) findViewById(R.id.tv_content);
        mContent = (EditText) findViewById(R.id.et_content);
        mBtnCancel = (Button) findViewById(R.id.btn_cancel);
        mBtnCommit = (Button) findViewById(R.id.btn_commit);
        mBtnClose = (Button) findViewById(R.id.btn_close);
        mBtnCancel.setOnClickListener(this);
        mBtnCommit.setOnClickListener(this);
        mBtnClose.setOnClickListener(this);

        // Each placeholder is replaced by the JSON field of the same name. For example, A="10" and
        // B="3" gives "…一共10课时，您已经上课3个课时…". The field itself is reassigned, so after this step the
        // placeholders are gone from it.
        str = str.replace("A", obj.optString("A"))
                .replace("B", obj.optString("B"))
                .replace("C", obj.optString("C"))
                .replace("D", obj.optString("D"));
        mTv.setText(Html.fromHtml(str));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                dismiss();
                break;
            case R.id.btn_commit:
                // The reason is captured before refund() so the request body carries the current
                // text.
                content = mContent.getText().toString().trim();
                refund();
                dismiss();
                break;
            case R.id.btn_close:
                dismiss();
                break;
        }
    }

    private void refund() {
        // Sends orderId and the trimmed reason. A response whose isSuccess() is true reports true;
        // an unsuccessful response or a failed request reports false, and each case shows its own
        // toast.
        RequestHelper.sendAsyncRequest("/rest/business/order.do?method=drawbacking",
                ParamBuilder.buildParam("orderId", obj.optString("orderId"))
                        .append("reason", content)
                        .toHashMap(), new RequestCallback() {
            @Override
            public void onSuccess(ResponseEntity response) {
                if (response.isSuccess()) {
                    InfoTip.show(mContext, "申请退款发送成功~");
                    listener.commit(true);
                } else {
                    InfoTip.show(mContext, "申请退款发送失败~");
                    listener.commit(false);
                }
            }

            @Override
            public void onStart() {
                mLoadingDialog.show();
            }

            @Override
            public void onFinish() {
                mLoadingDialog.dismiss();
            }

            @Override
            public void onFailure(Exception ex) {
                InfoTip.show(mContext, "请求发送失败");
                listener.commit(false);
            }
        });
    }

    public interface OnCommitListener {
        public void commit(boolean result);
    }
}
