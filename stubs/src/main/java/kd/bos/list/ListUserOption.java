// Stand-in for the host platform's user options of a list (kd.bos): whether the rows of a bill's entries are merged
// into one row of the bill.
package kd.bos.list;

public class ListUserOption {

	private boolean mergeRow = true;

	public boolean isMergeRow() {
		return mergeRow;
	}

	public void setMergeRow(boolean mergeRow) {
		this.mergeRow = mergeRow;
	}
}
