package kd.scmc.pm.business.service.quotamodel.pojo.msparameter;

import java.math.BigDecimal;

/**
 * 配额计算服务入参分录: a row of the bill whose quantity the quota calculation splits: the bill and row it is,
 * the material (the id of its master) and the base quantity left to split.
 */
public class QuotamsInDetailDTO {

	/** 源单ID */
	private Long srcBillId;

	/** 源单分录ID */
	private Long srcBillEntryId;

	/** 物料（主数据ID） */
	private Long materialId;

	/** 剩余基本数量 */
	private BigDecimal surplusBaseQty;

	public Long getSrcBillId() {
		return srcBillId;
	}

	public void setSrcBillId(Long srcBillId) {
		this.srcBillId = srcBillId;
	}

	public Long getSrcBillEntryId() {
		return srcBillEntryId;
	}

	public void setSrcBillEntryId(Long srcBillEntryId) {
		this.srcBillEntryId = srcBillEntryId;
	}

	public Long getMaterialId() {
		return materialId;
	}

	public void setMaterialId(Long materialId) {
		this.materialId = materialId;
	}

	public BigDecimal getSurplusBaseQty() {
		return surplusBaseQty;
	}

	public void setSurplusBaseQty(BigDecimal surplusBaseQty) {
		this.surplusBaseQty = surplusBaseQty;
	}
}
