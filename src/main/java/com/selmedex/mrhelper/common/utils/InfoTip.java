/*
 * Shows a message as a custom Toast near the bottom of the screen using the pub_info_tip layout;
 * the resource-id overload resolves the string and delegates to the string overload.
 */
package com.selmedex.mrhelper.common.utils;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.selmedex.mrhelper.R;

/**
 * 信息提示框
 */
public class InfoTip {
	
	public static void show(Context ctx,int msgResId){
		show(ctx,ctx.getString(msgResId));
	}
	
	public static void show(Context ctx,String msg){
		// A null context or an empty message shows nothing.
		if(ctx == null || TextUtils.isEmpty(msg))
			return;
		Toast toast = new Toast(ctx);
		toast.setGravity(Gravity.BOTTOM, 0, 120);
		toast.setDuration(2000);
		
		LayoutInflater inflater = LayoutInflater.from(ctx);
		// The context is cast to Activity here, so callers must pass an Activity even though the
		// parameter type is Context.
		View layout = inflater.inflate(R.layout.pub_info_tip,
				(ViewGroup) ((Activity)ctx).findViewById(R.id.toast_layout_root));

		TextView txtMsg = (TextView) layout.findViewById(R.id.txt_msg);
		txtMsg.setText(msg);

		toast.setView(layout);
		toast.show();
	}
}
