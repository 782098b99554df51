// Stand-in for the host platform's data provider of a list (kd.bos): it reads the rows a list shows, the bills of
// the list's bill form that pass its filters. A list plug-in may hand the list its own provider, which works on the
// rows this one reads.
package kd.bos.mvc.list;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;

public class ListDataProvider {

	private String billFormId;
	private QFilter[] filters = new QFilter[0];

	/** What the list asks for: the bills of the form that pass the filters. */
	void setQuery(String billFormId, List<QFilter> filters) {
		this.billFormId = billFormId;
		this.filters = filters.toArray(new QFilter[0]);
	}

	/** The rows from the start, at most limit of them. */
	public DynamicObjectCollection getData(int start, int limit) {
		DynamicObjectCollection rows = new DynamicObjectCollection(MetadataServiceHelper.getDataEntityType(billFormId));
		DynamicObject[] bills = BusinessDataServiceHelper.load(billFormId, "*", filters);
		for (int i = start; i < bills.length && i - start < limit; i++) {
			rows.add(bills[i]);
		}
		return rows;
	}
}
