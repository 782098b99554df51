// Stand-in for the host platform's operation service (kd.bos): runs an operation of an entity on bills (see
// kd.bos.host.Operations).
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.DataStore;
import kd.bos.host.Operations;
import java.util.ArrayList;
import java.util.List;
import kd.bos.host.DataStore;

public class OperationServiceHelper {

	public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
			OperateOption option) {
		return Operations.execute(operationKey, entityNumber, dataEntities, option);
	}

	/** Runs the operation on the stored bills of the ids (ids of no stored bill are left out). */
	public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pkIds,
			OperateOption option) {
		List<DynamicObject> bills = new ArrayList<>();
		for (Object pk : pkIds) {
			DynamicObject bill = DataStore.find(entityNumber, pk);
			if (bill != null) {
				bills.add(bill);
			}
		}
		return Operations.execute(operationKey, entityNumber, bills.toArray(new DynamicObject[0]), option);
	}
}
