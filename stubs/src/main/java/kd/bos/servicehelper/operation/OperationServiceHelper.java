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
}
