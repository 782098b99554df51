// Replacement for the supply-chain base module's parameter helper (kd.mpscmm.msbd): reads the purchase app's
// parameters of an organisation through the host's parameter service.
package kd.mpscmm.msbd.business.helper;

import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class SysParamHelper {

	/** The purchase-management app. */
	private static final String PM_APP_ID = "/JJVO8XV9MVB";

	/** One purchase parameter of the organisation; null where it has none. */
	public static Object getSysParam4pm(Long orgId, String key) {
		return SystemParamServiceHelper.loadAppParameterFromCache(new AppParam(PM_APP_ID, "02", orgId, 0L)).get(key);
	}
}
