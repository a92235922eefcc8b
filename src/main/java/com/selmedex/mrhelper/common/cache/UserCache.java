/*
 * Stores cache entries per user, in a directory keyed by the user id captured when the cache is
 * created.
 */
package com.selmedex.mrhelper.common.cache;

import com.selmedex.mrhelper.application.GlobalVars;
import com.selmedex.mrhelper.user.CurrentUserManager;

import java.io.File;

public class UserCache extends BaseCache {

    private String mCurrentUserId;

    public UserCache() {
        // Requires a logged-in user; a null current user throws here. Later user switches do not
        // move an existing instance.
        mCurrentUserId = CurrentUserManager.getCurrentUser().getUserId();
    }

    public String getUserId() {
        return mCurrentUserId;
    }

    @Override
    protected String getCacheDir() {
        // For user id 7 and files dir F, entries go to F/userprofile/7.
        return GlobalVars.getAppFilesDir() + File.separator + "userprofile" + File.separator + mCurrentUserId;
    }

    @Override
    protected String getTAG() {
        return "UserCache";
    }
}
