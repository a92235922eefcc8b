/*
 * Gives static access to the user cache held by CacheManager, and reads the application context
 * from GlobalVars once, when the class loads.
 */
package com.selmedex.mrhelper.user;

import android.content.Context;

import com.selmedex.mrhelper.application.GlobalVars;
import com.selmedex.mrhelper.common.cache.CacheManager;
import com.selmedex.mrhelper.common.cache.UserCache;

public class UserProfileManager {
    private static Context sContext = GlobalVars.getContext();

    private static UserCache getCache() {
        return CacheManager.getUserCache();
    }

}
