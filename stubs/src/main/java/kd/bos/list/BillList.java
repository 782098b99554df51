// Stand-in for the host platform's bill list control (kd.bos): the list of an entity's bills and its selected rows;
// refreshing it reads the rows again and drops the selection.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public class BillList extends Control {

	private final String entityId;
	private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

	public BillList(String key, IFormView view, String entityId) {
		super(key, view);
		this.entityId = entityId;
	}

	public String getEntityId() {
		return entityId;
	}

	public ListSelectedRowCollection getSelectedRows() {
		return selectedRows;
	}

	/** The row with the focus: the first selected; null where none is. */
	public ListSelectedRow getCurrentSelectedRowInfo() {
		return selectedRows.isEmpty() ? null : selectedRows.get(0);
	}

	public void refresh() {
		selectedRows.clear();
	}
}
