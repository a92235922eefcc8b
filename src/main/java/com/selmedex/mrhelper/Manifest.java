/*
 * Holds the app's custom permission name strings as constants, each prefixed with the app package.
 */
package com.selmedex.mrhelper;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.selmedex.mrhelper.permission.JPUSH_MESSAGE";
        public static final String LAUNCH_RECEIVER="com.selmedex.mrhelper.permission.LAUNCH_RECEIVER";
    }
}
