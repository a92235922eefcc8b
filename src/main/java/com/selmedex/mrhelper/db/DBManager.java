/*
 * Opens SQLite files kept in the public database directory: one per user ID and one shared city
 * file. The first time a file is missing, it is copied from the bundled assets, and it is then
 * opened read-write.
 */
package com.selmedex.mrhelper.db;

import android.database.sqlite.SQLiteDatabase;

import com.selmedex.mrhelper.common.files.ResourceFileManager;
import com.selmedex.mrhelper.common.utils.FileUtils;

import java.io.File;

/**
 * 描述：DBManager
 * <ul>
 * <li>负责创建各个db实例</li>
 * </ul>
 */
public class DBManager {

    public static SQLiteDatabase getUserDatabase(String userId) {

        String rootPath = ResourceFileManager.getPublicDatabaseDir();

        // The file name is the user ID plus ".db", so user "u1" gets u1.db and each user has a
        // separate copy of the same template.
        File userDB = new File(rootPath + File.separator + userId + ".db");

        if (!userDB.exists()) {
            FileUtils.copyFileFromAssets("database/user_profile.db", userDB.getAbsolutePath());
        }

        return SQLiteDatabase.openDatabase(userDB.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
    }

    /**
     * 城市数据库
     */
    public static SQLiteDatabase getCityDatabase() {

        String rootPath = ResourceFileManager.getPublicDatabaseDir();

        File cityDB = new File(rootPath + File.separator + "china_city" + ".db");

        if (!cityDB.exists()) {
            FileUtils.copyFileFromAssets("database/china_city.db", cityDB.getAbsolutePath());
        }

        return SQLiteDatabase.openDatabase(cityDB.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
    }

}
