// Stand-in for the host platform's operation service (kd.bos): runs an operation of an entity on bills (see
// kd.bos.host.Operations).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Operations;

public class OperationServiceHelper {

	public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
			OperateOption option) {
		return Operations.execute(operationKey, entityNumber, dataEntities, option);
	}

	/** Runs the operation on the stored bills of the ids. */
	public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] ids,
			OperateOption option) {
		java.util.List<DynamicObject> bills = new java.util.ArrayList<>();
		for (Object id : ids) {
			DynamicObject bill = kd.bos.host.DataStore.find(entityNumber, id);
			if (bill != null) {
				bills.add(bill);
			}
		}
		return Operations.execute(operationKey, entityNumber, bills.toArray(new DynamicObject[0]), option);
	}
}
