// Stand-in for the host platform's report list model (kd.bos): the rows the report list shows.
package kd.bos.entity.report;

import kd.bos.dataentity.entity.DynamicObject;

public interface IReportListModel {

	DynamicObject getRowData(int rowIndex);

	int getRowCount();
}
