// Stand-in for the host platform's main entity type (kd.bos): the open type of a bill or base data entity, with its
// fields by name and the app it belongs to (app.<entity>=<app id> in the app registry; the purchase app otherwise).
// Its entries are the entry properties it has and those the registry names (entries.<entity>); the fields of all of
// them are found by name, each knowing the type it belongs to.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.host.Registry;
import kd.bos.dataentity.entity.LocaleString;

public class MainEntityType extends EntityType {

	public MainEntityType(String name) {
		super(name, name);
	}

	public Map<String, IDataEntityProperty> getFields() {
		Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
		getProperties().forEach(property -> fields.put(property.getName(), property));
		return fields;
	}

	/** The fields of the entity and of its entries' rows (not the entries), by name; an entry's where both have one. */
	public Map<String, IDataEntityProperty> getAllFields() {
		Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
		getProperties().stream().filter(property -> !(property instanceof EntryProp))
				.forEach(property -> fields.put(property.getName(), property));
		for (EntityType entry : getAllEntities().values()) {
			entry.getProperties().stream().filter(property -> !(property instanceof EntryProp))
					.forEach(property -> fields.put(property.getName(), property));
		}
		return fields;
	}

	/** The entity's entries' row types by the entries' names. */
	public Map<String, EntityType> getAllEntities() {
		Map<String, EntityType> entries = new LinkedHashMap<>();
		for (String entry : Registry.list("entries." + getName())) {
			entries.put(entry, (EntityType) getEntryType(entry));
		}
		getProperties().stream().filter(property -> property instanceof EntryProp)
				.forEach(property -> entries.put(property.getName(), (EntityType) getEntryType(property.getName())));
		return entries;
	}

	/** The field of this name: the entity's own, else an entry's. */
	@Override
	public IDataEntityProperty findProperty(String propertyName) {
		IDataEntityProperty property = getProperty(propertyName);
		return property != null ? property : getAllFields().get(propertyName.toLowerCase(java.util.Locale.ROOT));
	}

	public String getAppId() {
		String appId = Registry.get("app." + getName());
		return appId == null ? Registry.get("app.id") : appId;
	}

	/** The entity's name shown to users: name.<entity> in the registry, else its number. */
	public LocaleString getDisplayName() {
		String name = Registry.get("name." + getName());
		return new LocaleString(name == null ? getName() : name);
	}
}
