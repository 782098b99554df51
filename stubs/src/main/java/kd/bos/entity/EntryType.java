// Stand-in for the host platform's entry type (kd.bos): the open row type of an entry, with its fields by name.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class EntryType extends EntityType {

	public EntryType(String name, String registryPath) {
		super(name, registryPath);
	}

	public Map<String, IDataEntityProperty> getFields() {
		Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
		getProperties().forEach(property -> fields.put(property.getName(), property));
		return fields;
	}
}
