// Stand-in for the host platform's bill list control (kd.bos): the list of an entity's bills and its selected rows;
// refreshing it reads the rows again and drops the selection.
// Bound, it reads the bills that pass its filter (its before-bind listeners hear of it first): a row for each bill,
// or, where its rows are not merged, for each row of the bill's main entry (the first of entries.<entity>). A list
// whose data is cleared stays empty until it is refreshed.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeBindDataEvent;
import kd.bos.form.events.BeforeBindDataListener;
import kd.bos.host.Registry;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BillList extends Control {

	private final String entityId;
	private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
	private final ListUserOption listUserOption = new ListUserOption();
	private final List<BeforeBindDataListener> beforeBindDataListeners = new ArrayList<>();
	private final List<ListSelectedRow> rows = new ArrayList<>();
	private FilterParameter filterParameter = new FilterParameter();
	private Object focusRowPkId;
	private boolean cleared;

	public BillList(String key, IFormView view, String entityId) {
		super(key, view);
		this.entityId = entityId;
	}

	public String getEntityId() {
		return entityId;
	}

	public ListSelectedRowCollection getSelectedRows() {
		return selectedRows;
	}

	/** The row with the focus: the first selected; null where none is. */
	public ListSelectedRow getCurrentSelectedRowInfo() {
		return selectedRows.isEmpty() ? null : selectedRows.get(0);
	}

	public void clearSelection() {
		selectedRows.clear();
	}

	public ListUserOption getListUserOption() {
		return listUserOption;
	}

	public void addBeforeBindDataListener(BeforeBindDataListener listener) {
		beforeBindDataListeners.add(listener);
	}

	public void setFilterParameter(FilterParameter filterParameter) {
		this.filterParameter = filterParameter;
	}

	public Object getFocusRowPkId() {
		return focusRowPkId;
	}

	public void setFocusRowPkId(Object focusRowPkId) {
		this.focusRowPkId = focusRowPkId;
	}

	/** The rows the list shows. */
	public List<ListSelectedRow> getRows() {
		return rows;
	}

	/** Binds the list as its form binds, unless its data was cleared. */
	public void bindData() {
		if (!cleared) {
			refresh();
		}
	}

	public void clearData() {
		cleared = true;
		rows.clear();
	}

	/** Reads the rows again. */
	public void refresh() {
		cleared = false;
		selectedRows.clear();
		for (BeforeBindDataListener listener : beforeBindDataListeners) {
			listener.beforeBindData(new BeforeBindDataEvent(this));
		}
		QFilter[] filters = filterParameter.getFilter() == null ? new QFilter[0]
				: new QFilter[] { filterParameter.getFilter() };
		List<String> entries = Registry.list("entries." + entityId);
		boolean byEntry = !listUserOption.isMergeRow() && !entries.isEmpty();
		rows.clear();
		List<Object> bills = new ArrayList<>();
		for (DynamicObject found : QueryServiceHelper.query(entityId,
				byEntry ? "id,billno," + entries.get(0) + ".id entryid" : "id,billno", filters)) {
			if (!byEntry && bills.contains(found.get("id"))) {
				continue;
			}
			bills.add(found.get("id"));
			ListSelectedRow row = new ListSelectedRow(found.get("id"));
			row.setBillNo(found.getString("billno"));
			row.setEntryPrimaryKeyValue(byEntry ? found.get("entryid") : null);
			rows.add(row);
		}
	}
}
