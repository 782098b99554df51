// Stand-in for the host platform's save service (kd.bos): stores the objects in the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;

public class SaveServiceHelper {

	public static Object[] save(DynamicObject[] dataEntities) {
		for (DynamicObject dataEntity : dataEntities) {
			DataStore.save(dataEntity);
		}
		return dataEntities;
	}

	/** Stores the changed objects, as save does. */
	public static void update(DynamicObject[] dataEntities) {
		save(dataEntities);
	}
}
