// Stand-in for the host platform's list filter (kd.bos): the filters a list or a lookup shows its records by, and the
// filter it sets as a whole.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.filter.FilterParameter;
import kd.bos.orm.query.QFilter;

public class ListFilterParameter extends FilterParameter {

	private List<QFilter> qFilters = new ArrayList<>();
	private QFilter filter;

	public List<QFilter> getQFilters() {
		return qFilters;
	}

	/** Replaces the filters. */
	public void setQFilters(List<QFilter> filters) {
		qFilters = new ArrayList<>(filters);
	}

	/** The main filter, besides the filters. */
	public QFilter getFilter() {
		return filter;
	}

	public void setFilter(QFilter filter) {
		this.filter = filter;
	}
}
