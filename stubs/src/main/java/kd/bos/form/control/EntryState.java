// Stand-in for the host platform's state of an entry grid (kd.bos): the row and field that have the focus (-1 and
// null for none) and the selected rows.
package kd.bos.form.control;

public class EntryState {

	private final int focusRow;
	private final String focusField;
	private final int[] selectedRows;

	public EntryState(int focusRow, String focusField, int[] selectedRows) {
		this.focusRow = focusRow;
		this.focusField = focusField;
		this.selectedRows = selectedRows;
	}

	public int getFocusRow() {
		return focusRow;
	}

	public String getFocusField() {
		return focusField;
	}

	public int[] getSelectedRows() {
		return selectedRows.clone();
	}
}
