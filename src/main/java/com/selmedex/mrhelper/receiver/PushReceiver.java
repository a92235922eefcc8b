/*
 * Handles broadcasts from the JPush client and branches on the intent action. Custom messages
 * carry a JSON extra. A non-empty WebTag picks one of five cases, each of which may set an unread
 * flag in the user cache and shows a system-alert ConfirmDialog; confirming opens a local HTML
 * page in SimpleWebActivity through startWebActivity. With no WebTag, the JSON is handed to IMSDK
 * instead. Notifications go to IMSDK only when their sender resolves to a known user, opening a
 * notification raises MainActivity if it is not in the foreground, and the other actions are only
 * logged.
 */
package com.selmedex.mrhelper.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;

import cn.jpush.android.api.JPushInterface;

import com.rennoren.im.IMSDK;
import com.selmedex.mrhelper.common.cache.CacheManager;
import com.selmedex.mrhelper.common.utils.LogUtil;
import com.selmedex.mrhelper.ui.common.dialog.ConfirmDialog;
import com.selmedex.mrhelper.ui.common.dialog.listener.OnCommitListener;
import com.selmedex.mrhelper.ui.main.MainActivity;
import com.selmedex.mrhelper.ui.web.SimpleWebActivity;
import com.selmedex.mrhelper.user.CurrentUserManager;
import com.selmedex.mrhelper.user.UserInfo;

import cordova.UrlDictMapping;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自定义接收器
 */
public class PushReceiver extends BroadcastReceiver {
	public static final String NOTIFIY_TYPE = "type";
	public static final String TYPE_WORKGROUP = "workgroup";

	public static final String TAG = PushReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		// Logs every extra before dispatch; printBundle reads each key with the getter that
		// matches its known type.
		Log.d(TAG, "【MyReceiver】" + " onReceive - " + intent.getAction() + ", extras: " + printBundle(bundle));


