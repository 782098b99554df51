// Stand-in for the host platform's time service (kd.bos): the server's today and now.
package kd.bos.servicehelper;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

public class TimeServiceHelper {

	/** Today, at the start of the day. */
	public static Date today() {
		return Date.from(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant());
	}

	public static Date now() {
		return new Date();
	}
}
