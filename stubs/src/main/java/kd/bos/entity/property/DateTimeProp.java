// Stand-in for the host platform's date property (kd.bos): a field the app registry declares a date.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DateTimeProp extends DynamicProperty {

	public DateTimeProp(String name) {
		super(name);
	}
}
