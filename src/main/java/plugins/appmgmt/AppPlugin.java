/*
 * Bridges the web page's JavaScript calls to native Android features: user and server info,
 * opening web or native screens, closing with a result, dialogs, chat, sharing, location and video
 * upload. `execute` dispatches on the action string. It answers at once or starts work on the UI
 * thread, or starts an activity whose reply arrives later. Every call stores its callback in
 * `mCallbackContext`, and deferred replies from `showWebActivity`, sharing, `onActivityResult` and
 * `uploadVideo` go to whichever callback was stored last. For video, a file picked through code
 * 101 or a capture through code 102 becomes a file path. That path goes through
 * `VideoHelper.execFFmpegBinary` and is then uploaded by `uploadVideo`.
 */
package plugins.appmgmt;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;

import com.selmedex.mrhelper.R;
import com.selmedex.mrhelper.application.PropertiesUtil;
import com.selmedex.mrhelper.common.cache.CacheManager;
import com.selmedex.mrhelper.common.network.UploadTask;
import com.selmedex.mrhelper.common.utils.InfoTip;
import com.selmedex.mrhelper.common.utils.LogUtil;
import com.selmedex.mrhelper.common.utils.VideoHelper;
import com.selmedex.mrhelper.ui.common.dialog.ConfirmDialog;
import com.selmedex.mrhelper.ui.common.dialog.ShareDialog;
import com.selmedex.mrhelper.ui.common.dialog.listener.OnCommitListener;
import com.selmedex.mrhelper.ui.common.share.ShareEntity;
import com.selmedex.mrhelper.ui.common.tips.PayInfoTip;
import com.selmedex.mrhelper.ui.msg.util.ChatUtil;
import com.selmedex.mrhelper.ui.start.LoginActivity;
import com.selmedex.mrhelper.ui.web.SimpleWebActivity;
import com.selmedex.mrhelper.user.CurrentUserManager;
import com.selmedex.mrhelper.user.Locate;
import com.selmedex.mrhelper.user.UserInfo;
import com.umeng.socialize.media.UMImage;

import cordova.BaseWebActivity;

