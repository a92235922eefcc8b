// Plain stand-in for Umeng social share's SHARE_MEDIA (the share platforms the app names).
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
	WEIXIN, WEIXIN_CIRCLE, QZONE
}
