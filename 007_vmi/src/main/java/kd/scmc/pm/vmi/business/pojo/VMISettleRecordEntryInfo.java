/*
 * Carries one settle record row as mutable fields, with no logic beyond two reset methods. The
 * first constructor starts a row from a transfer bill row, leaving the purchase-in and stock
 * fields null. The second rebuilds a row with its purchase-in and stock bills, leaving the
 * material, supplier, units, source entity, sequence, number and quantities null. Setters then
 * fill or change the made bills' fields, and each clear method drops all six fields of one made
 * bill at once.
 */
package kd.scmc.pm.vmi.business.pojo;

import java.math.BigDecimal;

/**
 * VMI结算记录分录信息: one row of a settle record: the transfer bill row it settles (material, supplier, units and
 * quantities) and the purchase-in and stock bills the settlement made for it, with their rows and statuses.
 */
public class VMISettleRecordEntryInfo {

	/**
	 * Material, supplier, the three unit ids and srcBillEntity are set only by the first
	 * constructor and have no setters. A row built by the second constructor keeps them null.
	 */
	private Long material;
	private Long supplier;
	private Long unit;
	private Long baseUnit;
	private Long auxUnit;
	private String srcBillEntity;
	private Long srcBillId;
	private Long srcBillEntryId;
	/**
	 * Only the first constructor sets this, and it has no setter.
	 */
	private Integer srcBillEntrySeq;
	/**
	 * The second constructor leaves this null until setSrcBillNumber fills it.
	 */
	private String srcBillNumber;
	/**
	 * Besides the two source ids, this is the only field that both constructors set.
	 */
	private String srcBillForm;
	/**
	 * The quantities in the unit, base unit and auxiliary unit come from the first constructor and
	 * can be replaced through setters. From the second constructor, getQty() returns null until
	 * setQty runs.
	 */
	private BigDecimal qty;
	private BigDecimal baseQty;
	private BigDecimal auxQty;
	/**
	 * These six fields hold the purchase-in bill, its row and its status. They start null under
	 * the first constructor, are filled through setters, and are nulled together by
	 * clearPurInInfo.
	 */
	private String purInBillEntity;
	private Long purInBillId;
	private Long purInBillEntryId;
	private Integer purInBillEntrySeq;
	private String purInBillNumber;
	private String purInBillStatus;
	/**
	 * These six fields hold the stock bill in the same way, and clearInvInfo nulls them together.
	 */
	private String invBillEntity;
	private Long invBillId;
	private Long invBillEntryId;
	private Integer invBillEntrySeq;
	private String invBillNumber;
	private String invBillStatus;

	/** A row of a transfer bill row about to be settled. */
	public VMISettleRecordEntryInfo(Long material, Long supplier, Long unit, Long baseUnit, Long auxUnit, String srcBillEntity,
			Long srcBillId, Long srcBillEntryId, Integer srcBillEntrySeq, String srcBillNumber, String srcBillForm,
			BigDecimal qty, BigDecimal baseQty, BigDecimal auxQty) {
		// The arguments are stored as given, without null checks.
		this.material = material;
		this.supplier = supplier;
		this.unit = unit;
		this.baseUnit = baseUnit;
		this.auxUnit = auxUnit;
		this.srcBillEntity = srcBillEntity;
		this.srcBillId = srcBillId;
		this.srcBillEntryId = srcBillEntryId;
		this.srcBillEntrySeq = srcBillEntrySeq;
		this.srcBillNumber = srcBillNumber;
		this.srcBillForm = srcBillForm;
		this.qty = qty;
		this.baseQty = baseQty;
		this.auxQty = auxQty;
	}

	/** A row of a stored settle record, with the bills its settlement made. */
	public VMISettleRecordEntryInfo(Long srcBillId, Long srcBillEntryId, Long invBillId, String invBillEntity,
			Long invBillEntryId, Integer invBillEntrySeq, String invBillNumber, String invBillStatus, Long purInBillId,
			String purInBillEntity, Long purInBillEntryId, Integer purInBillEntrySeq, String purInBillNumber,
			String purInBillStatus, String srcBillForm) {
		// The parameters run in a different order from the fields: stock bill first, then
		// purchase-in bill, with srcBillForm last. Callers must match that order, because
		// neighbouring Long and String arguments would not be caught by the compiler if swapped.
		this.srcBillId = srcBillId;
		this.srcBillEntryId = srcBillEntryId;
		this.invBillId = invBillId;
		this.invBillEntity = invBillEntity;
		this.invBillEntryId = invBillEntryId;
		this.invBillEntrySeq = invBillEntrySeq;
		this.invBillNumber = invBillNumber;
		this.invBillStatus = invBillStatus;
		this.purInBillId = purInBillId;
		this.purInBillEntity = purInBillEntity;
		this.purInBillEntryId = purInBillEntryId;
		this.purInBillEntrySeq = purInBillEntrySeq;
		this.purInBillNumber = purInBillNumber;
		this.purInBillStatus = purInBillStatus;
		this.srcBillForm = srcBillForm;
	}

