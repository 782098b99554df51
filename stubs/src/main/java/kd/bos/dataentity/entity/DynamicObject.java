// Stand-in for the host platform's data entity object (kd.bos): an in-memory record of an open type; setting a value
// adds the property to the type, and an unset value reads as the host's default for the property's kind.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DynamicObject {

	private final DynamicObjectType type;
	private final Map<String, Object> values = new HashMap<>();

	public DynamicObject(DynamicObjectType type) {
		this.type = type;
	}

	public DynamicObjectType getDataEntityType() {
		return type;
	}

	public Object getPkValue() {
		return get("id");
	}

	public Object get(String name) {
		if (values.containsKey(name)) {
			return values.get(name);
		}
		DynamicProperty property = (DynamicProperty) type.getProperties().get(name);
		return property == null ? null : property.getDefaultValue();
	}

	public void set(String name, Object value) {
		type.getOrAddProperty(name).learn(value);
		values.put(name, value);
	}

	public BigDecimal getBigDecimal(String name) {
		Object value = get(name);
		if (value == null) {
			return BigDecimal.ZERO;
		}
		return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
	}

	public String getString(String name) {
		Object value = get(name);
		return value == null ? "" : value.toString();
	}

	public int getInt(String name) {
		Object value = get(name);
		return value == null ? 0 : ((Number) value).intValue();
	}

	public boolean getBoolean(String name) {
		Object value = get(name);
		return value != null && (Boolean) value;
	}

	public DynamicObject getDynamicObject(String name) {
		return (DynamicObject) get(name);
	}

	/** The entry of this name; an entry never set is made empty, with its row type, on first use. */
	public DynamicObjectCollection getDynamicObjectCollection(String name) {
		Object value = get(name);
		if (value == null) {
			DynamicObjectCollection entry = new DynamicObjectCollection(type.getEntryType(name));
			set(name, entry);
			return entry;
		}
		return (DynamicObjectCollection) value;
	}
}
