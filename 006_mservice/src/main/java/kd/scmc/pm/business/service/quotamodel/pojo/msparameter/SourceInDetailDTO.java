package kd.scmc.pm.business.service.quotamodel.pojo.msparameter;

/**
 * 货源服务入参分录: a row of the bill that asks for its source list: the bill and row it is, the material (the id of
 * its master) and its business date (yyyy-MM-dd).
 */
public class SourceInDetailDTO {

	/** 源单ID */
	private Long srcBillId;

	/** 源单分录ID */
	private Long srcBillEntryId;

	/** 物料（主数据ID） */
	private Long materialId;

	/** 业务日期 yyyy-MM-dd */
	private String bizDate;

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

	public String getBizDate() {
		return bizDate;
	}

	public void setBizDate(String bizDate) {
		this.bizDate = bizDate;
	}
}
