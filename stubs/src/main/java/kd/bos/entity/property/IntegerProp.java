// Stand-in for the host platform's integer property (kd.bos): a field the app registry declares an integer.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class IntegerProp extends DynamicProperty {

	public IntegerProp(String name) {
		super(name);
	}
}
