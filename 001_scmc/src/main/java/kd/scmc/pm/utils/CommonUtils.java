package kd.scmc.pm.utils;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

/**
 * 通用工具: checks shared by the purchase plug-ins.
 */
public class CommonUtils {

	/**
	 * Whether the value holds nothing: null, blank text, or an empty collection, map or array.
	 */
	public static boolean isNull(Object value) {
		if (value == null) {
			return true;
		} else if (value instanceof String) {
			return ((String) value).isBlank();
		} else if (value instanceof Collection) {
			return ((Collection<?>) value).isEmpty();
		} else if (value instanceof Map) {
			return ((Map<?, ?>) value).isEmpty();
		} else if (value.getClass().isArray()) {
			return Array.getLength(value) == 0;
		}
		return false;
	}
}
