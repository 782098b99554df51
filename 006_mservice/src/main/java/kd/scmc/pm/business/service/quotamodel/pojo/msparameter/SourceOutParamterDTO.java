package kd.scmc.pm.business.service.quotamodel.pojo.msparameter;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 货源服务出参: what the source list services answer about a row or a material: the source list that applies (its
 * organisation, supplier, number, validity, whether it is VMI, the purchase unit and the order and packing
 * quantities), whether one applies, or a supplier of the material.
 */
public class SourceOutParamterDTO {

	/** 采购组织 */
	private Long purchaseOrgId;

	/** 物料（主数据ID） */
	private Long materialId;

	/** 供应商 */
	private Long supplierId;

	/** 货源清单编码 */
	private String number;

	/** 生效日期 */
	private Date effectdate;

	/** 失效日期 */
	private Date expirydate;

	/** 是否VMI */
	private Boolean isVmi;

	/** 采购单位 */
	private Long unitId;

	/** 单据最大数量 */
	private BigDecimal maxbillqty;

	/** 单据最小数量 */
	private BigDecimal minbillqty;

	/** 包装批量 */
	private BigDecimal packagebatchqty;

	/** 包装数量 */
	private BigDecimal packingqty;

	/** 包装基本数量 */
	private BigDecimal packingbaseqty;

	/** 源单ID */
	private Long srcBillId;

	/** 源单分录ID */
	private Long srcBillEntryId;

	/** 是否存在有效货源 */
	private Boolean existSource;

	/** The source list row that applies to the bill's row. */
	public static SourceOutParamterDTO acceptMSResult(Long purchaseOrgId, Long materialId, Long supplierId,
			String number, Date effectdate, Date expirydate, Boolean isVmi, Long unitId, BigDecimal maxbillqty,
			BigDecimal minbillqty, BigDecimal packagebatchqty, Long srcBillId, Long srcBillEntryId) {
		SourceOutParamterDTO result = acceptMSResult(srcBillId, srcBillEntryId, Boolean.TRUE);
		result.purchaseOrgId = purchaseOrgId;
		result.materialId = materialId;
		result.supplierId = supplierId;
		result.number = number;
		result.effectdate = effectdate;
		result.expirydate = expirydate;
		result.isVmi = isVmi;
		result.unitId = unitId;
		result.maxbillqty = maxbillqty;
		result.minbillqty = minbillqty;
		result.packagebatchqty = packagebatchqty;
		return result;
	}

	/** Whether a source list applies to the bill's row. */
	public static SourceOutParamterDTO acceptMSResult(Long srcBillId, Long srcBillEntryId, Boolean existSource) {
		SourceOutParamterDTO result = new SourceOutParamterDTO();
		result.srcBillId = srcBillId;
		result.srcBillEntryId = srcBillEntryId;
		result.existSource = existSource;
		return result;
	}

	/** A supplier of the material; 0 where it has none. */
	public static SourceOutParamterDTO acceptMSResult(Long materialId, Long supplierId) {
		SourceOutParamterDTO result = new SourceOutParamterDTO();
		result.materialId = materialId;
		result.supplierId = supplierId;
		return result;
	}

	public void setPackingbaseqty(BigDecimal packingbaseqty) {
		this.packingbaseqty = packingbaseqty;
	}

	public void setPackingqty(BigDecimal packingqty) {
		this.packingqty = packingqty;
	}

	public Long getPurchaseOrgId() {
		return purchaseOrgId;
	}

	public Long getMaterialId() {
		return materialId;
	}

	public Long getSupplierId() {
		return supplierId;
	}

	public String getNumber() {
		return number;
	}

	public Date getEffectdate() {
		return effectdate;
	}

	public Date getExpirydate() {
		return expirydate;
	}

	public Boolean getIsVmi() {
		return isVmi;
	}

	public Long getUnitId() {
		return unitId;
	}

	public BigDecimal getMaxbillqty() {
		return maxbillqty;
	}

	public BigDecimal getMinbillqty() {
		return minbillqty;
	}

	public BigDecimal getPackagebatchqty() {
		return packagebatchqty;
	}

	public BigDecimal getPackingqty() {
		return packingqty;
	}

	public BigDecimal getPackingbaseqty() {
		return packingbaseqty;
	}

	public Long getSrcBillId() {
		return srcBillId;
	}

	public Long getSrcBillEntryId() {
		return srcBillEntryId;
	}

	public Boolean getExistSource() {
		return existSource;
	}
}
