// Stand-in for the host platform's distributed-transaction answer of named values (kd.bos).
package kd.bos.kdtx.common.invoke;

import java.util.LinkedHashMap;
import java.util.Map;

public class CommonDtxResponse extends DtxResponse {

	private final Map<String, Object> values = new LinkedHashMap<>();

	public void put(String key, Object value) {
		values.put(key, value);
	}

	public Object get(String key) {
		return values.get(key);
	}
}
