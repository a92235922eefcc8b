/*
 * Lets the user pick a count between 1 and a maximum given at construction, either with minus and
 * plus buttons or by typing, and passes the chosen text to the caller on sign-in. A text watcher
 * pulls typed values back into range. The buttons step by one and refuse to go past either bound.
 * The sign-in button sends the field's trimmed text, so an empty field is sent as an empty string.
 */
package com.selmedex.mrhelper.ui.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.selmedex.mrhelper.R;
import com.selmedex.mrhelper.common.utils.InfoTip;

/**
 * 签到Dialog，可在最小值与最大值之间选择数量
 */
public class SignInDialog extends Dialog implements View.OnClickListener {

    private Button mBtnDesc;
    private Button mBtnAdd;
    private Button mBtnCommit;
    private Button mBtnClose;
    private EditText mEtNum;

    private Context mContext;
    private String num = "";
    /**
     * Upper bound supplied by the caller; the lower bound minValue is fixed at 1.
     */
    private int maxValue;
    private int minValue = 1;

    private OnCommitListener listener;

    public SignInDialog(Context context, int value, OnCommitListener l) {
        super(context, R.style.CommonDialog);
        mContext = context;
        listener = l;
        maxValue = value;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_sigin_in);
        setCanceledOnTouchOutside(true);
        mEtNum = (EditText) findViewById(R.id.et_num);
        mBtnDesc = (Button) findViewById(R.id.btnDesc);
        mBtnAdd = (Button) findViewById(R.id.btnAdd);
        mBtnCommit = (Button) findViewById(R.id.btn_sign);
        mBtnClose = (Button) findViewById(R.id.btn_close);
        mBtnDesc.setOnClickListener(this);
        mBtnAdd.setOnClickListener(this);
        mBtnCommit.setOnClickListener(this);
        mBtnClose.setOnClickListener(this);
        mEtNum.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // an empty field is left alone while the user is typing
                if (s.length() == 0) {
                    return;
                }
                // Input outside the range is replaced by the nearest bound. With maxValue 5,
                // typing 9 shows a tip and sets "5". That setText fires this watcher again, but 5
                // is in range, so it stops there.
                if (Integer.valueOf(s.toString()) < minValue) {
                    InfoTip.show(mContext, "不能小于" + minValue);
                    mEtNum.setText(String.valueOf(minValue));
                } else if (Integer.valueOf(s.toString()) > maxValue) {
                    InfoTip.show(mContext, "不能大于" + maxValue);
                    mEtNum.setText(String.valueOf(maxValue));
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        String text = mEtNum.getText().toString();
        // An empty field counts as minValue, so pressing plus on an empty field with maxValue
        // above 1 shows 2.
        int value = text.length() == 0 ? minValue : Integer.valueOf(text);
        switch (v.getId()) {
            case R.id.btn_close:
                dismiss();
                break;
            case R.id.btnDesc:
                // Equality checks are enough here because the watcher resets typed values that
                // fall outside the bounds.
                if (value == minValue) {
                    InfoTip.show(mContext, "最小值为" + minValue);
                } else {
                    value -= 1;
                    mEtNum.setText(String.valueOf(value));
                }
                break;
            case R.id.btnAdd:
                if (value == maxValue) {
                    InfoTip.show(mContext, "最大值为" + maxValue);
                } else {
                    value += 1;
                    mEtNum.setText(String.valueOf(value));
                }
                break;
            case R.id.btn_sign:
                // The trimmed text is passed as it stands, not the parsed value, and the dialog
                // then closes.
                num = mEtNum.getText().toString().trim();
                listener.commit(num);
                dismiss();
                break;
        }
    }

    public interface OnCommitListener {
        public void commit(String num);
    }
}
