package kd.scmc.pm.utils;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具: the bounds of a day or a year in the server's time zone, and dates to and from local dates. A null date
 * gives null.
 */
public class DateUtil {

	/** The first second of the date's day (00:00:00), or its last (23:59:59) where isEnd; the milliseconds kept. */
	public static Date getStartOrEndDate(Date date, boolean isEnd) {
		if (date == null) {
			return null;
		}
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, isEnd ? 23 : 0);
		cal.set(Calendar.MINUTE, isEnd ? 59 : 0);
		cal.set(Calendar.SECOND, isEnd ? 59 : 0);
		return cal.getTime();
	}

	/** The start of the date's day, 00:00:00.000. */
	public static Date getStartOfDay(Date date) {
		return date == null ? null : localDateToDate(dateToLocalDate(date));
	}

	/** The end of the date's day, 23:59:59.999. */
	public static Date getEndOfDay(Date date) {
		return date == null ? null : new Date(localDateToDate(dateToLocalDate(date).plusDays(1)).getTime() - 1L);
	}

	/** The first day of the year. */
	public static LocalDate getStartOfYear(int year) {
		return LocalDate.of(year, 1, 1);
	}

	public static LocalDate dateToLocalDate(Date date) {
		return date == null ? null : date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
	}

	/** The start of the local date's day. */
	public static Date localDateToDate(LocalDate date) {
		return date == null ? null : Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
	}

	/** The date's day, its time of day dropped. */
	public static Date getDate(Date date) {
		return getStartOfDay(date);
	}
}
