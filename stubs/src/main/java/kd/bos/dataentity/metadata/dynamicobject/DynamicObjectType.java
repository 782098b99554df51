// Stand-in for the host platform's dynamic entity type (kd.bos): an open type, made by its name on first use, that
// gains a property when a value is first set; an entry property's row type is made on first use too. Property
// names are kept in lower case, as the host reads them without regard to case. A reference field that the app
// registry declares (field.<entity>[.<entry>].<field>=<base data entity>) is a base data property from the start,
// and a field whose kind it declares (type.<entity>[.<entry>].<field> or, but for such a reference, type.*.<field>:
// boolean, decimal, integer, long, text, date; integer and date fields get the host's integer and date properties;
// mulbasedata with the field's base data entity makes a multi-select reference; combo, a drop-down list, reads as null) reads as that
// kind's default before any value is set, whatever kind of value the field holds elsewhere; the fields the registry lists for the
// type (fields.<entity>[.<entry>]) are its properties from the start.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.entity.EntryType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.host.Registry;

public class DynamicObjectType implements IDataEntityType {

	private final String name;
	private final String registryPath;
	private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
	private final Map<String, DynamicObjectType> entryTypes = new HashMap<>();

	public DynamicObjectType(String name) {
		this(name, name);
	}

	protected DynamicObjectType(String name, String registryPath) {
		this.name = name;
		this.registryPath = registryPath;
		String prefix = "field." + registryPath + ".";
		for (String field : Registry.keysUnder(prefix)) {
			if (!field.contains(".")) {
				String key = field.toLowerCase(Locale.ROOT);
				DynamicProperty property = "mulbasedata".equals(kind(key))
						? new MulBasedataProp(key, Registry.get(prefix + field))
						: new BasedataProp(key, Registry.get(prefix + field));
				property.setParent(this);
				properties.add(property);
			}
		}
		for (String field : Registry.list("fields." + registryPath)) {
			getOrAddProperty(field);
		}
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public DataEntityPropertyCollection getProperties() {
		return properties;
	}

	public DynamicProperty getProperty(String propertyName) {
		return (DynamicProperty) properties.get(propertyName.toLowerCase(Locale.ROOT));
	}

	/** What the property of this name reads as while unset: its kind's default. */
	public Object getDefaultValue(String propertyName) {
		DynamicProperty property = getProperty(propertyName);
		String key = propertyName.toLowerCase(Locale.ROOT);
		String kind = kind(key);
		if (kind == null) {
			return property == null ? null : property.getDefaultValue();
		}
		switch (kind) {
		case "boolean":
			return Boolean.FALSE;
		case "decimal":
			return java.math.BigDecimal.ZERO;
		case "integer":
			return 0;
		case "long":
			return 0L;
		case "text":
			return "";
		default:
			return null;
		}
	}

	/** The property of this name, added to the type when it has none yet. */
	public DynamicProperty getOrAddProperty(String propertyName) {
		return getOrAddProperty(propertyName, null);
	}

	/**
	 * The property of this name, added when the type has none yet, of the kind of the value first set (an entry's
	 * rows, a record of base data, a decimal, text, long, date or yes/no) or of the kind the registry declares; a
	 * property of no kind yet takes the kind of the first value that is not null.
	 */
	public DynamicProperty getOrAddProperty(String propertyName, Object value) {
		String key = propertyName.toLowerCase(Locale.ROOT);
		DynamicProperty property = (DynamicProperty) properties.get(key);
		if (property == null || property.getClass() == DynamicProperty.class && value != null) {
			DynamicProperty typed = newProperty(key, value);
			typed.setParent(this);
			if (property == null) {
				properties.add(typed);
			} else {
				typed.learn(value);
				properties.set(properties.indexOf(property), typed);
			}
			property = typed;
		}
		return property;
	}

	private DynamicProperty newProperty(String key, Object value) {
		String kind = kind(key);
		if (value instanceof MulBasedataDynamicObjectCollection) {
			return new DynamicProperty(key);
		} else if (value instanceof DynamicObjectCollection) {
			return new EntryProp(key);
		} else if (value instanceof DynamicObject) {
			return new BasedataProp(key, ((DynamicObject) value).getDataEntityType().getName());
		} else if (value instanceof java.math.BigDecimal || "decimal".equals(kind)) {
			return new DecimalProp(key);
		} else if (value instanceof String || "text".equals(kind)) {
			return new TextProp(key);
		} else if (value instanceof Long || "long".equals(kind)) {
			return new LongProp(key);
		} else if (value instanceof java.util.Date || "date".equals(kind)) {
			return new DateProp(key);
		} else if (value instanceof Boolean || "boolean".equals(kind)) {
			return new BooleanProp(key);
		} else if (value instanceof Integer || "integer".equals(kind)) {
			return new IntegerProp(key);
		}
		return new DynamicProperty(key);
	}

	/** The property of this name, found on this type, else on the row types of its entries; null where none has it. */
	public IDataEntityProperty findProperty(String propertyName) {
		DynamicProperty property = getProperty(propertyName);
		if (property != null) {
			return property;
		}
		for (DynamicObjectType entryType : entryTypes.values()) {
			IDataEntityProperty found = entryType.findProperty(propertyName);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * The kind the app registry gives the field of this type (type.<path>.<field>), else every entity's field unless
	 * the field is a reference declared for this type.
	 */
	private String kind(String key) {
		String kind = Registry.get("type." + registryPath + "." + key);
		return kind != null || Registry.get("field." + registryPath + "." + key) != null ? kind
				: Registry.get("type.*." + key);
	}

	/** The row type of the entry of this name, made on first use. */
	public DynamicObjectType getEntryType(String entryName) {
		String key = entryName.toLowerCase(Locale.ROOT);
		return entryTypes.computeIfAbsent(key, entry -> new EntryType(entry, registryPath + "." + entry));
	}

	@Override
	public String toString() {
		return name;
	}

	/** The table that holds the type's records: in the stand-in, its name. */
	public String getAlias() {
		return name;
	}
}
