package kd.scmc.pm.vmi.business.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * VMI单据操作: runs an operation on bills by their ids, reads its failures by bill and adds one operation's result
 * to another's.
 */
public class OperateHelper {

	/** The option the settlement runs the bills' operations with. */
	public static OperateOption getOperateOption() {
		return OperateOption.create();
	}

	/** The option the settlement reads the conversion links with. */
	public static OperateOption getBFTrackerOperateOption() {
		return OperateOption.create();
	}

	public static OperationResult invokeBillOp(String opKey, String entity, Object[] billIds) {
		return OperationServiceHelper.executeOperate(opKey, entity, billIds, getOperateOption());
	}

	/**
	 * The failure messages of the operation by bill id, each naming the bill; a failure of no bill counts for every
	 * bill of the list the operation did not go through for.
	 */
	public static Map<Long, String> handleFailInfo(String opKey, OperationResult result, List<DynamicObject> bills) {
		Map<Long, String> billNos = new HashMap<>();
		for (DynamicObject bill : bills) {
			billNos.put((Long) bill.getPkValue(), bill.getString("billno"));
		}
		Map<Long, String> failMsgs = new HashMap<>();
		for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
			Object pk = info.getPkValue();
			for (Map.Entry<Long, String> bill : billNos.entrySet()) {
				if (pk == null ? !result.getSuccessPkIds().contains(bill.getKey()) : bill.getKey().equals(pk)) {
					String msg = String.format("%1$s %2$s：%3$s", bill.getValue(), opKey, info.getMessage());
					failMsgs.merge(bill.getKey(), msg, String::concat);
				}
			}
		}
		return failMsgs;
	}

	/** Adds the second result to the first: its bills, the ids it went through for and its errors. */
	public static OperationResult merageOpR(OperationResult result, OperationResult opR) {
		result.setBillCount(result.getBillCount() + opR.getBillCount());
		result.setSuccess(result.isSuccess() && opR.isSuccess());
		result.getSuccessPkIds().addAll(opR.getSuccessPkIds());
		for (IOperateInfo info : opR.getAllErrorOrValidateInfo()) {
			if (info instanceof OperateErrorInfo) {
				result.addErrorInfo((OperateErrorInfo) info);
			}
		}
		return result;
	}
}
