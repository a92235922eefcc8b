package com.selmedex.mrhelper.ui.common.tips;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selmedex.mrhelper.R;

/**
 * 支付结果提示: a centred toast with an icon above the message.
 */
public class PayInfoTip {

	public static void show(Context ctx, String msg, int iconResId) {
		View layout = LayoutInflater.from(ctx).inflate(R.layout.pay_info_tip, null);
		((ImageView) layout.findViewById(R.id.iv)).setImageResource(iconResId);
		((TextView) layout.findViewById(R.id.txt_msg)).setText(msg);
		Toast toast = new Toast(ctx);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(layout);
		toast.show();
	}
}
