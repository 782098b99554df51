package kd.scmc.pm.vmi.business.service.settle.pojo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * VMI结算日志信息: one settle operation's log before it is saved as a pm_vmisettlelog record: when and how it ran, its
 * parameters, its outcome and notes, the steps it took with their times and the transfer bills it touched.
 */
public class VMISettleLogInfo {

	private final Date settleDate;
	private final String settleType;
	private final String settleOp;
	private final String settleParamJson;
	private String settleResult;
	private String settleLogTag;
	private List<Map<String, Object>> stepCostTime = new ArrayList<>();
	private Map<String, Long> transferBillNoAndBillIdMap;

	public VMISettleLogInfo(Date settleDate, String settleType, String settleOp, String settleParamJson) {
		this.settleDate = settleDate;
		this.settleType = settleType;
		this.settleOp = settleOp;
		this.settleParamJson = settleParamJson;
	}

	/** Adds a note to the log's notes. */
	public void addSettleLogTag(String tag) {
		if (tag != null) {
			settleLogTag = settleLogTag == null ? tag : settleLogTag + tag;
		}
	}

	public Date getSettleDate() {
		return settleDate;
	}

	public String getSettleType() {
		return settleType;
	}

	public String getSettleOp() {
		return settleOp;
	}

	public String getSettleParamJson() {
		return settleParamJson;
	}

	public String getSettleResult() {
		return settleResult;
	}

	public void setSettleResult(String settleResult) {
		this.settleResult = settleResult;
	}

	public String getSettleLogTag() {
		return settleLogTag;
	}

	public List<Map<String, Object>> getStepCostTime() {
		return stepCostTime;
	}

	public void setStepCostTime(List<Map<String, Object>> stepCostTime) {
		this.stepCostTime = stepCostTime;
	}

	public Map<String, Long> getTransferBillNoAndBillIdMap() {
		return transferBillNoAndBillIdMap;
	}

	public void setTransferBillNoAndBillIdMap(Map<String, Long> transferBillNoAndBillIdMap) {
		this.transferBillNoAndBillIdMap = transferBillNoAndBillIdMap;
	}
}
