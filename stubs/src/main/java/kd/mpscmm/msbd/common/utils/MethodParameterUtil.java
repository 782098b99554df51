// Replacement for the supply-chain base module's validator settings reader (kd.mpscmm.msbd): a validator's settings
// ("customparameter") are entries written ["key"] = "value", one after another.
package kd.mpscmm.msbd.common.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MethodParameterUtil {

	private static final Pattern ENTRY = Pattern.compile("\\[\\s*\"([^\"]*)\"\\s*\\]\\s*=\\s*\"([^\"]*)\"");

	/** The value of the key in the settings; null where it has none. */
	public static String getValue(String customParameter, String key) {
		if (customParameter == null) {
			return null;
		}
		Matcher entry = ENTRY.matcher(customParameter);
		while (entry.find()) {
			if (entry.group(1).equals(key)) {
				return entry.group(2);
			}
		}
		return null;
	}

	/** The property that the settings map the key to; the key itself where they map it to none. */
	public static String getProperytMappingValue(String customParameter, String key) {
		String value = getValue(customParameter, key);
		return value == null || value.isBlank() ? key : value;
	}
}
