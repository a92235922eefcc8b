package com.selmedex.mrhelper.common.cache;

import com.selmedex.mrhelper.user.CurrentUserManager;

/**
 * 各缓存的入口
 */
public class CacheManager {

	private static PublicDataCache sPublicDataCache = new PublicDataCache();
	private static GlobalCache sGlobalCache = new GlobalCache();
	private static UserCache sUserCache;

	public static PublicDataCache getPublicDataCache() {
		return sPublicDataCache;
	}

	public static GlobalCache getGlobalCache() {
		return sGlobalCache;
	}

	/**
	 * 需要已登录用户；当前用户变化后换成新用户的缓存
	 */
	public static UserCache getUserCache() {
		if (sUserCache == null || !sUserCache.getUserId().equals(CurrentUserManager.getCurrentUser().getUserId())) {
			sUserCache = new UserCache();
		}
		return sUserCache;
	}
}
