/*
 * Converts time strings to second or millisecond values and formats times for display. The
 * string-to-millis methods accept "0" for the current time and return their result as a decimal
 * string. generateTimeStr picks one of three shared static formats by comparing the message's
 * calendar day with today and with yesterday. generatorTimeLengthForDisplay renders 52 as 52", 120
 * as 2' and 64 as 1'4".
 */
package com.selmedex.mrhelper.common.utils;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 时间处理工具类
 */
@SuppressLint("SimpleDateFormat")
public class TimeUtil {
	
	/**
	 * 把格式为HH:mm:ss的时间转换为秒数
	 */
	public static String getMills(String time){

		System.out.println("请输入时分秒，格式为hh:mi:ss");  
		  
	     // Expects "hh:mm:ss"; the two colon positions split hours, minutes and seconds, e.g.
	     // "01:02:03" gives 3600+120+3 = "3723". A string without two colons makes substring or
	     // parseInt throw.
	     int index1=time.indexOf(":");  
	      
	     int index2=time.indexOf(":",index1+1);  
	      
	     int hh=Integer.parseInt(time.substring(0, index1));//获取小时部分  
	      
	     int mi=Integer.parseInt(time.substring(index1+1,index2));//获取分钟部分  
	      
	     int ss=Integer.parseInt(time.substring(index2+1));//获取秒数部分
	      
	     System.out.println(hh*60*60+mi*60+ss);
	     
	     return hh*60*60+mi*60+ss+""; 
	}
	
	
	/**
	 * 返回该日期的毫秒值,以毫秒为单位返回，并转换为字符串
	 * @param dateStr 以yyyy-MM-dd的形式表示的日期，"0"表示当前时间
	 * @return
	 */
	public static String getDateMills(String dateStr){
		long currDayMills = 0;
		// A null argument throws here; an unparseable date leaves the value at 0, so the result is
		// "0".
		if(dateStr.equals("0")){
			currDayMills = System.currentTimeMillis();
		}else{
			try {
				currDayMills = formatterDate.parse(dateStr).getTime();
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		
		LogUtil.debug("获取该日期的毫秒值", dateStr+"  >>>>>>>  "+currDayMills );
		return String.valueOf(currDayMills);
	}
	
	/**
	 * 返回该时间的毫秒值,以毫秒为单位返回，并转换为字符串
	 * @param dateStr 以yyyy-MM-dd HH:mm ss的形式表示的时间，"0"表示当前时间
	 * @return
	 */
	public static String getTimeMills(String dateStr){
		long currDayMills = 0;
		if(dateStr.equals("0")){
			currDayMills = System.currentTimeMillis();
		}else{
			try {
				// Parses with the pattern "yyyy-MM-dd HH:mm ss", which has a space, not a colon,
				// before the seconds; a parse failure also yields "0".
				currDayMills = formatterDate2.parse(dateStr).getTime();
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		
		LogUtil.debug("获取该时间的毫秒值", dateStr+"  >>>>>>>  "+currDayMills );
		return String.valueOf(currDayMills);
	}
	
	
	// 日期格式，用于筛选今天或昨天的消息在时间轴上展示
	private static SimpleDateFormat formatterDate = new SimpleDateFormat("yyyy-MM-dd");
	private static SimpleDateFormat formatterDate2 = new SimpleDateFormat("yyyy-MM-dd HH:mm ss");
	/**
	 * Characters other than ASCII letters are copied literally by SimpleDateFormat, so 昨天 and 月/日
	 * appear as-is in the output.
	 */
	private static SimpleDateFormat formatterYesterday = new SimpleDateFormat("昨天 HH:mm");
	private static SimpleDateFormat formatterEarly = new SimpleDateFormat("MM月dd日 HH:mm");
	private static SimpleDateFormat formatterToday = new SimpleDateFormat("HH:mm");// 当天消息只需要显示时间
	
	
	/**
	 * 根据当前消息的时间获取时间字符串
	 * 
	 * @param msgTime
	 * @return
	 */
	public static String generateTimeStr(long msgTime) {
		// 获取日历对象，用于获得当前的年，月，日等
		Calendar calNow = Calendar.getInstance();
		// 设置日历对象的时间为当前消息的时间
		Calendar calMsg = Calendar.getInstance();
		calMsg.setTimeInMillis(msgTime);
		Calendar calYesterday = Calendar.getInstance();
		// Calendar.add rolls back across month and year boundaries, so on 1 January the message is
		// compared against 31 December of the previous year.
		calYesterday.add(Calendar.DAY_OF_MONTH, -1);
		String timeStr;
		// 若当前消息的日期与现在的(实时)日期相同
		if (calNow.get(Calendar.YEAR) == calMsg.get(Calendar.YEAR) && calNow.get(Calendar.DAY_OF_YEAR) == calMsg.get(Calendar.DAY_OF_YEAR)) {
			// 返回当天消息时间的值(时~分)
			timeStr = formatterToday.format(new Date(msgTime));
		} 
		// 若当前消息的日期与现在的(实时)日期相差一天(说明是昨天)
		else if(calYesterday.get(Calendar.YEAR) == calMsg.get(Calendar.YEAR) && calYesterday.get(Calendar.DAY_OF_YEAR) == calMsg.get(Calendar.DAY_OF_YEAR)) {
			// 返回昨天消息时间的值(昨天~时~分)
			timeStr = formatterYesterday.format(new Date(msgTime));
		}
		// 若当前消息的日期为先前（例如3天前）
		else {
			// 返回某日消息时间的值(某月某日~时~分)
			timeStr = formatterEarly.format(new Date(msgTime));
		}
		
		return timeStr;
	}
	
	/**
	 * 获取语音消息显示的时长：
	 * @param seconds 传入的语音长度值
	 * @return 显示语音长度，如：52"
	 */
	public static String generatorTimeLengthForDisplay(int seconds) {
		// 若传入的时间长度值 小于 60 (即小于一分钟)
		if(seconds < 60){
			// 显示语音长度，注意：如：52"  此处还需要禁止传入非数字或浮点型的参数，否则可能导致程序不能正常运行
			return seconds + "\"";
		}
		// 若传入的时间为 60*n秒，即大于1分钟，且整分钟的数值(例如 64秒，那么就不存在整分钟)
		// (64%60=4,即当秒跟整分钟的模不等于0的时候则进入else，意思为：若大于60秒则会同时显示分和秒) 
		else if(seconds % 60 == 0){
			// 显示语音长度
			return seconds/60 + "'";
		}
		// 当秒跟整分钟的模不等于0的时候则进入此位置，即大于60秒则会同时显示分和秒
		else{
			// 计算秒的模
			int mod = seconds%60;
			// 显示语音长度
			return ((seconds-mod)/60) + "'" +  mod + "\"";
		}
	}
}
