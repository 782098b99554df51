// Stand-in for the host platform's distributed-transaction parameter (kd.bos): the named values a transaction
// service is called with.
package kd.bos.kdtx.common;

import java.util.LinkedHashMap;
import java.util.Map;

public class CommonParam {

	private final Map<String, Object> values = new LinkedHashMap<>();

	public void put(String key, Object value) {
		values.put(key, value);
	}

	public Map<String, Object> getAll() {
		return values;
	}
}
