// Stand-in for the host platform's serialization utilities (kd.bos): values to and from JSON text, whole numbers read
// back as longs, as the host's ids are.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONReader;

public final class SerializationUtils {

	private SerializationUtils() {
	}

	public static String toJsonString(Object value) {
		return JSON.toJSONString(value);
	}

	public static <T> T fromJsonString(String text, Class<T> type) {
		return JSON.parseObject(text, type, JSONReader.Feature.UseLongForInts);
	}
}
