package com.selmedex.mrhelper.ui.common.share;

import com.umeng.socialize.media.UMImage;

/**
 * 分享内容: title, text, image and the link that is shared.
 */
public class ShareEntity {
	private String title;
	private String content;
	private UMImage image;
	private String targetUrl;

	public ShareEntity() {
	}

	public ShareEntity(String title, String content, UMImage image, String targetUrl) {
		this.title = title;
		this.content = content;
		this.image = image;
		this.targetUrl = targetUrl;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public UMImage getImage() {
		return image;
	}

	public String getTargetUrl() {
		return targetUrl;
	}
}
