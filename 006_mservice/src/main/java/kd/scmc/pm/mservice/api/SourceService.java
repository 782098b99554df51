package kd.scmc.pm.mservice.api;

import java.util.List;
import java.util.Map;

/**
 * 采购货源服务: the source lists (pm_sourcelist) that other apps read, add, change and let expire.
 */
public interface SourceService {

	/** 采购货源ASL：有效的货源清单 */
	String invokeSourceService(String invokeparamter);

	/** 采购货源控制：源单分录是否存在有效的货源清单 */
	String invokeSourceControl(String invokeparamter);

	/** 采购货源供应商：物料的有效供应商 */
	String invokeSourceSupplier(String invokeparamter);

	/** 批量新增货源清单 */
	String batchAddSourceList(List<Map<String, Object>> invokeparamter);

	/** 批量更新货源清单 */
	String batchUpdateSourceList(List<Map<String, Object>> invokeparamter);

	/** 货源清单失效：货源清单分录ID -> id、modifier、modifytime */
	List<Map<String, Object>> expirationSourceList(Map<Long, Map<String, Object>> param);

	/** 更新货源清单有效期：货源清单分录ID -> id、modifier、modifytime、effectdate、expirydate */
	List<Map<String, Object>> updateSourceListTermOfValidity(Map<Long, Map<String, Object>> param);
}
