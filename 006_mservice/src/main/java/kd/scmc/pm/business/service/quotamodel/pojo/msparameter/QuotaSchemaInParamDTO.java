package kd.scmc.pm.business.service.quotamodel.pojo.msparameter;

/**
 * 配额方案查询入参: what another app asks the quota scheme query (QuotaService) for: the quotas of a material (the id
 * of its master) in a purchase organisation on a business date (yyyy-MM-dd), for a row of its bill.
 */
public class QuotaSchemaInParamDTO {

	/** 采购组织 */
	private Long purchaseOrgId;

	/** 物料（主数据ID） */
	private Long materialId;

	/** 业务日期 yyyy-MM-dd */
	private String bizDate;

	/** 源单ID */
	private Long srcBillId;

	/** 源单分录ID */
	private Long srcBillEntryId;

	public Long getPurchaseOrgId() {
		return purchaseOrgId;
	}

	public void setPurchaseOrgId(Long purchaseOrgId) {
		this.purchaseOrgId = purchaseOrgId;
	}

	public Long getMaterialId() {
		return materialId;
	}

	public void setMaterialId(Long materialId) {
		this.materialId = materialId;
	}

	public String getBizDate() {
		return bizDate;
	}

	public void setBizDate(String bizDate) {
		this.bizDate = bizDate;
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

	public void setSrcBillEntryId(Long srcBillEntryId) {
		this.srcBillEntryId = srcBillEntryId;
	}
}
