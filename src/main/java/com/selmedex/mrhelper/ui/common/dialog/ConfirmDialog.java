/*
 * Shows a message with cancel and commit buttons, reports the choice through OnCommitListener
 * (false for cancel, true for commit), then closes. The second constructor also sets the commit
 * button's label; when that label is null or empty, the layout's own label stays.
 */
package com.selmedex.mrhelper.ui.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selmedex.mrhelper.R;
import com.selmedex.mrhelper.ui.common.dialog.listener.OnCommitListener;

public class ConfirmDialog extends Dialog implements View.OnClickListener{
	private Context mContext;
	private Button mBtnCancel,mBtnCommit;
	private TextView mTv;
	private String txt;
	private OnCommitListener listener;
	private String btnStr;
	
	public ConfirmDialog(Context context, String txt, OnCommitListener listener) {
		super(context,R.style.CommonDialog);
		this.mContext = context;
		this.txt = txt;
		this.listener = listener;
	}
	
	public ConfirmDialog(Context context, String txt,String btnStr ,OnCommitListener listener) {
		super(context,R.style.CommonDialog);
		this.mContext = context;
		this.txt = txt;
		this.btnStr = btnStr;
		this.listener = listener;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A touch outside cancels the dialog without calling the listener, so callers do not
		// always hear back.
		setCanceledOnTouchOutside(true);
		setContentView(R.layout.dialog_change);
		mTv = (TextView) findViewById(R.id.tv_content);
		mBtnCancel = (Button) findViewById(R.id.btn_cancel);
		mBtnCommit = (Button) findViewById(R.id.btn_commit);
		mBtnCancel.setOnClickListener(this);
		mBtnCommit.setOnClickListener(this);
		if(!TextUtils.isEmpty(btnStr)){
			mBtnCommit.setText(btnStr);
		}
		// The message comes from the constructor and is applied once, when the dialog is first
		// created.
		mTv.setText(txt);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_cancel:
			listener.commit(false);
			dismiss();
			break;
		case R.id.btn_commit:
			listener.commit(true);
			dismiss();
			break;
		}
	}
	
}
