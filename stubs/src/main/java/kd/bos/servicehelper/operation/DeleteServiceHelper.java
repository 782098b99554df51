// Stand-in for the host platform's delete service (kd.bos): removes records from the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DeleteServiceHelper {

	/** Deletes the records of the entity that pass the filters; how many it deleted. */
	public static int delete(String entityName, QFilter[] filters) {
		int deleted = 0;
		for (DynamicObject record : BusinessDataServiceHelper.load(entityName, "id", filters)) {
			deleted += DataStore.delete(entityName, record.getPkValue()) ? 1 : 0;
		}
		return deleted;
	}
}
