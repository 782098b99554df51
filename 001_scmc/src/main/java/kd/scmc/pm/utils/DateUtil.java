package kd.scmc.pm.utils;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Date;

/**
 * 日期工具: the bounds of days.
 */
public class DateUtil {

	/**
	 * The start of the date's day (00:00:00.000), or, with end, its end (23:59:59.999).
	 */
	public static Date getStartOrEndDate(Date date, boolean end) {
		LocalDate day = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
		return Date.from(day.atTime(end ? LocalTime.MAX : LocalTime.MIN).atZone(ZoneId.systemDefault()).toInstant());
	}
}
