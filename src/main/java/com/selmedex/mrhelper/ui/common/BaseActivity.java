/*
 * Gives every screen that extends it shared behaviour: each instance is registered with
 * ActivityManager when created and removed when destroyed. Subclasses also get helpers to read the
 * current user and to fill in the common header views. The header helpers look views up by id, so
 * they work only after setContentView, and they do nothing when a layout lacks the view.
 */
package com.selmedex.mrhelper.ui.common;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.selmedex.mrhelper.R;
import com.selmedex.mrhelper.user.CurrentUserManager;
import com.selmedex.mrhelper.user.UserInfo;

public class BaseActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Paired with popActivity in onDestroy, so each created instance is pushed once and popped
		// once.
		ActivityManager.getInstance().pushActivity(this);
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityManager.getInstance().popActivity(this);
	}
	protected UserInfo getCurrentUser(){
		return CurrentUserManager.getCurrentUser();
	}
	protected void setActivityHeader(String text) {
		TextView txtHeader = (TextView)findViewById(R.id.header_text);
		if (txtHeader != null) {
			txtHeader.setText(text);
		}
	}
	
	protected void setHeaderBackOnclick(View.OnClickListener listener){
		View btnBack = findViewById(R.id.btn_back);
		if (btnBack != null) {
			btnBack.setOnClickListener(listener);
		}
	}
	
	protected void setHeaderRightOnClick(boolean isVisiable,String text,View.OnClickListener listener){
		TextView btnRight = (TextView)findViewById(R.id.header_right);
		// Acts only when the view exists and isVisiable is true; with false, the view keeps
		// whatever visibility, text and listener it already had.
		if (btnRight != null && isVisiable ) {
			btnRight.setVisibility(isVisiable ? View.VISIBLE : View.GONE);
			btnRight.setText(text);
			btnRight.setOnClickListener(listener);
		}
	}
}
