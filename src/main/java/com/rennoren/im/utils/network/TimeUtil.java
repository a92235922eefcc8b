/*
 * Formats message timestamps relative to the current day and renders second counts as minutes and
 * seconds. It also converts date strings to epoch milliseconds and to whole-day differences. The
 * message formatters are static and shared, and use the default locale and time zone.
 */
package com.rennoren.im.utils.network;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public class TimeUtil {
	private static SimpleDateFormat formatterYesterday = new SimpleDateFormat("昨天 HH:mm");
	private static SimpleDateFormat formatterEarly = new SimpleDateFormat("MM月dd日 HH:mm");
	private static SimpleDateFormat formatterToday = new SimpleDateFormat("HH:mm");
	
	public static String generateTimeStr(long msgTime) {
		String timeStr;
		
		Calendar calNow = Calendar.getInstance();
		Calendar calMsg = Calendar.getInstance();
		calMsg.setTimeInMillis(msgTime);
		Calendar calYesterday = Calendar.getInstance();
		// Comparing year together with day of year handles a year boundary, e.g. on January 1
		// yesterday is December 31 of the prior year.
		calYesterday.add(Calendar.DAY_OF_YEAR, -1);
		
		if (calNow.get(Calendar.YEAR) == calMsg.get(Calendar.YEAR)
				&& calNow.get(Calendar.DAY_OF_YEAR) == calMsg.get(Calendar.DAY_OF_YEAR)) {
			timeStr = formatterToday.format(new Date(msgTime));
		} else if (calYesterday.get(Calendar.YEAR) == calMsg.get(Calendar.YEAR)
				&& calYesterday.get(Calendar.DAY_OF_YEAR) == calMsg.get(Calendar.DAY_OF_YEAR)) {
			// yesterday
			timeStr = formatterYesterday.format(new Date(msgTime));		
		} else {
			// Any other day, whether older or in the future, shows month and day with no year.
			timeStr = formatterEarly.format(new Date(msgTime));
		}
		
        return timeStr;
    }

    public static String generatorTimeLengthForDisplay(int time) {
    	// Traced: 45 gives 45", 120 gives 2', and 135 gives (135-15)/60=2, so 2'15".
    	return time < 60 ? time + "\"" : time % 60 == 0 ? time/60 + "\'" : ((time-time%60)/60) + "\'" + time%60 + "\"";
    }
	
	
	public static long getLongTime(String stringTime) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = null;
		long time = 0;
		try {
			// On a parse failure the method returns 0.
			date = sdf.parse(stringTime);
			time = date.getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return time;
	}

	
	public static int getDays(long sTime, long eTime) {
		// Integer division truncates toward zero, so a 47-hour span gives 1 and a negative span
		// gives a negative count.
		return (int) ((eTime - sTime) / (1000*60*60*24));
	}
	
	public static String getDays(String startDate, String endDate) {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");// 设置日期格式
		long st = 0;
		long et = 0;
		try {
			// If endDate fails to parse, both values stay 0 and the result is "0". If only
			// startDate fails, st stays 0 and the count runs from the epoch.
			et = df.parse(endDate).getTime();
			st = df.parse(startDate).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return getDays(st, et)+"";
	}
}
