package kd.scmc.pm.mservice.api;

/**
 * 集采路径服务: the gathering paths of requisitions, as the supply chain collaboration app gives them.
 */
public interface ReqGatherPathService {

	/** 查询集采路径 */
	String queryReqGatherPath(String parameter);

	/** 单条查询集采路径 */
	String singleQueryReqGatherPath(String parameter);
}
