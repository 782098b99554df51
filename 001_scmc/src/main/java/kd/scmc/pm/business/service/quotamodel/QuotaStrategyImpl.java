package kd.scmc.pm.business.service.quotamodel;

import kd.scmc.pm.business.service.quotamodel.quotacalculateservice.QuotaCalculateService;
import kd.scmc.pm.business.service.quotamodel.quotacalculateservice.QuotaCalculateServiceImpl;

/**
 * 配额策略: the quota calculation the purchase app uses.
 */
public class QuotaStrategyImpl {

	public static QuotaCalculateService invokeQuotaServiceImpl() {
		return new QuotaCalculateServiceImpl();
	}
}
