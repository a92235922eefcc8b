/*
 * Asks for a payment password and hands it to the caller. Only the commit button reaches the
 * listener, passing the trimmed text, which may be empty. Cancel, close and touching outside all
 * dismiss the dialog without any callback, so the caller gets no signal in those cases.
 */
package com.selmedex.mrhelper.ui.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.selmedex.mrhelper.R;

/**
 * 支付确认的Dialog
 */
public class PayDialog extends Dialog implements View.OnClickListener {

    private Button mBtnCancel;
    private Button mBtnCommit;
    private Button mBtnClose;
    private EditText mEtPay;

    private Context mContext;
    /**
     * Holds the last submitted value and is overwritten on each commit.
     */
    private String password = "";
    private OnCommitListener listener;

    public PayDialog(Context context, OnCommitListener l) {
        super(context, R.style.CommonDialog);
        mContext = context;
        listener = l;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_pay);
        setCanceledOnTouchOutside(true);

        mEtPay = (EditText) findViewById(R.id.et_pay);
        mBtnCancel = (Button) findViewById(R.id.btn_cancel);
        mBtnCommit = (Button) findViewById(R.id.btn_commit);
        mBtnClose = (Button) findViewById(R.id.btn_close);
        mBtnCancel.setOnClickListener(this);
        mBtnCommit.setOnClickListener(this);
        mBtnClose.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                dismiss();
                break;
            case R.id.btn_commit:
                password = mEtPay.getText().toString().trim();
                listener.commit(password);
                dismiss();
                break;
            case R.id.btn_close:
                dismiss();
                break;
        }
    }

    public interface OnCommitListener {
        public void commit(String password);
    }
}
