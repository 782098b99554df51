/*
 * Holds one transfer bill's settle record while a settlement runs. Its date, organisations,
 * settler, type and parameters come in through the constructor and have no setters, so they stay
 * as constructed. Id, number and lot number arrive later through setters, and the outcome through
 * setSettleSuccess or setSelttleResult. The outcome is stored as the enum's string value rather
 * than as the enum, so isSettleSuccess compares strings.
 */
package kd.scmc.pm.vmi.business.pojo;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.scmc.pm.vmi.common.enums.VMISettleResultEnum;

/**
 * VMI结算记录信息: the settle record (pm_vmisettlerecord) of one transfer bill while a settlement runs: its number
 * and lot, organisations, date, settler, type, parameters, outcome with its details, and its rows by transfer bill
 * row id. A record starts as settled and counts as a success while its outcome says so.
 */
public class VMISettleRecordInfo {

	private Long id;
	private String billno;
	private String settleLotNo;
	private Date settleDate;
	private Long recOrgId;
	private Long purOrdId;
	private Long settlementMan;
	private String settleType;
	private String settlePram;
	/**
	 * Starts at the success value, so a record nobody marks stays a success. Only
	 * setSettleSuccess(false) or setting another enum value changes that.
	 */
	private String selttleResult = VMISettleResultEnum.SETTLESCUESS.getValue();
	private String settledetails;
	/**
	 * Keyed by transfer bill row id, so a second row under the same id replaces the first.
	 * getEntryInfos hands out this live map, so callers add rows to it in place.
	 */
	private Map<Long, VMISettleRecordEntryInfo> entryInfos = new HashMap<>();

	public VMISettleRecordInfo() {
	}

	/**
	 * Leaves id, billno, settleLotNo and settledetails null. The no-argument constructor leaves
	 * the fields without setters null for good.
	 */
	public VMISettleRecordInfo(Date settleDate, Long recOrgId, Long purOrdId, String settleType, Long settlementMan,
			String settlePram) {
		this.settleDate = settleDate;
		this.recOrgId = recOrgId;
		this.purOrdId = purOrdId;
		this.settleType = settleType;
		this.settlementMan = settlementMan;
		this.settlePram = settlePram;
	}

	/** Adds a message to the record's details. */
	public void addSettledetails(String detail) {
		if (detail != null) {
			// Appends with no separator: adding "A" then "B" gives "AB". A null detail leaves the
			// text unchanged.
			settledetails = settledetails == null ? detail : settledetails + detail;
		}
	}

	public boolean isSettleSuccess() {
		// Only the success value counts; warning, failure and both reversal values all read false
		// here.
		return VMISettleResultEnum.SETTLESCUESS.getValue().equals(selttleResult);
	}

	public void setSettleSuccess(boolean success) {
		setSelttleResult(success ? VMISettleResultEnum.SETTLESCUESS : VMISettleResultEnum.SETTLEFAIL);
	}

	public String getSelttleResult() {
		return selttleResult;
	}

	public void setSelttleResult(VMISettleResultEnum result) {
		// A null result throws NullPointerException from getValue.
		this.selttleResult = result.getValue();
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getBillno() {
		return billno;
	}

	public void setBillno(String billno) {
		this.billno = billno;
	}

	public String getSettleLotNo() {
		return settleLotNo;
	}

	public void setSettleLotNo(String settleLotNo) {
		this.settleLotNo = settleLotNo;
	}

	public Date getSettleDate() {
		return settleDate;
	}

	public Long getRecOrgId() {
		return recOrgId;
	}

	public Long getPurOrdId() {
		return purOrdId;
	}

	public Long getSettlementMan() {
		return settlementMan;
	}

	public String getSettleType() {
		return settleType;
	}

	public String getSettlePram() {
		return settlePram;
	}

	public String getSettledetails() {
		return settledetails;
	}

	public void setSettledetails(String settledetails) {
		this.settledetails = settledetails;
	}

	public Map<Long, VMISettleRecordEntryInfo> getEntryInfos() {
		return entryInfos;
	}

	public void setEntryInfos(Map<Long, VMISettleRecordEntryInfo> entryInfos) {
		this.entryInfos = entryInfos;
	}

	@Override
	public String toString() {
		return "VMISettleRecordInfo[" + id + ", " + billno + ", " + settleLotNo + ", " + selttleResult + ", "
				+ settledetails + ", " + entryInfos + "]";
	}
}
