// Stand-in for the host platform's report filter (kd.bos): named filter values.
package kd.bos.entity.report;

import java.util.LinkedHashMap;
import java.util.Map;

public class FilterInfo {

	private final Map<String, Object> items = new LinkedHashMap<>();

	public void addFilterItem(String name, Object value) {
		items.put(name, value);
	}

	public Object getValue(String name) {
		return items.get(name);
	}

	public Map<String, Object> getFilterItems() {
		return items;
	}
}
