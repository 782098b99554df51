// Stand-in for the host platform's time service (kd.bos): the server's today and now.
package kd.bos.servicehelper;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.TimeZone;

public class TimeServiceHelper {

	/** Today, at the start of the day. */
	public static Date today() {
		return Date.from(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant());
	}

	public static Date now() {
		return new Date();
	}

	/** The pattern the server writes a date and time with. */
	public static String getDateTimeFormatString() {
		return "yyyy-MM-dd HH:mm:ss";
	}

	/** The server's time zone. */
	public static SysTimeZone getSysTimeZone() {
		return new SysTimeZone();
	}

	public static class SysTimeZone {

		public TimeZone getTimeZone() {
			return TimeZone.getDefault();
		}
	}
}