	/** Forgets the stock bill, when it is no longer found. */
	public void clearInvInfo() {
		// Nulling all six together means no stale row id, sequence, number or status is left
		// behind once the bill id is gone.
		invBillEntity = null;
		invBillId = null;
		invBillEntryId = null;
		invBillEntrySeq = null;
		invBillNumber = null;
		invBillStatus = null;
	}

	/** Forgets the purchase-in bill, when it is no longer found. */
	public void clearPurInInfo() {
		// This mirrors clearInvInfo for the purchase-in side and leaves the stock fields
		// untouched.
		purInBillEntity = null;
		purInBillId = null;
		purInBillEntryId = null;
		purInBillEntrySeq = null;
		purInBillNumber = null;
		purInBillStatus = null;
	}

	public Long getMaterial() {
		return material;
	}

	public Long getSupplier() {
		return supplier;
	}

	public Long getUnit() {
		return unit;
	}

	public Long getBaseUnit() {
		return baseUnit;
	}

	public Long getAuxUnit() {
		return auxUnit;
	}

	public String getSrcBillEntity() {
		return srcBillEntity;
	}

	public Long getSrcBillId() {
		return srcBillId;
	}

	public void setSrcBillId(Long srcBillId) {
		this.srcBillId = srcBillId;
	}

	public Long getSrcBillEntryId() {
		return srcBillEntryId;
	}

	public Integer getSrcBillEntrySeq() {
		return srcBillEntrySeq;
	}

	public String getSrcBillNumber() {
		return srcBillNumber;
	}

	public void setSrcBillNumber(String srcBillNumber) {
		this.srcBillNumber = srcBillNumber;
	}

	public String getSrcBillForm() {
		return srcBillForm;
	}

	public BigDecimal getQty() {
		return qty;
	}

	public void setQty(BigDecimal qty) {
		this.qty = qty;
	}

	public BigDecimal getBaseQty() {
		return baseQty;
	}

	public void setBaseQty(BigDecimal baseQty) {
		this.baseQty = baseQty;
	}

	public BigDecimal getAuxQty() {
		return auxQty;
	}

	public void setAuxQty(BigDecimal auxQty) {
		this.auxQty = auxQty;
	}

	public String getPurInBillEntity() {
		return purInBillEntity;
	}

	public void setPurInBillEntity(String purInBillEntity) {
		this.purInBillEntity = purInBillEntity;
	}

	public Long getPurInBillId() {
		return purInBillId;
	}

	public void setPurInBillId(Long purInBillId) {
		this.purInBillId = purInBillId;
	}

	public Long getPurInBillEntryId() {
		return purInBillEntryId;
	}

	public void setPurInBillEntryId(Long purInBillEntryId) {
		this.purInBillEntryId = purInBillEntryId;
	}

	public Integer getPurInBillEntrySeq() {
		return purInBillEntrySeq;
	}

	public void setPurInBillEntrySeq(Integer purInBillEntrySeq) {
		this.purInBillEntrySeq = purInBillEntrySeq;
	}

	public String getPurInBillNumber() {
		return purInBillNumber;
	}

	public void setPurInBillNumber(String purInBillNumber) {
		this.purInBillNumber = purInBillNumber;
	}

	public String getPurInBillStatus() {
		return purInBillStatus;
	}

	public void setPurInBillStatus(String purInBillStatus) {
		this.purInBillStatus = purInBillStatus;
	}

	public String getInvBillEntity() {
		return invBillEntity;
	}

	public void setInvBillEntity(String invBillEntity) {
		this.invBillEntity = invBillEntity;
	}

	public Long getInvBillId() {
		return invBillId;
	}

	public void setInvBillId(Long invBillId) {
		this.invBillId = invBillId;
	}

	public Long getInvBillEntryId() {
		return invBillEntryId;
	}

	public void setInvBillEntryId(Long invBillEntryId) {
		this.invBillEntryId = invBillEntryId;
	}

	public Integer getInvBillEntrySeq() {
		return invBillEntrySeq;
	}

	public void setInvBillEntrySeq(Integer invBillEntrySeq) {
		this.invBillEntrySeq = invBillEntrySeq;
	}

	public String getInvBillNumber() {
		return invBillNumber;
	}

	public void setInvBillNumber(String invBillNumber) {
		this.invBillNumber = invBillNumber;
	}

	public String getInvBillStatus() {
		return invBillStatus;
	}

	public void setInvBillStatus(String invBillStatus) {
		this.invBillStatus = invBillStatus;
	}

	@Override
	public String toString() {
		// Null fields print as "null". For example, a row from the second constructor whose number
		// was never set prints as "VMISettleRecordEntryInfo[null/…".
		return "VMISettleRecordEntryInfo[" + srcBillNumber + "/" + srcBillEntryId + ", purin " + purInBillId + " " + purInBillStatus
				+ ", inv " + invBillId + " " + invBillStatus + "]";
	}
}
