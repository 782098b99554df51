// Replacement for the supply-chain base module's quota calculation helper (kd.mpscmm.msbd): the quota calculation
// and the quota query of a quota application scheme, by the base module's quota service (MsbdQuotaService).
package kd.mpscmm.msbd.quotamodel.business.helper;

import java.util.Map;

import kd.mpscmm.msbd.mservice.MsbdQuotaService;

public class QuotaCalHelper {

	/** The suppliers' shares of each data's base quantity (see MsbdQuotaService.quotaCalculateService). */
	public static Map<String, Object> getQuotaResult(Map<String, Object> param) {
		return new MsbdQuotaService().quotaCalculateService(param);
	}

	/** The quotas that fit each data (see MsbdQuotaService.quotaQueryService). */
	public static Map<String, Object> getQuota(Map<String, Object> param) {
		return new MsbdQuotaService().quotaQueryService(param);
	}
}
