// Stand-in for the host platform's field property (kd.bos): a yes/no field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BooleanProp extends DynamicProperty {

	public BooleanProp(String name) {
		super(name);
	}
}
