// Stand-in for the host platform's event after a reference field's lookup (kd.bos): the row the selection started at
// and the records selected.
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class AfterF7SelectEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final int currentRowIndex;
	private final ListSelectedRowCollection listSelectedRowCollection;

	public AfterF7SelectEvent(Object source, int currentRowIndex, ListSelectedRowCollection selected) {
		super(source);
		this.currentRowIndex = currentRowIndex;
		this.listSelectedRowCollection = selected;
	}

	public int getCurrentRowIndex() {
		return currentRowIndex;
	}

	public ListSelectedRowCollection getListSelectedRowCollection() {
		return listSelectedRowCollection;
	}
}
