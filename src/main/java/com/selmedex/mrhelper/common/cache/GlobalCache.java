/*
 * Stores cache entries shared by all users under one fixed directory.
 */
package com.selmedex.mrhelper.common.cache;

import com.selmedex.mrhelper.application.GlobalVars;

import java.io.File;

public class GlobalCache extends BaseCache {

    @Override
    protected String getCacheDir() {
        // With files dir F, entries go to F/cache/global.
        return GlobalVars.getAppFilesDir() + File.separator + "cache" + File.separator + "global";
    }

    @Override
    protected String getTAG() {
        return "GlobalCache";
    }
}
