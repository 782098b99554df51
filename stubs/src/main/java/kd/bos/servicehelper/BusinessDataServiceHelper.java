// Stand-in for the host platform's business data service (kd.bos): loads records from the in-memory store.
package kd.bos.servicehelper;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

	public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
		return DataStore.find(entityName, pk);
	}

	/** The records that pass every filter; the store holds whole records, so every property is loaded. */
	public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
		return DataStore.find(entityName, record -> Arrays.stream(filters).allMatch(filter -> filter.test(record)))
				.toArray(new DynamicObject[0]);
	}
}
