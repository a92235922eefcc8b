package com.selmedex.mrhelper;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
