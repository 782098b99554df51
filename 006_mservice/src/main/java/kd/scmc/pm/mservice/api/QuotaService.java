package kd.scmc.pm.mservice.api;

/**
 * 采购配额服务: the quota calculation and the quota query that other apps ask for, in JSON, answered as the JSON of
 * an InvokeResult.
 */
public interface QuotaService {

	/** 采购配额计算 */
	String invokeQuotaCalculateService(String invokeparamter);

	/** 采购配额SR查询 */
	String invokeQuotaSchemaService(String invokeparamter);
}
