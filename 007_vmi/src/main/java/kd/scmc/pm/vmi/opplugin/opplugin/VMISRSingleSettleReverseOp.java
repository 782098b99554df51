/*
 * After the operation transaction commits, runs a settle reverse on the first selected record and
 * merges the service's result into this operation's result. The record is identified by its
 * primary key and settle lot number. Before the operation runs, onPreparePropertys loads the
 * listed fields onto the entities, and onAddValidators adds VMISRSingleValidator.
 */
package kd.scmc.pm.vmi.opplugin.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scmc.pm.vmi.business.service.settle.VMISettleReverseService;
import kd.scmc.pm.vmi.opplugin.validation.VMISRSingleValidator;

public class VMISRSingleSettleReverseOp extends AbstractOperationServicePlugIn {

	private static final Log log = LogFactory.getLog(VMISRSingleSettleReverseOp.class);

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		e.getFieldKeys().add("settlelotno");
		e.getFieldKeys().add("settleresult");
		e.getFieldKeys().add("billentry");
		e.getFieldKeys().add("purinbillid");
		e.getFieldKeys().add("srcbillid");
		e.getFieldKeys().add("invbillid");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.getValidators().add(new VMISRSingleValidator());
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		DynamicObject[] dataEntities = e.getDataEntities();
		// 只对第一条数据执行反结算
		if (!this.operationResult.isSuccess() || dataEntities == null || dataEntities.length == 0) {
			return;
		}
		DynamicObject dataEntity = dataEntities[0];
		String settleLotNo = dataEntity.getString("settlelotno");
		// The cast assumes the primary key is a Long.
		Long pkValue = (Long)dataEntity.getPkValue();
		OperationResult result = VMISettleReverseService.singleSettleReverse(pkValue,settleLotNo);
		OperationResult operationResult = getOperationResult();
		mergeOperateResult(operationResult,result);
	}

	/**
	 * A null result leaves the operation result unchanged. Otherwise, the success flag, bill
	 * count, message and success ids are overwritten with the reverse result's values. Error infos
	 * and validation errors are appended, so errors recorded earlier are kept.
	 */
	private void mergeOperateResult(OperationResult operationResult , OperationResult opResult){
		if(opResult == null){
			return;
		}
		operationResult.setSuccess(opResult.isSuccess());
		operationResult.setBillCount(opResult.getBillCount());
		operationResult.setMessage(opResult.getMessage());
		operationResult.setSuccessPkIds(opResult.getSuccessPkIds());
		operationResult.getAllErrorInfo().addAll(opResult.getAllErrorInfo());
		for(ValidateResult vResult : opResult.getValidateResult().getValidateErrors()){
			operationResult.getValidateResult().addValidateError(vResult.getValidatorKey(), vResult);
		}
	}
}
