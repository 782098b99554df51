// Stand-in for the host platform's save service (kd.bos): stores the objects in the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;

public class SaveServiceHelper {

	public static Object[] save(DynamicObject[] dataEntities) {
		for (DynamicObject dataEntity : dataEntities) {
			DataStore.save(dataEntity);
		}
		return dataEntities;
	}

	public static Object[] save(DynamicObject[] dataEntities, OperateOption option) {
		return save(dataEntities);
	}

	/** Stores the objects again, as they have changed. */
	public static void update(DynamicObject[] dataEntities) {
		save(dataEntities);
	}

	/** Saves the objects through the entity's save operation. */
	public static OperationResult saveOperate(String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
		return OperationServiceHelper.executeOperate("save", entityNumber, dataEntities, option);
	}
}
