/*
 * Downloads a chat message's audio file in the background while a modal progress dialog shows the
 * percentage done. It then records the local path in the message database and reports the outcome
 * to a listener. The message content serves as the resource id, and the file is saved as that id
 * plus .amr in the current user's audio directory. Dismissing the dialog sets the flag on the
 * cancel lock that is handed to DownloadUtil.
 */
package com.rennoren.im.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import com.rennoren.im.IMSDK;
import com.rennoren.im.db.MessageDB;
import com.rennoren.im.entities.chat.MessageEntity;
import com.rennoren.im.network.DownloadUtil;
import com.rennoren.im.network.URLConstants;
import com.rennoren.im.utils.file.ResourceFileManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 下载音频文件Task
 */
public class DownloadAudioFileTask extends AsyncTask<Object, String, String> {
	private Context mContext;

	private DownloadAudioListener mListener;
	private MessageEntity mWorkgroupMsg;

	private ProgressDialog mProgress;
	/**
	 * Holds the total size from the fileSize event, against which each progress value is turned
	 * into a percentage.
	 */
	private int mFileTotalSize;
	private int mDownloadedSize;

	/**
	 * 创建一个可以取消的锁
	 */
	DownloadUtil.CancelLock mCancelLock = new DownloadUtil.CancelLock();
	

	public DownloadAudioFileTask(Context context,
			DownloadAudioListener listener) {
		mContext = context;
		mListener = listener;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		mProgress = new ProgressDialog(mContext, ProgressDialog.THEME_HOLO_DARK);
		mProgress.setMessage("正在下载音频文件，请稍候...");
		mProgress.setCanceledOnTouchOutside(false);
		// 为取消进行设置
		mProgress.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Runs on any dismissal, including the one in onPostExecute after the download has
				// ended.
				mCancelLock.setCancelFlag(true);
				
			}
		});
		mProgress.show();
	}

	@Override
	protected String doInBackground(Object... args) {
		String resourceId = null;
		// 获取传递过来的消息实体对象
		if (args[0] instanceof MessageEntity) {
			mWorkgroupMsg = (MessageEntity) args[0];
			resourceId = mWorkgroupMsg.getContent();
		}
		String uri = URLConstants.getResourceUrl(resourceId);
		String fileName = null;
		
		DownloadUtil downloader = new DownloadUtil(new DownloadUtil.DownloadListener() {
					@Override
					public void sendProgress(Object... progress) {
						// Each event is a tag followed by a value. For example, 1500 of 4000 gives
						// 37.5, which is cut at the dot to the text 37 before publishing.
						if (progress[0].equals("fileSize")) {
							// 记录文件总大小
							mFileTotalSize = (Integer) progress[1];
						} else if (progress[0].equals("progress")) {
							// 这里会被不断的调用
							mDownloadedSize = (Integer) progress[1];
							// 更新进度条
							float result = (float) mDownloadedSize
									/ mFileTotalSize * 100;
							String str = String.valueOf(result);
							if (str.indexOf(".") != -1) {
								str = str.substring(0, str.indexOf("."));
							}
							publishProgress(str);
						}
					}
                },
                mCancelLock
        );
                
		
		Map<String, String> headerMap = new HashMap<String, String>();
		headerMap.put("sessionId", IMSDK.getCurrentUser().getSessionId());
		//设置平台参数
		headerMap.put("platform", "android");
		String localName = resourceId + ".amr";
		// File.getName keeps only the last path segment. An id containing a separator (for
		// example, a/b gives b.amr) therefore fails this check, and the task ends with a null
		// result.
		if (!localName.equals(new File(localName).getName())) {
			Log.e("DownloadAudioFileTask", "invalid resource id: " + resourceId);
			return null;
		}
		try {
			fileName = downloader.downloadFile(uri,
					ResourceFileManager.getUserAudioDir(IMSDK.getCurrentUser().getUid()),
					localName, headerMap);
		} catch (Exception e) {
			Log.e("DownloadAudioFileTask", e.toString());
		}
		return fileName;
	}

	@Override
	protected void onProgressUpdate(String... values) {
		super.onProgressUpdate(values);
		mProgress.setMessage("正在下载音频文件，已完成：" + values[0] + "%");
	}

	@Override
	protected void onPostExecute(String result) {
		mProgress.dismiss();
		boolean suc = false;
		// Success means a non-empty path came back. The listener is called in every case,
		// including failure.
		if (result != null && !"".equals(result)) {
			suc = true;
			if (mWorkgroupMsg != null) {
				// 更新Local文件路径
				MessageDB.updateMsgLocalResFilePath(mWorkgroupMsg.getId(),
						result);
			}
		}
		mListener.onFinish(suc, result);
	}

	public interface DownloadAudioListener {
		public void onFinish(boolean success, String filePath);
	}
}
