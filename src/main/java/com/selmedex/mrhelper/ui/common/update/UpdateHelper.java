package com.selmedex.mrhelper.ui.common.update;

import android.content.Context;

import com.selmedex.mrhelper.R;
import com.selmedex.mrhelper.common.utils.InfoTip;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;
import com.umeng.update.UpdateStatus;

/**
 * 版本更新（友盟自动更新）
 */
public class UpdateHelper {

	/**
	 * 手动检查更新：有新版本时由友盟弹出更新对话框，否则提示已是最新版本
	 */
	public static void forceCheckUpdate(final Context ctx) {
		UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
			@Override
			public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
				if (updateStatus == UpdateStatus.No) {
					InfoTip.show(ctx, "当前已是最新版本");
				} else if (updateStatus == UpdateStatus.Timeout) {
					InfoTip.show(ctx, ctx.getString(R.string.pub_network_error));
				}
			}
		});
		UmengUpdateAgent.forceUpdate(ctx);
	}
}
