package kd.scmc.pm.business.service.quotamodel.pojo;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 配额计算结果: one line of a quota calculation, the share of a purchase requisition row that one supplier of its
 * quota scheme gets: the row's material and units, the supplier with its quota rate and supply rank, the scheme's
 * number, the requisition and row it comes from, and the quantities: the share (in the row's unit, its base unit and
 * its auxiliary unit), the row's open quantity, and, from the supplier's source list, its largest and smallest order
 * quantity for the material (in the row's unit) and its packing quantity (in base units).
 */
public class QuotaCalculateResultDTO {

	private final DynamicObject material;
	private final DynamicObject supplier;
	private final DynamicObject resultunit;
	private final DynamicObject baseunit;
	private final DynamicObject auxunit;
	private final String quotasrcbillno;
	private final BigDecimal quotarate;
	private final int supplyrank;
	private final Long srcbillid;
	private final Long srcbillentryid;
	private BigDecimal quotaqty;
	private BigDecimal baseqty;
	private BigDecimal auxqty;
	private BigDecimal allotqty;
	private BigDecimal maxbillqty;
	private BigDecimal minbillqty;
	private BigDecimal packagebatchqty;

	/**
	 * A line of the requisition row (of the bill) for the supplier row of the quota scheme.
	 */
	public QuotaCalculateResultDTO(DynamicObject applyRow, DynamicObject applyBill, DynamicObject supplierRow,
			DynamicObject quota) {
		this.material = applyRow.getDynamicObject("material");
		this.resultunit = applyRow.getDynamicObject("unit");
		this.baseunit = applyRow.getDynamicObject("baseunit");
		this.auxunit = applyRow.getDynamicObject("auxunit");
		this.supplier = supplierRow.getDynamicObject("supplier");
		this.quotarate = supplierRow.getBigDecimal("quotarate");
		this.supplyrank = supplierRow.getInt("supplyrank");
		this.quotasrcbillno = quota.getString("number");
		this.srcbillid = (Long) applyBill.getPkValue();
		this.srcbillentryid = (Long) applyRow.getPkValue();
	}

	public DynamicObject getMaterial() {
		return material;
	}

	public DynamicObject getSupplier() {
		return supplier;
	}

	public DynamicObject getResultunit() {
		return resultunit;
	}

	public DynamicObject getBaseunit() {
		return baseunit;
	}

	public DynamicObject getAuxunit() {
		return auxunit;
	}

	public String getQuotasrcbillno() {
		return quotasrcbillno;
	}

	public BigDecimal getQuotarate() {
		return quotarate;
	}

	public int getSupplyrank() {
		return supplyrank;
	}

	public Long getSrcbillid() {
		return srcbillid;
	}

	public Long getSrcbillentryid() {
		return srcbillentryid;
	}

	public BigDecimal getQuotaqty() {
		return quotaqty;
	}

	public void setQuotaqty(BigDecimal quotaqty) {
		this.quotaqty = quotaqty;
	}

	public BigDecimal getBaseqty() {
		return baseqty;
	}

	public void setBaseqty(BigDecimal baseqty) {
		this.baseqty = baseqty;
	}

	public BigDecimal getAuxqty() {
		return auxqty;
	}

	public void setAuxqty(BigDecimal auxqty) {
		this.auxqty = auxqty;
	}

	public BigDecimal getAllotqty() {
		return allotqty;
	}

	public void setAllotqty(BigDecimal allotqty) {
		this.allotqty = allotqty;
	}

	public BigDecimal getMaxbillqty() {
		return maxbillqty;
	}

	public void setMaxbillqty(BigDecimal maxbillqty) {
		this.maxbillqty = maxbillqty;
	}

	public BigDecimal getMinbillqty() {
		return minbillqty;
	}

	public void setMinbillqty(BigDecimal minbillqty) {
		this.minbillqty = minbillqty;
	}

	public BigDecimal getPackagebatchqty() {
		return packagebatchqty;
	}

	public void setPackagebatchqty(BigDecimal packagebatchqty) {
		this.packagebatchqty = packagebatchqty;
	}
}
