// Stand-in for the host platform's page of an entry grid (kd.bos): here one page with every row.
package kd.bos.form.control;

public class EntryData {

	private final int rowCount;

	public EntryData(int rowCount) {
		this.rowCount = rowCount;
	}

	public int getPageCount() {
		return rowCount == 0 ? 0 : 1;
	}

	public int getStartIndex() {
		return 0;
	}

	public int getEndIndex() {
		return rowCount;
	}
}
