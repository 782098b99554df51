// Stand-in for the host platform's event of a list setting its filters (kd.bos): the filters a plug-in can add to,
// and the filter of the list's main organisation.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final List<QFilter> qFilters;
	private final QFilter mainOrgQFilter;

	public SetFilterEvent(Object source, List<QFilter> qFilters, QFilter mainOrgQFilter) {
		super(source);
		this.qFilters = qFilters;
		this.mainOrgQFilter = mainOrgQFilter;
	}

	public List<QFilter> getQFilters() {
		return qFilters;
	}

	public QFilter getMainOrgQFilter() {
		return mainOrgQFilter;
	}
}
