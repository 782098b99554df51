// Stand-in for the host platform's report list control (kd.bos): the columns and rows of the report's last query;
// a click on a linked cell reaches its hyperlink listeners.
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.IReportListModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickListener;

public class ReportList extends Control {

	private final List<HyperLinkClickListener> hyperLinkClickListeners = new ArrayList<>();
	private List<AbstractReportColumn> columns = new ArrayList<>();
	private List<DynamicObject> rows = new ArrayList<>();

	public ReportList(String key, IFormView view) {
		super(key, view);
	}

	public void addHyperClickListener(HyperLinkClickListener listener) {
		hyperLinkClickListeners.add(listener);
	}

	public List<HyperLinkClickListener> getHyperLinkClickListeners() {
		return hyperLinkClickListeners;
	}

	public List<AbstractReportColumn> getColumns() {
		return columns;
	}

	public void setColumns(List<AbstractReportColumn> columns) {
		this.columns = columns;
	}

	public void setRows(List<DynamicObject> rows) {
		this.rows = rows;
	}

	public IReportListModel getReportModel() {
		return new IReportListModel() {
			@Override
			public DynamicObject getRowData(int rowIndex) {
				return rows.get(rowIndex);
			}

			@Override
			public int getRowCount() {
				return rows.size();
			}
		};
	}
}
