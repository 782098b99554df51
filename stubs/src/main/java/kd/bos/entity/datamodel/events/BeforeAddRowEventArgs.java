// Stand-in for the host platform's entry event (kd.bos): rows about to be added to an entry.
package kd.bos.entity.datamodel.events;

import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.property.EntryProp;

public class BeforeAddRowEventArgs {

	private final EntryProp entryProp;
	private final RowDataEntity[] rowDataEntities;
	private boolean cancel;

	public BeforeAddRowEventArgs(EntryProp entryProp, RowDataEntity[] rowDataEntities) {
		this.entryProp = entryProp;
		this.rowDataEntities = rowDataEntities;
	}

	public EntryProp getEntryProp() {
		return entryProp;
	}

	public RowDataEntity[] getRowDataEntities() {
		return rowDataEntities;
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
