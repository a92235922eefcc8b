/*
 * Stores and reads per-key flags in the global cache to record which beginner guide steps are
 * finished. Keys are the public static names below; setGuide writes any string, while getGuide
 * treats only the exact string "true" as set.
 */
package com.selmedex.mrhelper.common.guide;

import android.text.TextUtils;

import com.selmedex.mrhelper.common.cache.CacheManager;

/**
 * 新手指南模块缓存信息
 *
 */
public class GuideCache {


    public static String HOME_GUIDE_1 = "home_guide1";
    public static String HOME_GUIDE_2 = "home_guide2";

    public static String HOME_GUIDE_3 = "home_guide3";
    public static String HOME_GUIDE_4 = "home_guide4";


    public static String TEACHER_GUIDE_1 = "teacher_guide1";
    public static String TEACHER_GUIDE_2 = "teacher_guide2";
    public static String TEACHER_GUIDE_3 = "teacher_guide3";




    /**
     * Returns false for a missing or empty value and for any value other than "true"; the cast
     * assumes the cached object is a String.
     */
    public static boolean getGuide(String key){

        //获取
        boolean isShow = false;
        String value = (String) CacheManager.getGlobalCache().getCache(key);
        if(TextUtils.isEmpty(value)){
            isShow = false;
        }else if(value.equals("true")){
            isShow = true;
        }
        return isShow;
    }

    public static void setGuide(String key, String value) {
        CacheManager.getGlobalCache().putCache(key, value);
    }






}
