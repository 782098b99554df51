// Stand-in for the host platform's object-relational mapper (kd.bos): new objects of an entity's type.
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.MetadataServiceHelper;

public class ORM {

	public static ORM create() {
		return new ORM();
	}

	/** A new, unsaved object of the entity. */
	public DynamicObject newDynamicObject(String entityName) {
		return new DynamicObject(MetadataServiceHelper.getDataEntityType(entityName));
	}
}
