/*
 * Names cache keys as string constants for the login record, search history and the home and
 * activity lists.
 */
package com.selmedex.mrhelper.common.cache;

public class CacheConstants {
    
    public static final String USER_LOGIN_INFO = "user_login_info";
    /**
     * The value matches the constant's name, unlike HOME_BANNER and ACTIVE_LIST, whose values
     * differ.
     */
    public static final String SEARCH_LIST_RECORD = "SEARCH_LIST_RECORD";

    public static final String HOME_BANNER = "HOME_BANNER_LIST";
    public static final String HOME_COURSE_LIST = "HOME_COURSE_LIST";
    public static final String HOME_TEACHER_LIST = "HOME_TEACHER_LIST";
    public static final String ACTIVE_LIST = "ACTIVE_DATA_LIST";
}
