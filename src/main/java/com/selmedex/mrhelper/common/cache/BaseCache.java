package com.selmedex.mrhelper.common.cache;

import com.selmedex.mrhelper.common.utils.LogUtil;
import com.selmedex.mrhelper.common.utils.MD5;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * 对象缓存：每个键一个文件（文件名为键的 MD5），以 Java 序列化保存在 getCacheDir() 下，应用重启后仍在
 */
public abstract class BaseCache {

	protected abstract String getCacheDir();

	protected abstract String getTAG();

	private File getFile(String key) {
		return new File(getCacheDir(), MD5.encrypt(key));
	}

	/**
	 * 没有缓存或读取失败时返回 null
	 */
	public Object getCache(String key) {
		File file = getFile(key);
		if (!file.exists()) {
			return null;
		}
		try {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
			try {
				return in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			LogUtil.error(getTAG(), "read " + key + ": " + e);
			return null;
		}
	}

	public void putCache(String key, Object value) {
		File file = getFile(key);
		file.getParentFile().mkdirs();
		try {
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
			try {
				out.writeObject(value);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			LogUtil.error(getTAG(), "write " + key + ": " + e);
		}
	}

	public void remove(String key) {
		getFile(key).delete();
	}
}
