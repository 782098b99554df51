// Stand-in for the host platform's JSON utilities of kd.bos.util: JSON through fastjson.
package kd.bos.util;

import java.io.IOException;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;

public class JSONUtils {

	/** The value the JSON text stands for, of the type. */
	public static <T> T cast(String json, Class<T> type) throws IOException {
		try {
			return JSON.parseObject(json, type);
		} catch (JSONException | NumberFormatException e) {
			throw new IOException(e);
		}
	}

	public static String toString(Object value) {
		return JSON.toJSONString(value);
	}
}
