// Stand-in for the host platform's text utilities (kd.bos).
package kd.bos.dataentity.utils;

public class StringUtils {

	public static boolean isBlank(String text) {
		return text == null || text.isBlank();
	}

	/** Whether the value is null or its text blank. */
	public static boolean isBlank(Object value) {
		return value == null || value.toString().isBlank();
	}

	public static boolean isNotBlank(String text) {
		return !isBlank(text);
	}

	public static boolean isEmpty(String text) {
		return text == null || text.isEmpty();
	}

	public static boolean isNotEmpty(String text) {
		return !isEmpty(text);
	}

	public static boolean equals(String left, String right) {
		return left == null ? right == null : left.equals(right);
	}

	public static String strip(String text) {
		return text == null ? null : text.strip();
	}

	/** The text without the given characters at either end. */
	public static String strip(String text, String stripChars) {
		return org.apache.commons.lang3.StringUtils.strip(text, stripChars);
	}

	public static boolean isNotBlank(Object value) {
		return !isBlank(value);
	}
}
