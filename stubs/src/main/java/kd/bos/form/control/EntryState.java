// Stand-in for the host platform's state of an entry grid (kd.bos): the row that has the focus, -1 for none.
package kd.bos.form.control;

public class EntryState {

	private final int focusRow;

	public EntryState(int focusRow) {
		this.focusRow = focusRow;
	}

	public int getFocusRow() {
		return focusRow;
	}
}
