// Stand-in for the host platform's report view (kd.bos): a form of filter fields over a report list.
package kd.bos.report;

import kd.bos.form.IFormView;

public interface IReportView extends IFormView {
}
