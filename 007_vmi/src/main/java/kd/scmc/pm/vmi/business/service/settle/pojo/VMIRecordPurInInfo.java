/*
 * An immutable value holder: the constructor sets all six fields once and only getters read them,
 * so any change needs a new instance.
 */
package kd.scmc.pm.vmi.business.service.settle.pojo;

/**
 * 结算记录入库虚单信息: the purchase-in bill a settlement made for a transfer bill row: its entity, bill, number, row, row number and status.
 */
public class VMIRecordPurInInfo {

	private final String purInBillEntity;
	private final Long purInBillId;
	private final String purInBillNumber;
	private final Long purInBillEntryId;
	private final Integer purInBillEntrySeq;
	private final String purInBillStatus;

	/**
	 * Arguments go in the order entity, bill id, number, row id, row number, status. Bill id and
	 * row id are neighbouring Longs, so swapping them still compiles.
	 */
	public VMIRecordPurInInfo(String billEntity, Long billId, String billNumber, Long billEntryId, Integer billEntrySeq,
			String billStatus) {
		this.purInBillEntity = billEntity;
		this.purInBillId = billId;
		this.purInBillNumber = billNumber;
		this.purInBillEntryId = billEntryId;
		this.purInBillEntrySeq = billEntrySeq;
		this.purInBillStatus = billStatus;
	}

	public String getPurInBillEntity() {
		return purInBillEntity;
	}

	public Long getPurInBillId() {
		return purInBillId;
	}

	public String getPurInBillNumber() {
		return purInBillNumber;
	}

	public Long getPurInBillEntryId() {
		return purInBillEntryId;
	}

	public Integer getPurInBillEntrySeq() {
		return purInBillEntrySeq;
	}

	public String getPurInBillStatus() {
		return purInBillStatus;
	}
}
