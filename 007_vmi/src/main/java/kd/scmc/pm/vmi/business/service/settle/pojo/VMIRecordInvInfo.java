package kd.scmc.pm.vmi.business.service.settle.pojo;

/**
 * 结算记录库存虚单信息: the stock bill (the settle source bill) a settlement made for a transfer bill row: its entity, bill, number, row, row number and status.
 */
public class VMIRecordInvInfo {

	private final String invBillEntity;
	private final Long invBillId;
	private final String invBillNumber;
	private final Long invBillEntryId;
	private final Integer invBillEntrySeq;
	private final String invBillStatus;

	public VMIRecordInvInfo(String billEntity, Long billId, String billNumber, Long billEntryId, Integer billEntrySeq,
			String billStatus) {
		this.invBillEntity = billEntity;
		this.invBillId = billId;
		this.invBillNumber = billNumber;
		this.invBillEntryId = billEntryId;
		this.invBillEntrySeq = billEntrySeq;
		this.invBillStatus = billStatus;
	}

	public String getinvBillEntity() {
		return invBillEntity;
	}

	public Long getinvBillId() {
		return invBillId;
	}

	public String getinvBillNumber() {
		return invBillNumber;
	}

	public Long getinvBillEntryId() {
		return invBillEntryId;
	}

	public Integer getinvBillEntrySeq() {
		return invBillEntrySeq;
	}

	public String getinvBillStatus() {
		return invBillStatus;
	}
}
