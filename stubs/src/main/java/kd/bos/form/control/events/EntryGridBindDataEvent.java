// Stand-in for the host platform's entry grid binding event (kd.bos): the rows the grid shows.
package kd.bos.form.control.events;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.RowDataEntity;

public class EntryGridBindDataEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final RowDataEntity[] rows;

	public EntryGridBindDataEvent(Object source, RowDataEntity[] rows) {
		super(source);
		this.rows = rows;
	}

	public List<RowDataEntity> getRows() {
		return Arrays.asList(rows);
	}
}
