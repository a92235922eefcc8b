/*
 * Shows the layout for writing a text message; there is no other behaviour.
 */
package com.selmedex.mrhelper.ui.msg;

import android.os.Bundle;

import com.selmedex.mrhelper.R;
import com.selmedex.mrhelper.ui.common.BaseActivity;

/**
 * 写文本消息
 * 
 */

public class SendTxtActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_send_txt);
	}

}