import java.io.File;
import java.util.Iterator;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppPlugin extends CordovaPlugin {
	/**
	 * Shared by every web or native screen opened for result; the upload dialog uses the literal
	 * codes 101 (picked file) and 102 (camera capture) instead.
	 */
	private final static int REQ_CODE = 100;
	/**
	 * Overwritten by each `execute` call, so a result arriving after another action was called is
	 * reported to that newer call's callback.
	 */
	private CallbackContext mCallbackContext;
	/**
	 * Built on the first `showUploadSelectDialog` call and reused afterwards.
	 */
	private Dialog mDialogSelectUpload;

	/**
	 * Returns true for every known action, including those that never reply (login, showTxtInfo,
	 * showPayInfo, openChat, uploadVideo until a file is uploaded). Returning false tells Cordova
	 * the action is not handled here.
	 */
	@Override
	public boolean execute(String action, final JSONArray args,
			final CallbackContext callbackContext) throws JSONException {
		mCallbackContext = callbackContext;
		if ("getCurrentUserInfo".equals(action)) {
			UserInfo info = CurrentUserManager.getCurrentUser();
			// A missing user gives the page an empty object rather than an error.
			callbackContext.success(info == null ? new JSONObject() : info
					.toJson());
		} else if ("getServerUrl".equals(action)) {
			callbackContext.success(PropertiesUtil.getAppServerUrl());
		} else if ("showWebActivity".equals(action)) {
			// Missing arguments fall back to 0, "" and false, so an absent type leaves the URL
			// unchanged.
			int type = args.optInt(0);
			String url = args.optString(1);
			boolean showLoading = args.optBoolean(2);
			showWebActivity(type, url, false, showLoading);
		} else if ("showWebActivity2".equals(action)) {
			int type = args.optInt(0);
			String url = args.optString(1);
			boolean showLoading = args.optBoolean(2);
			showWebActivity(type, url, false, showLoading);
		} else if ("showWebActivityForResult".equals(action)) {
			int type = args.optInt(0);
			String url = args.optString(1);
			boolean showLoading = args.optBoolean(2);
			// No reply is sent here; it comes from `onActivityResult` under `REQ_CODE`.
			showWebActivity(type, url, true, showLoading);
		} else if ("closeActivity".equals(action)) {
			cordova.getActivity().finish();
			callbackContext.success();
		} else if ("closeActivityAndReturnData".equals(action)) {
			int resultCode = args.optInt(0);
			String data = null;

			// A second argument is read only when there is one. No callback is sent, because the
			// activity finishes.
			if (args.length() > 1) {
				data = args.optString(1);
			}

			// With only the result code given, no `Intent` is attached, so the caller sees no
			// "data" extra.
			if (data == null) {
				cordova.getActivity().setResult(resultCode);
			} else {
				Intent intent = new Intent();
				intent.putExtra("data", data);
				cordova.getActivity().setResult(resultCode, intent);
			}

			cordova.getActivity().finish();
		} else if ("setBackButtonHandler".equals(action)) {
			// Precondition: the hosting activity must be a `BaseWebActivity`, otherwise the cast
			// throws.
			BaseWebActivity activity = (BaseWebActivity) (cordova.getActivity());
			activity.setBackButtonJsHandler(args.optString(0));
			callbackContext.success();
		} else if ("showNativeActivity".equals(action)) {
			String activityName = args.optString(0);

			try {
				// Any exception from building the intent or parsing the parameter JSON is logged
				// and reported to the page as an error.
				Intent intent = new Intent(cordova.getActivity(),
						NativeActivityClassMapping.getClass(activityName));

				if (args.length() > 1) {
					// Argument 1 must be a JSON object string; every value is passed as a string
					// extra, e.g. {"id":5} gives the extra "id" = "5".
					JSONObject paramJson = new JSONObject(args.optString(1));
					Iterator<String> keys = paramJson.keys();
					while (keys.hasNext()) {
						String key = keys.next();
						intent.putExtra(key, paramJson.optString(key));
					}
				}

				cordova.getActivity().startActivity(intent);
				callbackContext.success();
			} catch (Exception e) {
				e.printStackTrace();
				callbackContext.error(e.getMessage());
			}
		} else if ("showNativeActivityWithResult".equals(action)) {
			String activityName = args.optString(0);

			try {
				Intent intent = new Intent(cordova.getActivity(),
						NativeActivityClassMapping.getClass(activityName));

				if (args.length() > 1) {
					JSONObject paramJson = new JSONObject(args.optString(1));
					Iterator<String> keys = paramJson.keys();
					while (keys.hasNext()) {
						String key = keys.next();
						intent.putExtra(key, paramJson.optString(key));
					}
				}

				// The request code is shared with showWebActivityForResult, so this result is
				// handled by the same branch.
				cordova.startActivityForResult(this, intent, REQ_CODE);
			} catch (Exception e) {
				e.printStackTrace();
				callbackContext.error(e.getMessage());
			}
		} else if ("logout".equals(action)) {
			// `logout` receives the callback and does its own replying.
			CurrentUserManager.logout(callbackContext, cordova.getActivity());
		} else if ("login".equals(action)) {
			Intent intent = new Intent(cordova.getActivity(),
					LoginActivity.class);
			cordova.getActivity().startActivity(intent);
		} else if ("showTxtInfo".equals(action)) {
			InfoTip.show(cordova.getActivity(), args.optString(0));
		} else if ("showPayInfo".equals(action)) {
			// Only the exact strings "true" and "false" show a tip; any other value shows nothing.
			if (args.optString(0).equals("true")) {
				PayInfoTip.show(cordova.getActivity(), args.optString(1),
						R.drawable.icon_pay_success);
			} else if (args.optString(0).equals("false")) {
				PayInfoTip.show(cordova.getActivity(), args.optString(1),
						R.drawable.icon_pay_failed);
			}
		} else if ("openChat".equals(action)) {
			// The chat is created on the UI thread; the three arguments are read there, from the
			// captured `args`.
			cordova.getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					ChatUtil.createChatGroup(cordova.getActivity(),
							args.optString(0), args.optString(1),
							args.optString(2));
				}

			});
		} else if ("getSearchInfo".equals(action)) {
			Locate locate = (Locate) CacheManager.getPublicDataCache()
					.getCache("current_city");
			JSONObject json = new JSONObject();
			// With no cached city the page gets an empty object.
			if (locate != null) {
				json.put("city", locate.getCity());
				json.put("latlng", locate.getLatlng());
			}
			callbackContext.success(json);
		} else if ("uploadVideo".equals(action)) {
			cordova.getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					showUploadSelectDialog();
				}

			});
		} else if ("openShare".equals(action)) {
			cordova.getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// The share result is sent as the string "true" or "false" through
					// `mCallbackContext`, and a failed share also finishes the activity.
					ShareDialog mDialog = new ShareDialog(cordova.getActivity(),
							new ShareDialog.OnShareListener() {

								@Override
								public void result(boolean result) {
									mCallbackContext
											.success(String.valueOf(result));
									if (!result) {
										cordova.getActivity().finish();
									}
								}

							});
					// Arguments 0, 1 and 3 are used and index 2 is not read; the image is always
					// the fixed launcher icon.
					ShareEntity shareContent = new ShareEntity(
							args.optString(0), args.optString(1), new UMImage(
									cordova.getActivity(), com.photoselector.R.drawable.ic_launcher),
							args.optString(3));
					mDialog.setShareContent(shareContent);
					mDialog.show();
				}

			});
		} else if ("getLocate".equals(action)) {
			Locate locate = (Locate) CacheManager.getPublicDataCache().getCache("current_city");
			if (locate!=null) {
				JSONObject json = new JSONObject();
				json.put("city", locate.getCity());
				json.put("latlng", locate.getLatlng());
				callbackContext.success(json);
			} else {
				// Unlike getSearchInfo (an empty object), a missing cached city is reported as the
				// error "false".
				callbackContext.error("false");
			}
			
		} else if("showConfrimDialog".equals(action)){
			cordova.getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Unlike openShare, this replies through the callback captured for this call,
					// so later calls do not redirect it.
					ConfirmDialog dialog = new ConfirmDialog(cordova.getActivity(), args.optString(0), new OnCommitListener(){

						@Override
						public void commit(boolean value) {
							if (value) {
								callbackContext.success("true");
							}else{
								callbackContext.success("false");
							}
						}
						
					});
					dialog.show();
				}
				
			});
		}else {
			return false;
		}
		return true;
	}

	/**
	 * Both items dismiss the dialog before starting their activity for result, and their outcome
	 * is handled in `onActivityResult` under 101 or 102.
	 */
	public Dialog showUploadSelectDialog(){
		if (mDialogSelectUpload == null) {
			VideoHelper.init(cordova.getActivity());
			mDialogSelectUpload = new Dialog(cordova.getActivity(),
					R.style.CommonDialog);
			View viewDialog = LayoutInflater.from(cordova.getActivity()).inflate(
					R.layout.dialog_upload_video, null);
			
			viewDialog.findViewById(R.id.item_local).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mDialogSelectUpload.dismiss();
					Intent intent = new Intent();
					// Below API 19 the plain content picker is used; from API 19 the document
					// picker is used, whose URIs `getPath` expects.
					if (Build.VERSION.SDK_INT < 19) {
						intent.setAction(Intent.ACTION_GET_CONTENT);
					}else{
						intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
					}
					// Any file type can be chosen here; the mp4 check happens only later, in
					// `uploadVideo`.
					intent.setType("*/*");
					intent.addCategory(Intent.CATEGORY_OPENABLE);
					cordova.startActivityForResult(
							AppPlugin.this, Intent
									.createChooser(intent, "选择视频文件"), 101);
				}
			});
		
		
			viewDialog.findViewById(R.id.item_video).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mDialogSelectUpload.dismiss();
					Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
					// Limits capture to 30 seconds, the same limit that picked files are checked
					// against.
					intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 30); 
					cordova.startActivityForResult(AppPlugin.this, intent, 102);
				}
			});
			mDialogSelectUpload.setContentView(viewDialog);
			mDialogSelectUpload.setCanceledOnTouchOutside(true);
		}

		mDialogSelectUpload.show();
		return mDialogSelectUpload;
	}
	/**
	 * 显示网页
	 */
	private void showWebActivity(final int urlType, final String url,
			final boolean isForResult, final boolean shoeLoading) {
		// The work runs on the UI thread because `WebView.getUrl()` and starting activities belong
		// there.
		final Activity activity = cordova.getActivity();
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				String uri = url;

				// type 1: url relative to the currently loaded page
				if (urlType == 1) {
					String currentLoadedUrl = webView.getUrl();
					String currentPath = currentLoadedUrl.substring(0,
							currentLoadedUrl.lastIndexOf("/") + 1);
					uri = currentPath + uri;
				}

				Intent intent = new Intent(activity, SimpleWebActivity.class);
				intent.putExtra("url", uri);
				intent.putExtra("show_loading_on_start", shoeLoading);

				// Without a result, success is sent right after starting. With a result, the reply
				// waits for `onActivityResult`.
				if (!isForResult) {
					activity.startActivity(intent);
					mCallbackContext.success();
				} else {
					cordova.startActivityForResult(AppPlugin.this, intent,
							REQ_CODE);
				}
			}

		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// A cancelled screen, such as one left with back, is reported as `RESULT_OK` (-1). The
		// page gets the JSON as a string, not as an object.
		if (requestCode == REQ_CODE) {
			resultCode = resultCode == Activity.RESULT_CANCELED ? Activity.RESULT_OK
					: resultCode;
			JSONObject r = new JSONObject();
			try {
				r.put("resultCode", resultCode);
				// With no intent "data" is ""; an intent without the extra yields null, and
				// org.json's put with null drops the key.
				r.put("data",
						intent == null ? "" : intent.getStringExtra("data"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			mCallbackContext.success(r.toString());
			return;
		} else if (requestCode == 101) {
			// The length callback's string is parsed as seconds: 30 passes and 31 shows the limit
			// tip without uploading.
			if (resultCode == Activity.RESULT_OK) {
				Uri uri = intent.getData();

				if (uri != null) {
					final String path = getPath(cordova.getActivity(), uri);
					VideoHelper.getVideoTimeLength(path, new VideoHelper.OnResultListener() {
						
						@Override
						public void result(String result) {
							int time = Integer.valueOf(result);
							if (time > 30) {
								InfoTip.show(cordova.getActivity(), "选择的视频不能超过30s");
							}else{
								VideoHelper.execFFmpegBinary(path, new VideoHelper.OnResultListener() {
									
									@Override
									public void result(String result) {
										uploadVideo(result);
									}
								});
							}
						}
					});
					
				}
			}
		}else if(requestCode == 102){
			if (resultCode == Activity.RESULT_OK) {
				String filepath = null;
				// The captured video's content URI is resolved to a file path through its "_data"
				// column.
				Uri uri = intent.getData();
				Cursor cursor = cordova.getActivity()
				.getContentResolver().query(uri,
						null, null, null, null);
				// Reads "_data" from the first row only.
				if (cursor != null && cursor.moveToNext()) {
					int column_index = cursor
					.getColumnIndex("_data");
					
					filepath = cursor.getString(column_index);
					System.out.println("filepath:"
							+ filepath);
				}
				if (cursor != null) {
					cursor.close();
				}
				
				// Without a path nothing is processed and the page gets no reply.
				if(filepath != null)
				{
					VideoHelper.execFFmpegBinary(filepath, new VideoHelper.OnResultListener() {
						
						@Override
						public void result(String result) {
							uploadVideo(result);
						}
					});
				}
			}
		}
	}

	/**
	 * Only paths ending in ".mp4" (case-sensitive) are uploaded, with the file name appended to
	 * the upload query. The server's JSON reply goes to `mCallbackContext`; other files only show
	 * a tip and send no reply.
	 */
	private void uploadVideo(String path) {
		LogUtil.debug("视频文件路径", path);
		if (path.endsWith(".mp4")) {
			new UploadTask(cordova.getActivity(),
					path,
					"/resource/client.do?method=upload&fileType=media&fileName="
							+ new File(path).getName(), new UploadTask.CallBack() {

				@Override
				public void success(JSONObject result) {
					mCallbackContext.success(result);
				}
			}).execute();
		} else {
			InfoTip.show(cordova.getActivity(), "请选择格式为“mp4”的视频文件");
		}

	}

	/**
	 * Turns a picked content URI into a file path, or null when no matching row is found.
	 */
	public static String getPath(final Context context, final Uri uri) {
		String filepath = null;

		if (Build.VERSION.SDK_INT >= 19) {
			// Takes the part after the first colon of the document ID, e.g. "video:42" gives "42",
			// as the video _ID. An ID without a colon (e.g. a download's) names no video: no path.
			String[] docId = DocumentsContract.getDocumentId(uri).split(":");
			if (docId.length < 2) {
				return null;
			}
			String id = docId[1];
			String[] column = { MediaStore.Video.Media.DATA };
			String sel = MediaStore.Video.Media._ID + "=?";
			Cursor cursor = context.getContentResolver().query(
					MediaStore.Video.Media.EXTERNAL_CONTENT_URI, column,
					sel, new String[] { id }, null);
			int columnIndex = cursor.getColumnIndex(column[0]);

			// When no video has that ID, `filepath` stays null.
			if (cursor.moveToFirst()) {
				filepath = cursor.getString(columnIndex);
			}
			cursor.close();
		} else {
			// Below API 19 the URI itself is queried for the "_data" column. The Images constant
			// names the same column that video rows use.
			String[] projection = { MediaStore.Images.Media.DATA };
			Cursor cursor = context.getContentResolver().query(uri,
					projection, null, null, null);
			int column_index = cursor.getColumnIndexOrThrow(
					MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			filepath = cursor.getString(column_index);
			cursor.close();
		}

		return filepath;
	}
}
