// Stand-in for the host platform's operation result (kd.bos): whether the operation went through for every bill, the
// ids of the bills it went through for, its message and the messages of its validators.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class OperationResult {

	private boolean success = true;
	private String message;
	private int billCount;
	private final List<Object> successPkIds = new ArrayList<>();
	private final List<OperateErrorInfo> errors = new ArrayList<>();
	private final ValidateResultCollection validateResult = new ValidateResultCollection();

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public int getBillCount() {
		return billCount;
	}

	public void setBillCount(int billCount) {
		this.billCount = billCount;
	}

	public List<Object> getSuccessPkIds() {
		return successPkIds;
	}

	public List<OperateErrorInfo> getAllErrorInfo() {
		return errors;
	}

	public void addErrorInfo(OperateErrorInfo error) {
		errors.add(error);
	}

	public ValidateResultCollection getValidateResult() {
		return validateResult;
	}

	/** The operation's own errors, then every validator's messages. */
	public List<IOperateInfo> getAllErrorOrValidateInfo() {
		List<IOperateInfo> all = new ArrayList<>(errors);
		for (ValidateResult result : validateResult.getValidateErrors()) {
			all.addAll(result.getAllErrorInfo());
		}
		return all;
	}

	private final Map<Object, String> billNos = new HashMap<>();
	private boolean showMessage = true;
	private boolean cancelWriteLog;
	private boolean needSign;
	private Date finishedTime;

	public void setSuccessPkIds(List<Object> successPkIds) {
		this.successPkIds.clear();
		this.successPkIds.addAll(successPkIds);
	}

	public void setAllErrorInfo(List<OperateErrorInfo> errors) {
		List<OperateErrorInfo> given = new ArrayList<>(errors);
		this.errors.clear();
		this.errors.addAll(given);
	}

	/** The numbers of the bills by their ids. */
	public Map<Object, String> getBillNos() {
		return billNos;
	}

	public boolean isShowMessage() {
		return showMessage;
	}

	public void setShowMessage(boolean showMessage) {
		this.showMessage = showMessage;
	}

	public boolean isCancelWriteLog() {
		return cancelWriteLog;
	}

	public void setCancelWriteLog(boolean cancelWriteLog) {
		this.cancelWriteLog = cancelWriteLog;
	}

	public boolean isNeedSign() {
		return needSign;
	}

	public void setNeedSign(boolean needSign) {
		this.needSign = needSign;
	}

	public Date getFinishedTime() {
		return finishedTime;
	}

	public void setFinishedTime(Date finishedTime) {
		this.finishedTime = finishedTime;
	}
}
