// Stand-in for the host platform's report list data plug-in (kd.bos): the class a report form's registry entry
// names (report.<form id>.data); the report view asks it for the rows of a query and lets it change the columns.
package kd.bos.entity.report;

import java.util.List;

import kd.bos.algo.DataSet;

public abstract class AbstractReportListDataPlugin {

	private String formId;
	private ReportQueryParam queryParam;

	public abstract DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable;

	/** The columns the report list shows: by default one for each field of the rows, as the view made them. */
	public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
		return columns;
	}

	/** The report form the host runs the plug-in for. */
	public String getFormId() {
		return formId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	public ReportQueryParam getQueryParam() {
		return queryParam;
	}

	public void setQueryParam(ReportQueryParam queryParam) {
		this.queryParam = queryParam;
	}
}
