// Stand-in for the supply-chain extension of the host platform (kd.bos.ext.scmc): an entry row operation's
// arguments, the view, the entry, the source row and the rows the operation made from it.
package kd.bos.ext.scmc.operation.entryrowop.model;

import java.util.List;

import kd.bos.form.IFormView;

public class EntryRowOpArgs {

	private final IFormView view;
	private final String entryKey;
	private final int srcRowIndex;
	private final List<Integer> newRowIndex;

	public EntryRowOpArgs(IFormView view, String entryKey, int srcRowIndex, List<Integer> newRowIndex) {
		this.view = view;
		this.entryKey = entryKey;
		this.srcRowIndex = srcRowIndex;
		this.newRowIndex = newRowIndex;
	}

	public IFormView getView() {
		return view;
	}

	public String getEntryKey() {
		return entryKey;
	}

	public int getSrcRowIndex() {
		return srcRowIndex;
	}

	public List<Integer> getNewRowIndex() {
		return newRowIndex;
	}
}
