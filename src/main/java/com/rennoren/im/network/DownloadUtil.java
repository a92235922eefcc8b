package com.rennoren.im.network;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * 下载文件到指定目录，通过DownloadListener报告("fileSize", 总字节数)和("progress", 已下载字节数)，可经CancelLock取消
 */
public class DownloadUtil {

	private DownloadListener mListener;
	private CancelLock mCancelLock;

	public DownloadUtil(DownloadListener listener, CancelLock cancelLock) {
		mListener = listener;
		mCancelLock = cancelLock;
	}

	/**
	 * @return 保存后的文件绝对路径，取消时为null
	 */
	public String downloadFile(String url, String dirPath, String fileName, Map<String, String> headers) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		for (Map.Entry<String, String> header : headers.entrySet()) {
			conn.setRequestProperty(header.getKey(), header.getValue());
		}
		InputStream in = conn.getInputStream();
		mListener.sendProgress("fileSize", conn.getContentLength());
		File file = new File(dirPath, fileName);
		OutputStream out = new FileOutputStream(file);
		byte[] buf = new byte[8192];
		int n, downloaded = 0;
		try {
			while ((n = in.read(buf)) != -1) {
				if (mCancelLock.isCanceled()) {
					file.delete();
					return null;
				}
				out.write(buf, 0, n);
				downloaded += n;
				mListener.sendProgress("progress", downloaded);
			}
		} finally {
			in.close();
			out.close();
		}
		return file.getAbsolutePath();
	}

	public static class CancelLock {
		private volatile boolean mCancel;

		public void setCancelFlag(boolean cancel) {
			mCancel = cancel;
		}

		boolean isCanceled() {
			return mCancel;
		}
	}

	public interface DownloadListener {
		public void sendProgress(Object... progress);
	}
}
