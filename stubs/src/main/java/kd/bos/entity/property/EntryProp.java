// Stand-in for the host platform's entry property (kd.bos): a property whose value is the rows of an entry; a new
// bill starts with one empty row of it.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryProp extends DynamicProperty {

	public EntryProp(String name) {
		super(name);
	}

	/** The key of the entry: its name. */
	public String getKeyFieldId() {
		return getName();
	}

	public int getDefaultRows() {
		return 1;
	}

	/** The type of the entry's rows. */
	public DynamicObjectType getDynamicCollectionItemPropertyType() {
		return ((DynamicObjectType) getParent()).getEntryType(getName());
	}
}
