// Stand-in for the host platform's field property (kd.bos): an integer field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class IntegerProp extends DynamicProperty {

	public IntegerProp(String name) {
		super(name);
	}
}
