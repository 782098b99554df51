package kd.scmc.pm.vmi.business.service.settle.pojo;

import java.util.Map;

import kd.scmc.pm.vmi.common.enums.VMISettleTypeEnum;

/**
 * VMI结算参数: what a settlement is asked to settle, the transfer bill rows by their bills, its type and its page
 * parameters (a hand settlement's "settledate" and "entryinfo").
 */
public class VMISettleParam {

	private final VMISettleTypeEnum settleType;
	private Map<String, String> param;
	private Map<Long, Long> transferEntryIdAndBillIdMap;

	public VMISettleParam(VMISettleTypeEnum settleType) {
		this.settleType = settleType;
	}

	public VMISettleTypeEnum getSettleType() {
		return settleType;
	}

	public Map<String, String> getParam() {
		return param;
	}

	public void setParam(Map<String, String> param) {
		this.param = param;
	}

	public Map<Long, Long> getTransferEntryIdAndBillIdMap() {
		return transferEntryIdAndBillIdMap;
	}

	public void setTransferEntryIdAndBillIdMap(Map<Long, Long> transferEntryIdAndBillIdMap) {
		this.transferEntryIdAndBillIdMap = transferEntryIdAndBillIdMap;
	}

	@Override
	public String toString() {
		return "VMISettleParam[" + settleType + ", " + transferEntryIdAndBillIdMap + ", " + param + "]";
	}
}
