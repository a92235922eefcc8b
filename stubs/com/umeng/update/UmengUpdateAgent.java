// Plain stand-in for Umeng's update service (UmengUpdateAgent): there is no update server here, so a check always answers that no update exists.
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {
	private static UmengUpdateListener sListener;

	public static void setUpdateListener(UmengUpdateListener listener) {
		sListener = listener;
	}

	public static void forceUpdate(Context context) {
		if (sListener != null) sListener.onUpdateReturned(UpdateStatus.No, null);
	}
}
