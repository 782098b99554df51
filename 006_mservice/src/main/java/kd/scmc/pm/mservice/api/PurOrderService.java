package kd.scmc.pm.mservice.api;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 采购订单服务: what other apps ask of purchase orders: default values of orders they make, promise dates and
 * supplier attachments they change, and the quantities and payment data they read.
 */
public interface PurOrderService {

	/** 采购订单生单赋值 */
	List<DynamicObject> batchSetPODefValue(List<DynamicObject> bills);

	/** 采购订单改变承诺日期，返回InvokeResult的JSON */
	String changeOrderBillPromiseDate(Map<String, Object> parameter) throws Exception;

	/** 采购订单同步供应商附件，返回InvokeResult的JSON */
	String changeOrderBillAttachment(String parameter) throws Exception;

	/** 分录ID -> 物料、基本单位及收货数量上限 */
	Map<Long, Map<String, Object>> queryPOQty(List<Long> poBillentryIds);

	/** 采购订单超额付款参数及金额：订单ID -> 分录ID（为空时取全部分录） */
	List<Map<String, Object>> queryOverPayParamAndAmount(Map<Long, Set<Long>> poidAndEntryIdMap);
}
