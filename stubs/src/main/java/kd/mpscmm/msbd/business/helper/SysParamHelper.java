// Replacement for the supply-chain base module's parameter helper (kd.mpscmm.msbd): reads the purchase app's
// parameters of an organisation through the host's parameter service.
package kd.mpscmm.msbd.business.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class SysParamHelper {

	/** The purchase-management app. */
	private static final String PM_APP_ID = "/JJVO8XV9MVB";

	/** One purchase parameter of the organisation; null where it has none. */
	public static Object getSysParam4pm(Long orgId, String key) {
		return SystemParamServiceHelper.loadAppParameterFromCache(new AppParam(PM_APP_ID, "02", orgId, 0L)).get(key);
	}

	/** One parameter of the app in the view for each organisation, by the organisation's id as text. */
	public static Map<String, Object> batchGetSysParam(String appId, String viewType, List<Long> orgIds, String key) {
		Map<String, Object> values = new HashMap<>();
		for (Long orgId : orgIds) {
			values.put(String.valueOf(orgId),
					SystemParamServiceHelper.loadAppParameterFromCache(new AppParam(appId, viewType, orgId, 0L)).get(key));
		}
		return values;
	}
}
