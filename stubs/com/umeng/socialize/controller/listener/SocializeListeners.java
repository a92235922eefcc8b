// Plain stand-in for Umeng social share's SocializeListeners (the share listener).
package com.umeng.socialize.controller.listener;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;

public class SocializeListeners {
	public interface SnsPostListener {
		void onStart();

		/** stCode 200 is success. */
		void onComplete(SHARE_MEDIA platform, int stCode, SocializeEntity entity);
	}
}
