// Stand-in for the host platform's report column group (kd.bos): a header over the columns it holds.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

public class ReportColumnGroup extends AbstractReportColumn {

	private final List<AbstractReportColumn> children = new ArrayList<>();

	public List<AbstractReportColumn> getChildren() {
		return children;
	}
}
