package kd.scmc.pm.pur.business.service;

import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 供应商协同服务调用: calls the supplier-collaboration services, which the purchase cloud's collaboration app
 * ("scm", "pur") offers as its service "SupColService", by the method's name.
 */
public class SupColDispatchService {

	private static final String CLOUD = "scm";
	private static final String APP = "pur";
	private static final String SERVICE = "SupColService";

	/**
	 * Calls the collaboration service's method with the arguments; what it gives back.
	 */
	public static Object invokeService4SupCol(String methodName, Object... args) {
		return DispatchServiceHelper.invokeBizService(CLOUD, APP, SERVICE, methodName, args);
	}
}
