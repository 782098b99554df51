// Stand-in for the host platform's time service (kd.bos): the time of this machine.
package kd.bos.servicehelper;

import java.util.Date;

public class TimeServiceHelper {

	public static Date now() {
		return new Date();
	}
}
