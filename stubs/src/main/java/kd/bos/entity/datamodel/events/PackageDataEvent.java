// Stand-in for the host platform's event of a cell packaged for showing (kd.bos): the row and the column.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;

public class PackageDataEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final DynamicObject rowData;
	private final String colKey;

	public PackageDataEvent(Object source, DynamicObject rowData, String colKey) {
		super(source);
		this.rowData = rowData;
		this.colKey = colKey;
	}

	public DynamicObject getRowData() {
		return rowData;
	}

	public String getColKey() {
		return colKey;
	}
}
