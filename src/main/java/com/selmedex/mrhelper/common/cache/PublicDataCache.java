package com.selmedex.mrhelper.common.cache;

import com.selmedex.mrhelper.application.GlobalVars;

import java.io.File;

public class PublicDataCache extends BaseCache {

    @Override
    protected String getCacheDir() {
        // Data that does not belong to one user: login info, current city, home page lists.
        return GlobalVars.getAppFilesDir() + File.separator + "cache" + File.separator + "public";
    }

    @Override
    protected String getTAG() {
        return "PublicDataCache";
    }
}
