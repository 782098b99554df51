// Stand-in for the host platform's report filter (kd.bos): named filter values, read as the kind asked; a
// reference holds its record, a multi-select reference the collection of its records.
package kd.bos.entity.report;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Values;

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

	/** Adds an item with its compare type, as a filter from another form brings it. */
	public void addFilterItem(String name, Object value, String compareType) {
		items.put(name, value);
	}

	public boolean containProp(String name) {
		return items.containsKey(name);
	}

	public String getString(String name) {
		Object value = items.get(name);
		return value == null ? null : value.toString();
	}

	public Date getDate(String name) {
		return (Date) items.get(name);
	}

	public BigDecimal getBigDecimal(String name) {
		return Values.toBigDecimal(items.get(name));
	}

	/** False where the item is unset. */
	public boolean getBoolean(String name) {
		Object value = items.get(name);
		return value instanceof Boolean ? (Boolean) value : value != null && "true".equalsIgnoreCase(value.toString());
	}

	public DynamicObject getDynamicObject(String name) {
		return (DynamicObject) items.get(name);
	}

	public DynamicObjectCollection getDynamicObjectCollection(String name) {
		return (DynamicObjectCollection) items.get(name);
	}
}
