package kd.scmc.pm.business.service.quotamodel.pojo.msparameter;

import java.util.List;

/**
 * 货源服务入参: what another app asks the source list services (SourceService) about: a purchase organisation and
 * supplier with the rows of its bill, or, for the suppliers of materials, the materials (the ids of their masters) and
 * a business date (yyyy-MM-dd).
 */
public class SourceInParamterDTO {

	/** 采购组织 */
	private Long purchaseOrgId;

	/** 供应商 */
	private Long supplierId;

	/** 分录 */
	private List<SourceInDetailDTO> billentry;

	/** 物料（主数据ID） */
	private List<Long> materialIds;

	/** 业务日期 yyyy-MM-dd */
	private String bizDate;

	public Long getPurchaseOrgId() {
		return purchaseOrgId;
	}

	public void setPurchaseOrgId(Long purchaseOrgId) {
		this.purchaseOrgId = purchaseOrgId;
	}

	public Long getSupplierId() {
		return supplierId;
	}

	public void setSupplierId(Long supplierId) {
		this.supplierId = supplierId;
	}

	public List<SourceInDetailDTO> getBillentry() {
		return billentry;
	}

	public void setBillentry(List<SourceInDetailDTO> billentry) {
		this.billentry = billentry;
	}

	public List<Long> getMaterialIds() {
		return materialIds;
	}

	public void setMaterialIds(List<Long> materialIds) {
		this.materialIds = materialIds;
	}

	public String getBizDate() {
		return bizDate;
	}

	public void setBizDate(String bizDate) {
		this.bizDate = bizDate;
	}
}
