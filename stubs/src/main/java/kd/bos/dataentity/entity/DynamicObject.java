// Stand-in for the host platform's data entity object (kd.bos): an in-memory record of an open type; setting a value
// adds the property to the type, and an unset value reads as the host's default for the property's kind. Names are
// read without regard to case, and a dotted name walks the referenced objects ("org.id", "material.masterid").
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject extends DataEntityBase {

	private final DynamicObjectType type;
	private final Map<String, Object> values = new HashMap<>();

	public DynamicObject(DynamicObjectType type) {
		this.type = type;
	}

	public DynamicObjectType getDataEntityType() {
		return type;
	}

	public DynamicObjectType getDynamicObjectType() {
		return type;
	}

	/** The primary key "id": zero until the object is saved, as for the host's long keys. */
	@Override
	public Object getPkValue() {
		Object pk = values.get("id");
		return pk == null ? Long.valueOf(0L) : pk;
	}

	public void setPkValue(Object pk) {
		set("id", pk);
	}

	public Object get(String name) {
		int dot = name.indexOf('.');
		if (dot > 0) {
			Object head = get(name.substring(0, dot));
			return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
		}
		String key = name.toLowerCase(Locale.ROOT);
		if ("id".equals(key)) {
			return getPkValue();
		}
		if (values.containsKey(key)) {
			return values.get(key);
		}
		return type.getDefaultValue(key);
	}

	public void set(String name, Object value) {
		type.getOrAddProperty(name, value).learn(value);
		values.put(name.toLowerCase(Locale.ROOT), value);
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

	public long getLong(String name) {
		Object value = get(name);
		return value == null ? 0L : ((Number) value).longValue();
	}

	public boolean getBoolean(String name) {
		Object value = get(name);
		return value != null && (Boolean) value;
	}

	public Date getDate(String name) {
		return (Date) get(name);
	}

	public ILocaleString getLocaleString(String name) {
		Object value = get(name);
		return value instanceof ILocaleString ? (ILocaleString) value : new LocaleString(value == null ? null : value.toString());
	}

	/** Whether the record's type has the property. */
	public boolean containsProperty(String name) {
		return type.getProperty(name) != null;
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
