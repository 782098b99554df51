package kd.scmc.pm.common.om.utils;

/**
 * 长整型工具: whether a value is an id, a long other than zero.
 */
public class LongUtils {

	private LongUtils() {
	}

	/** Whether the value is a number or its digits, other than zero. */
	public static boolean isValidLong(Object value) {
		if (value instanceof Number) {
			return ((Number) value).longValue() != 0L;
		}
		return value != null && value.toString().trim().matches("-?\\d{1,19}") && Long.parseLong(value.toString().trim()) != 0L;
	}
}
