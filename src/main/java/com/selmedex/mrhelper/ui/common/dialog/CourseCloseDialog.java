/*
 * Asks the user to confirm closing a course, with a hint chosen by type, and tells
 * OnCommitListener whether they confirmed. Type "A" or "B" picks one of two hint texts; any other
 * value keeps the layout's own text. type must be non-null since equals is called on it.
 */
package com.selmedex.mrhelper.ui.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selmedex.mrhelper.R;

/**
 * 关闭课程对话框
 */
public class CourseCloseDialog extends Dialog implements View.OnClickListener{
	private Context mContext;
	private Button mBtnCancel,mBtnCommit;
	private TextView mContent;
	private OnCommitListener listener;
	private String type;
	
	public CourseCloseDialog(Context context, String type, OnCommitListener listener) {
		super(context,R.style.CommonDialog);
		this.mContext = context;
		this.type = type;
		this.listener = listener;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_course_close);
		// Touching outside closes the dialog without any listener call.
		setCanceledOnTouchOutside(true);
		mContent = (TextView) findViewById(R.id.content);
		mBtnCancel = (Button) findViewById(R.id.btn_cancel);
		mBtnCommit = (Button) findViewById(R.id.btn_commit);
		mBtnCancel.setOnClickListener(this);
		mBtnCommit.setOnClickListener(this);
		if(type.equals("A")){
			mContent.setText("(如果已有学生约了您的课程，如上课时间有变动请及时联系学生更改时间哦)");
		}
		else if(type.equals("B")){
			mContent.setText("(课程关闭后，可在“已关闭”栏目重新进行课程发布哦)");
		}
		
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
		// This case closes without notifying the listener; in onCreate only the cancel and commit
		// buttons are given this click listener.
		case R.id.btn_close:
			dismiss();
			break;
		}
	}

	public interface OnCommitListener{
		void commit(boolean confirm);
	}
}
