// Stand-in for the host platform's filter parameter (kd.bos): the filter a list shows its records by.
package kd.bos.entity.filter;

import kd.bos.orm.query.QFilter;

public class FilterParameter {

	private QFilter filter;

	public QFilter getFilter() {
		return filter;
	}

	public void setFilter(QFilter filter) {
		this.filter = filter;
	}
}
