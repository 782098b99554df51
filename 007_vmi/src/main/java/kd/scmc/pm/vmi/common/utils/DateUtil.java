package kd.scmc.pm.vmi.common.utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * VMI日期工具: date formats of the VMI settlement (lot numbers to the millisecond, the steps of a settle log).
 */
public class DateUtil {

	/** The date to the millisecond, as a settle lot number is written. */
	public static String formatDateHasMs(Date date) {
		return getDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(date);
	}

	public static DateFormat getDateFormat(String pattern) {
		return new SimpleDateFormat(pattern);
	}
}
