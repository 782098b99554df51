// Stand-in for the host platform's dynamic entity type (kd.bos): an open type, made by its name on first use, that
// gains a property when a value is first set; an entry property's row type is made on first use too.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {

	private final String name;
	private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
	private final Map<String, DynamicObjectType> entryTypes = new HashMap<>();

	public DynamicObjectType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public DataEntityPropertyCollection getProperties() {
		return properties;
	}

	/** The property of this name, added to the type when it has none yet. */
	public DynamicProperty getOrAddProperty(String propertyName) {
		DynamicProperty property = (DynamicProperty) properties.get(propertyName);
		if (property == null) {
			property = new DynamicProperty(propertyName);
			properties.add(property);
		}
		return property;
	}

	/** The row type of the entry of this name, made on first use. */
	public DynamicObjectType getEntryType(String entryName) {
		return entryTypes.computeIfAbsent(entryName, DynamicObjectType::new);
	}
}
