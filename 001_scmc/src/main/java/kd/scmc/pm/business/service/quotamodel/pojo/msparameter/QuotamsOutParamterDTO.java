package kd.scmc.pm.business.service.quotamodel.pojo.msparameter;

import java.math.BigDecimal;

/**
 * 配额计算服务出参: one supplier's share of a row that the quota calculation split: the supplier, organisation,
 * material and the row, the quantity split and the supplier's part (base units), the quota (a scheme in pattern A, a
 * purchase quota in B) and its rate, and the supplier's largest, smallest and packing quantities.
 */
public class QuotamsOutParamterDTO {

	/** 供应商 */
	private Long supplierId;

	/** 采购组织 */
	private Long purchaseOrgId;

	/** 物料（主数据ID） */
	private Long materialId;

	/** 源单ID */
	private Long srcBillId;

	/** 源单分录ID */
	private Long srcBillEntryId;

	/** 参与配额的基本数量 */
	private BigDecimal quotaBaseQty;

	/** 基本单位 */
	private Long baseUnitId;

	/** 分配的基本数量 */
	private BigDecimal alloctBaseQty;

	/** 配额ID */
	private Long quotaId;

	/** 配额模式 */
	private String quotaPattern;

	/** 配额比例 */
	private BigDecimal quotaPercentage;

	/** 最大订货量 */
	private BigDecimal maxbillqty;

	/** 最小订货量 */
	private BigDecimal minbillqty;

	/** 包装批量 */
	private BigDecimal packagebatchqty;

	/** A supplier's share of a row: the row's quantity to split and the supplier's part of it, in base units. */
	public static QuotamsOutParamterDTO acceptResult(Long supplierId, Long purchaseOrgId, Long materialId,
			Long srcBillId, Long srcBillEntryId, BigDecimal quotaBaseQty, Long baseUnitId, BigDecimal alloctBaseQty,
			Long quotaId, String quotaPattern, BigDecimal quotaPercentage, BigDecimal maxbillqty,
			BigDecimal minbillqty, BigDecimal packagebatchqty) {
		QuotamsOutParamterDTO result = new QuotamsOutParamterDTO();
		result.supplierId = supplierId;
		result.purchaseOrgId = purchaseOrgId;
		result.materialId = materialId;
		result.srcBillId = srcBillId;
		result.srcBillEntryId = srcBillEntryId;
		result.quotaBaseQty = quotaBaseQty;
		result.baseUnitId = baseUnitId;
		result.alloctBaseQty = alloctBaseQty;
		result.quotaId = quotaId;
		result.quotaPattern = quotaPattern;
		result.quotaPercentage = quotaPercentage;
		result.maxbillqty = maxbillqty;
		result.minbillqty = minbillqty;
		result.packagebatchqty = packagebatchqty;
		return result;
	}

	public Long getSupplierId() {
		return supplierId;
	}

	public Long getPurchaseOrgId() {
		return purchaseOrgId;
	}

	public Long getMaterialId() {
		return materialId;
	}

	public Long getSrcBillId() {
		return srcBillId;
	}

	public Long getSrcBillEntryId() {
		return srcBillEntryId;
	}

	public BigDecimal getQuotaBaseQty() {
		return quotaBaseQty;
	}

	public Long getBaseUnitId() {
		return baseUnitId;
	}

	public BigDecimal getAlloctBaseQty() {
		return alloctBaseQty;
	}

	public Long getQuotaId() {
		return quotaId;
	}

	public String getQuotaPattern() {
		return quotaPattern;
	}

	public BigDecimal getQuotaPercentage() {
		return quotaPercentage;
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
}
