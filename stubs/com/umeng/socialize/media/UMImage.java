// Plain stand-in for Umeng social share's UMImage: the share's image, with the title and link the share carries.
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {
	private String mTitle;
	private String mTargetUrl;

	public UMImage(Context context, int resId) {
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTargetUrl(String targetUrl) {
		mTargetUrl = targetUrl;
	}

	public String getTargetUrl() {
		return mTargetUrl;
	}
}
