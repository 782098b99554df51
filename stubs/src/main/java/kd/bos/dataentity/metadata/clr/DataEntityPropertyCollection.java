// Stand-in for the host platform's property collection of an entity type (kd.bos): the properties in the order the
// type gained them, found by name.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {

	private static final long serialVersionUID = 1L;

	public IDataEntityProperty get(String name) {
		for (IDataEntityProperty property : this) {
			if (property.getName().equals(name)) {
				return property;
			}
		}
		return null;
	}

	/** Whether the type has a property of the name. */
	public boolean containsKey(String name) {
		return get(name) != null;
	}
}
