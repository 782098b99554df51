// Stand-in for the host platform's event of a list's filter being set up (kd.bos): its common filter columns.
package kd.bos.form.events;

import java.util.List;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitArgs {

	private final List<FilterColumn> commonFilterColumns;

	public FilterContainerInitArgs(List<FilterColumn> commonFilterColumns) {
		this.commonFilterColumns = commonFilterColumns;
	}

	public List<FilterColumn> getCommonFilterColumns() {
		return commonFilterColumns;
	}
}
