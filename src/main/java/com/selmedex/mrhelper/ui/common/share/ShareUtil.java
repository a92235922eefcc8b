package com.selmedex.mrhelper.ui.common.share;

import android.content.Context;

import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.UMImage;

/**
 * 分享工具: the share service and the content every platform shares.
 */
public class ShareUtil {
	private final UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");

	public ShareUtil(Context context) {
	}

	/** WeChat, Moments and QZone need no keys registered with the share service here. */
	public void configPlatforms() {
	}

	/** The image carries the title and the link, the text goes as the share's content. */
	public void setShareContent(ShareEntity entity) {
		UMImage image = entity.getImage();
		image.setTitle(entity.getTitle());
		image.setTargetUrl(entity.getTargetUrl());
		mController.setShareContent(entity.getContent());
		mController.setShareMedia(image);
	}

	public UMSocialService getController() {
		return mController;
	}
}
