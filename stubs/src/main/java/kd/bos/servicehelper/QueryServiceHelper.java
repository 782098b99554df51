// Stand-in for the host platform's query service (kd.bos): flat rows of the selected paths of an entity's records in
// the in-memory store (see kd.bos.host.Query), as a data set or as a collection of row objects.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.MemoryDataSet;
import kd.bos.host.Query;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

	public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
			String orderBys) {
		Query.Result result = Query.run(entityName, selectFields, filters, orderBys);
		return MemoryDataSet.of(result.names, result.rows);
	}

	/** The first row of the query; null where there is none. */
	public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
		DynamicObjectCollection rows = query(entityName, selectFields, filters);
		return rows.isEmpty() ? null : rows.get(0);
	}

	/** Whether a record of the entity passes the filters. */
	public static boolean exists(String entityName, QFilter[] filters) {
		return BusinessDataServiceHelper.load(entityName, "id", filters).length > 0;
	}

	public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
		return query(entityName, selectFields, filters, null);
	}

	public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
			String orderBys) {
		Query.Result result = Query.run(entityName, selectFields, filters, orderBys);
		DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(entityName));
		for (Object[] values : result.rows) {
			DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
			for (int i = 0; i < values.length; i++) {
				row.set(result.names[i], values[i]);
			}
			rows.add(row);
		}
		return rows;
	}

	/** The ids of the records that pass the filters, in order, at most limit of them (all where it is negative). */
	public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBys, int limit) {
		List<Object> ids = new ArrayList<>();
		for (Object[] values : Query.run(entityName, "id", filters, orderBys).rows) {
			if (!ids.contains(values[0]) && (limit < 0 || ids.size() < limit)) {
				ids.add(values[0]);
			}
		}
		return ids;
	}

	/** The first top rows of the query. */
	public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
			String orderBys, int top) {
		Query.Result result = Query.run(entityName, selectFields, filters, orderBys);
		return MemoryDataSet.of(result.names, result.rows.subList(0, Math.min(top, result.rows.size())));
	}
}
