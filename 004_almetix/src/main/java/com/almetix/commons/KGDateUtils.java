package com.almetix.commons;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * 日期工具
 */
public class KGDateUtils {

	private static final String DATE = "yyyy-MM-dd";

	private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";

	private static final String TIME_STAMP = "yyyyMMddHHmmss";

	private static final TimeZone GMT = TimeZone.getTimeZone("GMT");

	public static String date(Date date) {
		return format(date, DATE);
	}

	public static String dateTime(Date date) {
		return format(date, DATE_TIME);
	}

	public static String format(Date date, String pattern) {
		return new SimpleDateFormat(pattern).format(date);
	}

	public static String format2GMTTime(Date date, String pattern) {
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setTimeZone(GMT);
		return format.format(date);
	}

	public static Date parse2Date(String date, String pattern) {
		return parse(date, new SimpleDateFormat(pattern));
	}

	/**
	 * 解析以Z结尾的UTC时间：yyyyMMddHHmmssZ 或 yyMMddHHmmssZ
	 */
	public static Date parseZ2Date(String date) {
		String time = date.substring(0, date.length() - 1);
		SimpleDateFormat format = new SimpleDateFormat(time.length() == 12 ? "yyMMddHHmmss" : TIME_STAMP);
		format.setTimeZone(GMT);
		return parse(time, format);
	}

	/**
	 * 解析yyyyMMddHHmmssGMT+00:00格式的时间
	 */
	public static Date parseGMT2Date(String date) {
		return parse(date, new SimpleDateFormat("yyyyMMddHHmmssz"));
	}

	public static int compareDate(Date date1, Date date2) {
		return date1.compareTo(date2);
	}

	/**
	 * yyyyMMddHHmmss 转为 yyyy-MM-dd HH:mm:ss
	 */
	public static String getDate(String timeStamp) {
		return dateTime(parse2Date(timeStamp, TIME_STAMP));
	}

	/**
	 * yyyy-MM-dd HH:mm:ss 格式的时间加("add")或减("sub")若干小时
	 */
	public static String dealHour(String date, String operation, int hours) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(parse2Date(date, DATE_TIME));
		calendar.add(Calendar.HOUR_OF_DAY, "sub".equals(operation) ? -hours : hours);
		return dateTime(calendar.getTime());
	}

	/**
	 * yyyy-MM-dd HH:mm:ss 转为 yyyyMMddHHmmss
	 */
	public static String toTimeStamp(String date) {
		return format(parse2Date(date, DATE_TIME), TIME_STAMP);
	}

	private static Date parse(String date, SimpleDateFormat format) {
		try {
			return format.parse(date);
		} catch (ParseException e) {
			throw new RuntimeException(e);
		}
	}
}
