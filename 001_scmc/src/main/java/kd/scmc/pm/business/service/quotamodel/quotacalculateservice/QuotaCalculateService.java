package kd.scmc.pm.business.service.quotamodel.quotacalculateservice;

import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.scmc.pm.business.pojo.InvokeResult;
import kd.scmc.pm.business.service.quotamodel.pojo.QuotaCalculateDTO;
import kd.scmc.pm.business.service.quotamodel.pojo.msparameter.QuotamsInParamterDTO;

/**
 * 配额计算服务: splits purchase requisition rows over the suppliers of their quota schemes.
 */
public interface QuotaCalculateService {

	/**
	 * What keeps the requisition rows (by their ids) from the quota calculation of the purchase organisation, a line
	 * for each row; empty where nothing does.
	 */
	String validateQuotas(Set<Long> applyBillEntryIds, DynamicObject purOrg);

	/**
	 * The requisition rows (by their ids) and the quota scheme that applies to each in the organisation on the date.
	 */
	QuotaCalculateDTO queryQuotaCalculateRawdata(List<Long> applyBillEntryIds, Object orgId, Date bizTime,
			IFormView view);

	/**
	 * The calculation of the rows gathered: the lines they split into.
	 */
	QuotaCalculateDTO quotaCalculateService(QuotaCalculateDTO rawData);

	/**
	 * The calculation another app asks for: each row's base quantity left (a material's master, in the purchase
	 * organisation on the business date) split over the suppliers of its quota scheme, a line per supplier.
	 */
	InvokeResult invokeQuotaCalculateMSService(QuotamsInParamterDTO param);
}
