// Stands in for the supply-chain report framework's data handling (kd.bplat.scmc.report): a report form's
// configuration, as the registry gives it (see ReportConf).
package kd.bplat.scmc.report.core;

import kd.bplat.scmc.report.conf.ReportConf;

public class ReportDataHandle {

	public static ReportConf loadReportConf(String formId) {
		return ReportConf.of(formId);
	}
}
