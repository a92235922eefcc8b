/*
 * Keeps one shared database handle for the current user: openDbInstance opens it once through
 * DBManager, and closeDbInstance closes it and clears it so the next open makes a new one.
 */
package com.selmedex.mrhelper.db;

import android.database.sqlite.SQLiteDatabase;

import com.selmedex.mrhelper.user.CurrentUserManager;

/**
 * 数据库的初始化
 * 
 */
public class DBHelper {


    protected static SQLiteDatabase mDbInstance = null;

    /**
     * 初始化用户专属数据库
     */
    public static void openDbInstance(){
        if (CurrentUserManager.getCurrentUser() != null && mDbInstance == null) {
            mDbInstance = DBManager.getUserDatabase(CurrentUserManager.getCurrentUser().getUserId());
        }
    }

    /**
     * 关闭数据库
     */
    public static void closeDbInstance() {
        if (mDbInstance != null) {
            mDbInstance.close();
            mDbInstance = null;
        }
    }

    /**
     * 关闭数据库
     */
    public static void closeDbInstance(SQLiteDatabase db) {
        // Closes a handle the caller passed in; the shared mDbInstance is left as it is.
        if (db != null) {
            db.close();
        }
    }
}
