/*
 * Formats a Date with a caller-supplied SimpleDateFormat pattern, building a new formatter on
 * every call so no formatter is shared.
 */
package sms;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期工具类
 */
public class DateTUtils {
	/**
	 * 按格式输出日期
	 * 
	 * @param date
	 *            日期
	 * @param pattern
	 *            格式，如 yyyyMMddHHmmss
	 * @return 格式化后的日期
	 */
	public static String format(Date date, String pattern) {
		return new SimpleDateFormat(pattern).format(date);
	}
}
