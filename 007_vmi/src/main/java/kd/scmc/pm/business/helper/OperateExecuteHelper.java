package kd.scmc.pm.business.helper;

import java.util.ArrayList;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scmc.pm.business.pojo.ReturnResultInfo;

/**
 * 操作执行: runs the save, submit or audit of bills in a transaction of its own; with rollback, an operation that
 * fails for any bill is taken back whole. The result: whether it passed, its messages and the ids it went through for.
 */
public class OperateExecuteHelper {

	public static ReturnResultInfo executeSave4Rollback(String entity, DynamicObject[] bills, OperateOption option,
			Boolean rollback) {
		try (TXHandle tx = TX.requiresNew("OperateExecuteHelper")) {
			return result(OperationServiceHelper.executeOperate("save", entity, bills, option), tx, rollback);
		}
	}

	public static ReturnResultInfo executeSubmit4Rollback(String entity, Object[] ids, OperateOption option,
			Boolean rollback) {
		try (TXHandle tx = TX.requiresNew("OperateExecuteHelper")) {
			return result(OperationServiceHelper.executeOperate("submit", entity, ids, option), tx, rollback);
		}
	}

	public static ReturnResultInfo executeAudit4Rollback(String entity, Object[] ids, OperateOption option,
			Boolean rollback) {
		try (TXHandle tx = TX.requiresNew("OperateExecuteHelper")) {
			return result(OperationServiceHelper.executeOperate("audit", entity, ids, option), tx, rollback);
		}
	}

	private static ReturnResultInfo result(OperationResult result, TXHandle tx, Boolean rollback) {
		String message = result.getAllErrorOrValidateInfo().stream().map(info -> info.getMessage())
				.collect(Collectors.joining("\n"));
		if (!result.isSuccess() && Boolean.TRUE.equals(rollback)) {
			tx.markRollback();
			return new ReturnResultInfo(false, message, new ArrayList<>());
		}
		return new ReturnResultInfo(result.isSuccess(), message, new ArrayList<>(result.getSuccessPkIds()));
	}
}
