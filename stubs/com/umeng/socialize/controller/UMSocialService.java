// Plain stand-in for Umeng social share's controller: directShare hands the share (text, image's title and link) to Android's ACTION_SEND (through the chooser) and reports status 200.
package com.umeng.socialize.controller;

import android.content.Context;
import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners.SnsPostListener;
import com.umeng.socialize.media.UMImage;

public class UMSocialService {
	private String mContent;
	private UMImage mMedia;

	public void setShareContent(String content) {
		mContent = content;
	}

	public void setShareMedia(UMImage media) {
		mMedia = media;
	}

	public void directShare(Context context, SHARE_MEDIA platform, SnsPostListener listener) {
		listener.onStart();
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		String text = mContent;
		if (mMedia != null) {
			intent.putExtra(Intent.EXTRA_SUBJECT, mMedia.getTitle());
			text = mContent + " " + mMedia.getTargetUrl();
		}
		intent.putExtra(Intent.EXTRA_TEXT, text);
		context.startActivity(Intent.createChooser(intent, "分享"));
		listener.onComplete(platform, 200, new SocializeEntity());
	}
}
