// Stand-in for the host platform's grid of an entry (kd.bos): its rows are the model's rows of the entry; it has a
// focus row and selected rows, and row click and binding listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;

public class AbstractGrid extends Control {

	private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
	private final List<EntryGridBindDataListener> dataBindListeners = new ArrayList<>();
	private int[] selectRows = new int[0];
	private String focusField;

	public AbstractGrid(String key, IFormView view) {
		super(key, view);
	}

	public String getEntryKey() {
		return getKey();
	}

	public void addRowClickListener(RowClickEventListener listener) {
		rowClickListeners.add(listener);
	}

	public List<RowClickEventListener> getRowClickListeners() {
		return rowClickListeners;
	}

	public void addDataBindListener(EntryGridBindDataListener listener) {
		dataBindListeners.add(listener);
	}

	public List<EntryGridBindDataListener> getDataBindListeners() {
		return dataBindListeners;
	}

	public int[] getSelectRows() {
		return selectRows.clone();
	}

	/** Selects the rows, the first of them taking the focus. */
	public void selectRows(int... rows) {
		selectRows = rows.clone();
		if (rows.length > 0) {
			getView().getModel().setEntryCurrentRowIndex(getKey(), rows[0]);
		}
	}

	/** Puts the focus on a cell of the grid: its row is selected. */
	public void focus(int row, String field) {
		selectRows(row);
		focusField = field;
	}

	public EntryState getEntryState() {
		return new EntryState(getView().getModel().getEntryCurrentRowIndex(getKey()), focusField, selectRows);
	}

	public EntryData getEntryData() {
		return new EntryData(getView().getModel().getEntryRowCount(getKey()));
	}
}
