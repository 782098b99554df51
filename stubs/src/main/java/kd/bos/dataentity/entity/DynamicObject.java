// Stand-in for the host platform's data entity object (kd.bos): an in-memory record of an open type; setting a value
// adds the property to the type, and an unset value reads as the host's default for the property's kind. Names are
// read without regard to case, and a dotted name walks the referenced objects ("org.id", "material.masterid") unless
// the object holds a value under the whole name (a query row's "billentry.id").
// A declared reference field's id is read and set as "<field>_id": setting it sets the field to the stored record;
// so does setting the field of an entity's record (not a query row) to the id of a stored record.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.host.DataStore;
import kd.bos.host.Registry;

public class DynamicObject extends DataEntityBase {

	private final DynamicObjectType type;
	private final Map<String, Object> values = new HashMap<>();
	private Object parent;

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
		if (dot > 0 && !values.containsKey(name.toLowerCase(Locale.ROOT))) {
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
		if (key.endsWith("_id") && baseEntity(key) != null) {
			Object reference = get(key.substring(0, key.length() - 3));
			return reference instanceof DynamicObject ? ((DynamicObject) reference).getPkValue() : Long.valueOf(0L);
		}
		return type.getDefaultValue(key);
	}

	/**
	 * Sets a property; a dotted name sets it on the referenced object, and "field.id" makes the field refer to the
	 * record of that id (of the field's base data entity, where the type knows it); a dotted name that refers to no
	 * object is a value of its own (a query row's "billentry.qty").
	 */
	public void set(String name, Object value) {
		String key = name.toLowerCase(Locale.ROOT);
		if (key.endsWith("_id") && baseEntity(key) != null) {
			set(key.substring(0, key.length() - 3), value == null ? null : DataStore.find(baseEntity(key), value));
			return;
		}
		int dot = name.lastIndexOf('.');
		if (dot > 0) {
			String head = name.substring(0, dot);
			if ("id".equalsIgnoreCase(name.substring(dot + 1)) && !head.contains(".")) {
				set(head, reference(head, value));
				return;
			} else if (get(head) instanceof DynamicObject) {
				((DynamicObject) get(head)).set(name.substring(dot + 1), value);
				return;
			}
		}
		if (value instanceof Long && type instanceof EntityType && baseEntity(key + "_id") != null) {
			DynamicObject record = DataStore.find(baseEntity(key + "_id"), value);
			value = record == null ? value : record;
		}
		type.getOrAddProperty(name, value).learn(value);
		values.put(key, value);
	}

	/** The base data entity of the reference field whose id the name ("<field>_id") stands for; null for none. */
	private String baseEntity(String idName) {
		String field = idName.substring(0, idName.length() - 3);
		Object property = type.getProperty(field);
		return property instanceof BasedataProp ? ((BasedataProp) property).getBaseEntityId()
				: Registry.get("field.*." + field);
	}

	private DynamicObject reference(String field, Object pk) {
		if (pk == null) {
			return null;
		}
		DynamicProperty property = type.getProperty(field);
		String entity = property instanceof kd.bos.entity.property.BasedataProp
				? ((kd.bos.entity.property.BasedataProp) property).getBaseEntityId()
				: get(field) instanceof DynamicObject ? ((DynamicObject) get(field)).getDataEntityType().getName() : null;
		DynamicObject record = entity == null ? null : kd.bos.host.DataStore.find(entity, pk);
		if (record == null) {
			record = new DynamicObject(new DynamicObjectType(entity == null ? field : entity));
			record.set("id", pk);
		}
		return record;
	}

	public Object get(IDataEntityProperty property) {
		return get(property.getName());
	}

	public void set(IDataEntityProperty property, Object value) {
		set(property.getName(), value);
	}

	/** The object this one is a row of; null for a bill. */
	public Object getParent() {
		return parent;
	}

	public void setParent(Object parent) {
		this.parent = parent;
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

	/** A number held as a number or as its text. */
	public int getInt(String name) {
		Object value = get(name);
		return value == null || "".equals(value) ? 0 : value instanceof Number ? ((Number) value).intValue()
				: Integer.parseInt(value.toString().trim());
	}

	public long getLong(String name) {
		Object value = get(name);
		return value == null || "".equals(value) ? 0L : value instanceof Number ? ((Number) value).longValue()
				: Long.parseLong(value.toString().trim());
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

	/** The record's state: from the database once it has been stored, and so has an id. */
	public DataEntityState getDataEntityState() {
		Object pk = getPkValue();
		return new DataEntityState(!(pk instanceof Number && ((Number) pk).longValue() == 0L));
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
			DynamicObjectCollection entry = new DynamicObjectCollection(type.getEntryType(name), this);
			set(name, entry);
			return entry;
		}
		return (DynamicObjectCollection) value;
	}

	public BigDecimal getBigDecimal(IDataEntityProperty property) {
		return getBigDecimal(property.getName());
	}
}