		// The action strings are compared in order, and only the first matching branch runs.
		if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
			// The registration id is only logged here, not stored.
			String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
			Log.d(TAG, "【MyReceiver】" + " 接收Registration Id : " + regId);

		} else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {//当前推送的消息类型为MESSAGE
			Log.d(TAG, "【MyReceiver】" + " 接收到推送下来的自定义消息: " + bundle.getString(JPushInterface.EXTRA_MESSAGE));
			// The JSON payload is in EXTRA_EXTRA, while the text shown to the user is in
			// EXTRA_MESSAGE.
			String extra = bundle.getString(JPushInterface.EXTRA_EXTRA);
			// 解析extra
			if (extra != null && !extra.equals("")) {
				try {
					// json is final so the listeners below can still read orderId and orderStatus
					// when the user confirms later.
					final JSONObject json = new JSONObject(extra);
					LogUtil.debug(TAG, "extra: " + json.toString());
					// optString gives an empty string when WebTag is missing, which sends the
					// payload down the IM branch below.
					final String tag = json.optString("WebTag");

					if (!TextUtils.isEmpty(tag)) {
						switch (tag) {
							case "1": //老师端账户变更
								// Marks an unread purse change in the user cache; the flag is
								// removed only when the user presses the confirm button.
								CacheManager.getUserCache().putCache("TEACHER_PURSE_ORDER", "hasUnRead");
								LogUtil.debug(TAG, "••••••••••" + CacheManager.getUserCache().getCache("TEACHER_PURSE_ORDER"));
								// The dialog shows the push text, and commit receives isYes to
								// tell confirm from dismiss.
								ConfirmDialog confirmDialog = new ConfirmDialog(context, bundle.getString(JPushInterface.EXTRA_MESSAGE), "查看", new OnCommitListener() {

									@Override
									public void commit(boolean isYes) {
										if (isYes) {
											startWebActivity(context, "my_purse", "");//跳转到老师端钱包界面
											CacheManager.getUserCache().remove("TEACHER_PURSE_ORDER");
											context.sendBroadcast(new Intent(UserInfo.ACTION_USER_MESSAGE_UPDATE));
										}
									}
								});
								// The window type must be set before show(), because a receiver
								// context has no activity window to host the dialog.
								confirmDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
								confirmDialog.show();
								// Broadcast right away so listeners see the new unread flag, and
								// again after confirming, once the flag is removed.
								context.sendBroadcast(new Intent(UserInfo.ACTION_USER_MESSAGE_UPDATE));
								break;

							case "2": //老师端下单了
								CacheManager.getUserCache().putCache("TEACHER_ORDER", "hasUnRead");
								// Reuses the variable declared in case 1, since all cases share
								// the scope of the switch block.
								confirmDialog = new ConfirmDialog(context, bundle.getString(JPushInterface.EXTRA_MESSAGE), "查看", new OnCommitListener() {
									@Override
									public void commit(boolean isYes) {
										if (isYes) {
											CacheManager.getUserCache().remove("TEACHER_ORDER");
											// The query string is built from the push JSON; for
											// example, orderId 12, orderStatus 2 and role id 3
											// append ?id=12&orderStatus=2&roleId=3 to the page
											// path.
											startWebActivity(context, "teacherOrder", "?id=" + json.optString("orderId") + "&orderStatus=" + json.optString("orderStatus") + "&roleId=" + CurrentUserManager.getCurrentUser().getRoleId());
											context.sendBroadcast(new Intent(UserInfo.ACTION_USER_MESSAGE_UPDATE));
										}
									}
								});
								confirmDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
								confirmDialog.show();
								context.sendBroadcast(new Intent(UserInfo.ACTION_USER_MESSAGE_UPDATE));
								break;

							case "3"://老师端评价信息
								CacheManager.getUserCache().putCache("TEACHER_EVELUATE", "hasUnRead");
								confirmDialog = new ConfirmDialog(context, bundle.getString(JPushInterface.EXTRA_MESSAGE), "查看", new OnCommitListener() {
									@Override
									public void commit(boolean isYes) {
										if (isYes) {
											CacheManager.getUserCache().remove("TEACHER_EVELUATE");
											startWebActivity(context, "evaluSugg", "");
											context.sendBroadcast(new Intent(UserInfo.ACTION_USER_MESSAGE_UPDATE));
										}
									}
								});
								confirmDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
								confirmDialog.show();
								context.sendBroadcast(new Intent(UserInfo.ACTION_USER_MESSAGE_UPDATE));
								break;

							case "4":// 老师端邀请信息
								// Cases 4 and 5 set no cache flag and send no update broadcast;
								// they only offer navigation.
								confirmDialog = new ConfirmDialog(context, bundle.getString(JPushInterface.EXTRA_MESSAGE), "查看", new OnCommitListener() {

									@Override
									public void commit(boolean isYes) {
										if (isYes) {
											startWebActivity(context, "suggestForMe", "");
										}
									}
								});
								confirmDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
								confirmDialog.show();
								break;

							case "5":// 家长端钱账户消息
								confirmDialog = new ConfirmDialog(context, bundle.getString(JPushInterface.EXTRA_MESSAGE), "查看", new OnCommitListener() {

									@Override
									public void commit(boolean isYes) {
										if (isYes) {
											// Opens the same purse page as case 1, with
											// roleType=student selecting the parent-side entry.
											startWebActivity(context, "my_purse", "?roleType=student");//家长端钱包入口
										}
									}
								});
								confirmDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
								confirmDialog.show();
								break;

							// Unknown WebTag values are dropped without a dialog or a log entry.
							default:
								break;
						}
					} else {//IM消息
						// Without a WebTag, the payload is treated as an IM message.
						IMSDK.processPushMessage(context, json);
					}
				} catch (Exception e) {
					LogUtil.debug(TAG, e.toString());
				}
			}

		} else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
			Log.d(TAG, "【MyReceiver】" + " 接收到推送下来的通知");
			// The notification id is read only for logging.
			int notifactionId = bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);
			Log.d(TAG, "【MyReceiver】" + " 接收到推送下来的通知的ID: " + notifactionId);
			bundle = intent.getExtras();

			String extra = bundle.getString(JPushInterface.EXTRA_EXTRA);
			// 解析extra
			if ((extra != null) && !extra.equals("")) {
				try {
					JSONObject json = new JSONObject(extra);
					LogUtil.debug(TAG, "extra: " + json.toString());

					final String senderId = IMSDK.getMessageSenderId(json);

					// Forwards to IMSDK only when a sender id can be pulled from the JSON and
					// IMSDK maps it to a user name; other notifications are not forwarded.
					if ((senderId != null)
							&& (IMSDK.getUserNameByUid(senderId) != null)) {
						IMSDK.processPushMessage(context, json);
					}
				} catch (Exception e) {
					LogUtil.debug(TAG, e.toString());
				}
			}

		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
			Log.d(TAG, "【MyReceiver】" + " 用户点击打开了通知");

			// When the static foreground flag is true, nothing is started because the app is
			// already visible.
			if (!MainActivity.isForeground) {
				Intent workgroupIntent = new Intent(context, MainActivity.class);
				// NEW_TASK is needed to start an activity from a receiver context, and CLEAR_TOP
				// removes any activities above an existing MainActivity.
				workgroupIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(workgroupIntent);
			}

		} else if (JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent.getAction())) {
			Log.d(TAG, "【MyReceiver】" + " 用户收到到RICH PUSH CALLBACK: " + bundle.getString(JPushInterface.EXTRA_EXTRA));

		} else if (JPushInterface.ACTION_CONNECTION_CHANGE.equals(intent.getAction())) {
			// Defaults to false when the extra is absent.
			boolean connected = intent.getBooleanExtra(JPushInterface.EXTRA_CONNECTION_CHANGE, false);
			Log.w(TAG, "【MyReceiver】" + intent.getAction() + " connected state change to " + connected);
		} else {
			Log.d(TAG, "【MyReceiver】" + " Unhandled intent - " + intent.getAction());
		}
	}

	/**
	 * The URL is the local HTML path mapped from page with params appended as-is, so a non-empty
	 * params must carry its own leading question mark; NEW_TASK is needed because the context
	 * comes from the receiver.
	 */
	private void startWebActivity(Context context, String page, String params) {
		Intent artIntent = new Intent(context, SimpleWebActivity.class);
		artIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		artIntent.putExtra("url", UrlDictMapping.getLocalHtml(page) + params);
		artIntent.putExtra("show_loading_on_start", true);
		context.startActivity(artIntent);
	}

	// 打印所有的 intent extra 数据
	private static String printBundle(Bundle bundle) {
		StringBuilder sb = new StringBuilder();
		for (String key : bundle.keySet()) {
			if (key.equals(JPushInterface.EXTRA_NOTIFICATION_ID)) {
				sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
			} else if (key.equals(JPushInterface.EXTRA_CONNECTION_CHANGE)) {
				sb.append("\nkey:" + key + ", value:" + bundle.getBoolean(key));
			} else {
				sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
			}
		}
		return sb.toString();
	}

	// MainActivity在前台时广播自定义消息
	private void processCustomMessage(Context context, Bundle bundle) {
		if (MainActivity.isForeground) {
			String message = bundle.getString(JPushInterface.EXTRA_MESSAGE);
			String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
			Intent msgIntent = new Intent("com.selmedex.mrhelper.MESSAGE_RECEIVED_ACTION");
			msgIntent.putExtra("message", message);
			if (!TextUtils.isEmpty(extras)) {
				try {
					JSONObject extraJson = new JSONObject(extras);
					if (extraJson != null && extraJson.length() > 0) {
						msgIntent.putExtra("extras", extras);
					}
				} catch (JSONException e) {

				}

			}
			context.sendBroadcast(msgIntent);
		}
	}


}
