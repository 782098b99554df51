// Stand-in for the host platform's parameter of a report to show (kd.bos): the report form and its query.
package kd.bos.report;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;

public class ReportShowParameter extends FormShowParameter {

	private ReportQueryParam queryParam = new ReportQueryParam();

	public ReportQueryParam getQueryParam() {
		return queryParam;
	}

	public void setQueryParam(ReportQueryParam queryParam) {
		this.queryParam = queryParam;
	}

	public ReportQueryParam getReportQueryParam() {
		return queryParam;
	}

	public void setReportQueryParam(ReportQueryParam queryParam) {
		this.queryParam = queryParam;
	}
}
