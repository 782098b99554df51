// Stand-in for the host platform's entry grid binding event (kd.bos): the rows the grid shows.
package kd.bos.form.control.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.RowDataEntity;

public class EntryGridBindDataEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final RowDataEntity[] rows;

	public EntryGridBindDataEvent(Object source, RowDataEntity[] rows) {
		super(source);
		this.rows = rows;
	}

	public RowDataEntity[] getRows() {
		return rows;
	}
}
