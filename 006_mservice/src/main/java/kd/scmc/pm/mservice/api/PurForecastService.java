package kd.scmc.pm.mservice.api;

import java.util.List;
import java.util.Map;

/**
 * 采购预测服务: the split results (pm_splitresult) that the planning app publishes to purchasing and takes back.
 */
public interface PurForecastService {

	/** 采购预测初始化MRP公共信息 */
	boolean forecastInit(List<Map<String, Object>> params);

	/** 取消发布：采购计划行ID -> 是否删除 */
	Map<Long, Boolean> cancelPublish(String planId, List<Long> mrpEntryIds);
}
