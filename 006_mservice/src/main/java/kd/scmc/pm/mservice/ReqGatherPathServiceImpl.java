/*
 * Forwards requirement gather-path queries to IReqGatherPathService in cloud "scm", app "pssc",
 * through DispatchServiceHelper, passing the request string through and returning the reply
 * unchanged.
 */
package kd.scmc.pm.mservice;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.scmc.pm.mservice.api.ReqGatherPathService;

public class ReqGatherPathServiceImpl implements ReqGatherPathService {
	private static final Log log = LogFactory.getLog(ReqGatherPathServiceImpl.class);

	/**
	 * 查询集采路径，转调 scm/pssc 的 IReqGatherPathService
	 * @param parameter
	 */
	@Override
	public String queryReqGatherPath(String parameter) {
		// No try block here, so any exception from the remote call, or from the String cast,
		// reaches the caller.
		String res = (String) DispatchServiceHelper.invokeBizService("scm", "pssc", 
				"IReqGatherPathService", "queryReqGatherPath", new Object[]{parameter});
		return res;
	}

	/**
	 * 单条查询集采路径，转调 scm/pssc 的 IReqGatherPathService
	 * @param parameter
	 */
	@Override
	public String singleQueryReqGatherPath(String parameter) {
		String res = (String) DispatchServiceHelper.invokeBizService("scm", "pssc", 
				"IReqGatherPathService", "singleQueryReqGatherPath", new Object[]{parameter});
		return res;
	}

}
