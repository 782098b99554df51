package kd.scmc.pm.business.service.quotamodel.pojo.msparameter;

import java.util.List;

/**
 * 配额计算服务入参: what another app asks the quota calculation service (QuotaService) to split: the purchase
 * organisation, the business date (yyyy-MM-dd) and the rows of its bill.
 */
public class QuotamsInParamterDTO {

	/** 采购组织 */
	private Long purchaseOrgId;

	/** 业务日期 yyyy-MM-dd */
	private String bizDate;

	/** 分录 */
	private List<QuotamsInDetailDTO> billentry;

	public Long getPurchaseOrgId() {
		return purchaseOrgId;
	}

	public void setPurchaseOrgId(Long purchaseOrgId) {
		this.purchaseOrgId = purchaseOrgId;
	}

	public String getBizDate() {
		return bizDate;
	}

	public void setBizDate(String bizDate) {
		this.bizDate = bizDate;
	}

	public List<QuotamsInDetailDTO> getBillentry() {
		return billentry;
	}

	public void setBillentry(List<QuotamsInDetailDTO> billentry) {
		this.billentry = billentry;
	}
}
