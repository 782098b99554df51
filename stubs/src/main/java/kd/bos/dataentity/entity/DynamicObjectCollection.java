// Stand-in for the host platform's entry collection (kd.bos): the rows of an entry, all of one row type, held by the
// object (a bill or an entry row) whose entry it is. A row added with addNew is numbered (seq) after the rows before
// it, as the host numbers entry rows.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

	private static final long serialVersionUID = 1L;

	private final DynamicObjectType rowType;
	private final Object parent;

	public DynamicObjectCollection(DynamicObjectType rowType) {
		this(rowType, null);
	}

	public DynamicObjectCollection(DynamicObjectType rowType, Object parent) {
		this.rowType = rowType;
		this.parent = parent;
	}

	/** Rows of no particular type, as a list the code fills itself. */
	public DynamicObjectCollection() {
		this(new DynamicObjectType("rows"));
	}

	/** The object whose entry this is; null for rows that no object holds. */
	public Object getParent() {
		return parent;
	}

	public DynamicObjectType getDynamicObjectType() {
		return rowType;
	}

	public DynamicObject addNew() {
		DynamicObject row = new DynamicObject(rowType);
		row.setParent(parent);
		row.set("seq", size() + 1);
		add(row);
		return row;
	}
}
