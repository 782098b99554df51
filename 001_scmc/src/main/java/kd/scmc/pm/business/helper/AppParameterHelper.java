package kd.scmc.pm.business.helper;

import java.util.Map;

import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 采购管理应用参数: the purchase-management app's parameters of an organisation.
 */
public class AppParameterHelper {

	/** 采购管理应用 */
	private static final String PM_APP_ID = "/JJVO8XV9MVB";
	private static final String VIEW_TYPE = "02";

	public static Map<String, Object> getPmAppParameterMap(Long orgId) {
		return SystemParamServiceHelper.loadAppParameterFromCache(new AppParam(PM_APP_ID, VIEW_TYPE, orgId, 0L));
	}

	/**
	 * One parameter of the organisation; null where it has none.
	 */
	public static Object getPmAppParameter(Long orgId, String key) {
		return getPmAppParameterMap(orgId).get(key);
	}
}
