package kd.scmc.pm.business.service.quotamodel.pojo.msparameter;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 配额方案查询出参: a supplier of the quota that applies to the row asked about: the organisation, material, the
 * quota's number and type, its validity, the supplier with its rate and priority, and the row.
 */
public class QuotaSchemaOutParamDTO {

	/** 采购组织 */
	private Long purchaseOrgId;

	/** 物料（主数据ID） */
	private Long materialId;

	/** 配额编码 */
	private String number;

	/** 配额类型 */
	private String quotatype;

	/** 生效日期 */
	private Date effectdate;

	/** 失效日期 */
	private Date expirydate;

	/** 供应商 */
	private Long supplierId;

	/** 配额比例 */
	private BigDecimal quotarate;

	/** 优先级 */
	private BigDecimal priorityLevel;

	/** 源单ID */
	private Long srcBillId;

	/** 源单分录ID */
	private Long srcBillEntryId;

	/** A supplier of the quota that applies to the row. */
	public static QuotaSchemaOutParamDTO acceptMSResult(Long purchaseOrgId, Long materialId, String number,
			String quotatype, Date effectdate, Date expirydate, Long supplierId, BigDecimal quotarate,
			BigDecimal priorityLevel, Long srcBillId, Long srcBillEntryId) {
		QuotaSchemaOutParamDTO result = new QuotaSchemaOutParamDTO();
		result.purchaseOrgId = purchaseOrgId;
		result.materialId = materialId;
		result.number = number;
		result.quotatype = quotatype;
		result.effectdate = effectdate;
		result.expirydate = expirydate;
		result.supplierId = supplierId;
		result.quotarate = quotarate;
		result.priorityLevel = priorityLevel;
		result.srcBillId = srcBillId;
		result.srcBillEntryId = srcBillEntryId;
		return result;
	}

	public Long getPurchaseOrgId() {
		return purchaseOrgId;
	}

	public Long getMaterialId() {
		return materialId;
	}

	public String getNumber() {
		return number;
	}

	public String getQuotatype() {
		return quotatype;
	}

	public Date getEffectdate() {
		return effectdate;
	}

	public Date getExpirydate() {
		return expirydate;
	}

	public Long getSupplierId() {
		return supplierId;
	}

	public BigDecimal getQuotarate() {
		return quotarate;
	}

	public BigDecimal getPriorityLevel() {
		return priorityLevel;
	}

	public Long getSrcBillId() {
		return srcBillId;
	}

	public Long getSrcBillEntryId() {
		return srcBillEntryId;
	}
}
