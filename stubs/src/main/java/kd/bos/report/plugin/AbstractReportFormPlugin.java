// Stand-in for the host platform's report form plug-in (kd.bos): a form plug-in that also hears the report view's
// query: verifyQuery (false stops it), beforeQuery, then the rows made for showing (packageData, processRowData),
// and afterQuery.
package kd.bos.report.plugin;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.IReportView;

public abstract class AbstractReportFormPlugin extends AbstractFormPlugin {

	@Override
	public IReportView getView() {
		return (IReportView) super.getView();
	}

	public boolean verifyQuery(ReportQueryParam queryParam) {
		return true;
	}

	public void beforeQuery(ReportQueryParam queryParam) {
	}

	public void afterQuery(ReportQueryParam queryParam) {
	}

	public void packageData(PackageDataEvent packageDataEvent) {
	}

	public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
	}
}
