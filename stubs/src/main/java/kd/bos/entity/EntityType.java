// Stand-in for the host platform's entity type (kd.bos): the open type of a bill, base data or entry, the common base
// of the main entity type and the entry type.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {

	public EntityType(String name, String registryPath) {
		super(name, registryPath);
	}
}
