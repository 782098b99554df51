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

	/** Stores the objects as they are, without an operation. */
	public static void update(DynamicObject[] dataEntities) {
		save(dataEntities);
	}

	/** Runs the entity's save operation on the objects. */
	public static OperationResult saveOperate(String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
		return OperationServiceHelper.executeOperate("save", entityNumber, dataEntities, option);
	}
}
