// Stand-in for the host platform's list filter (kd.bos): the filters a list or a lookup shows its records by.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {

	private List<QFilter> qFilters = new ArrayList<>();

	public List<QFilter> getQFilters() {
		return qFilters;
	}

	/** Replaces the filters. */
	public void setQFilters(List<QFilter> filters) {
		qFilters = new ArrayList<>(filters);
	}

	/** Replaces the filters with this one. */
	public void setFilter(QFilter filter) {
		qFilters = new ArrayList<>();
		qFilters.add(filter);
	}
}
