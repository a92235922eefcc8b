/*
 * Builds IDs as a prefix plus an upper-cased random UUID: "ORDER" gives "ORD-" plus the UUID, "AB"
 * is kept as given with no hyphen added, and null gives "000-".
 */
package com.selmedex.mrhelper.common.utils;

import android.annotation.SuppressLint;

import java.util.UUID;

/**
 * 生成带前缀的唯一ID的工具类
 *
 */
public final class IDUtil {
	
	private IDUtil(){
		
	}
	
	@SuppressLint("DefaultLocale")
	public static String getNextID(String startWith){
		String prefix;
		if(startWith == null)
			prefix = "000-";
		else if(startWith.trim().length() > 4)
			prefix = startWith.trim().substring(0, 3) + "-";
		else	
			prefix = startWith;
		
		return prefix + UUID.randomUUID().toString().toUpperCase();
	}

	public static void main(String[] args) {
	}
}
