// Stand-in for the host platform's main entity type (kd.bos): the open type of a bill or base data entity, with its
// fields by name and the app it belongs to (app.<entity>=<app id> in the app registry; the purchase app otherwise).
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Registry;

public class MainEntityType extends DynamicObjectType {

	public MainEntityType(String name) {
		super(name);
	}

	public Map<String, IDataEntityProperty> getFields() {
		Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
		getProperties().forEach(property -> fields.put(property.getName(), property));
		return fields;
	}

	public String getAppId() {
		String appId = Registry.get("app." + getName());
		return appId == null ? Registry.get("app.id") : appId;
	}
}
