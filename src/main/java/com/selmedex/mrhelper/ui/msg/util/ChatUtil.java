/*
 * Asks the server to create a chat group with a given receiver and, on success, opens the IM chat
 * screen for the returned group id. A loading dialog is shown in onStart and dismissed in
 * onFinish. A rejected request shows the server's error message, and a network failure is logged
 * with the full stack trace and shown as a connection-failure tip.
 */
package com.selmedex.mrhelper.ui.msg.util;

import android.content.Context;

import com.rennoren.im.IMSDK;
import com.selmedex.mrhelper.common.network.RequestCallback;
import com.selmedex.mrhelper.common.network.RequestHelper;
import com.selmedex.mrhelper.common.network.ResponseEntity;
import com.selmedex.mrhelper.common.utils.InfoTip;
import com.selmedex.mrhelper.common.utils.LogUtil;
import com.selmedex.mrhelper.common.utils.ParamBuilder;
import com.selmedex.mrhelper.ui.common.dialog.LoadingDialog;

import org.apache.commons.lang.exception.ExceptionUtils;

public class ChatUtil{
	public static void createChatGroup(final Context ctx,final String receiverId,final String targetName,final String avatorId){
		final LoadingDialog mLoadingDialog = new LoadingDialog(ctx);
		RequestHelper.sendAsyncRequest("/rest/business/chat.do?method=createGroup", ParamBuilder.buildParam("receiver", receiverId).toHashMap(), new RequestCallback(){
			@Override
			public void onSuccess(ResponseEntity response) {
				if(response.isSuccess()){
					// Only the group id comes from the response; targetName and avatorId are
					// passed through unchanged for the chat screen's title and avatar.
					IMSDK.openChatActivity(ctx,response.getDataObject().optString("groupId") , targetName, avatorId);
				}else{
					InfoTip.show(ctx,response.getErrorMessage());
				}
			}
			@Override
			public void onStart() {
				mLoadingDialog.show();
			}
			
			@Override
			public void onFinish() {
				mLoadingDialog.dismiss();
			}
			
			@Override
			public void onFailure(Exception ex) {
				LogUtil.error("创建会话异常",ExceptionUtils.getFullStackTrace(ex));
				InfoTip.show(ctx, "网络连接失败！");
			}
		});
	}

}
