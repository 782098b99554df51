// Stand-in for the host platform's selected list rows (kd.bos).
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {

	private static final long serialVersionUID = 1L;

	public Object[] getPrimaryKeyValues() {
		return stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
	}

	/** For each selected row, its bill's id mapped to its entry row's id. */
	public List<Map<Object, Object>> getPKEntryIdValues() {
		List<Map<Object, Object>> values = new ArrayList<>(size());
		for (ListSelectedRow row : this) {
			Map<Object, Object> value = new HashMap<>(1);
			value.put(row.getPrimaryKeyValue(), row.getEntryPrimaryKeyValue());
			values.add(value);
		}
		return values;
	}
}
