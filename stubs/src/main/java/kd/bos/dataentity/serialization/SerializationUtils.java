// Stand-in for the host platform's serialization utilities (kd.bos): values to and from JSON text; a whole number
// reads back as an integer where it fits one, else as a long (the host's ids).
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson2.JSON;

public final class SerializationUtils {

	private SerializationUtils() {
	}

	public static String toJsonString(Object value) {
		return JSON.toJSONString(value);
	}

	public static <T> T fromJsonString(String text, Class<T> type) {
		return JSON.parseObject(text, type);
	}
}
