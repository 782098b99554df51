package kd.scmc.pm.mservice.api;

import java.util.List;
import java.util.Map;

/**
 * 采购核算服务: what the finance apps write back to purchase orders: payable quantities and amounts, paid and prepaid
 * amounts, and the paid and joined amounts of payment plan rows. Each answers success and message.
 */
public interface PurFiService {

	/** 回写采购订单分录的应付数量、应付基本数量及应付金额 */
	Map<String, Object> WbApQtyAndAmount(List<Map<String, Object>> list);

	/** 回写采购订单已付金额 */
	Map<String, Object> WbPayAmountOnly(List<Map<String, Object>> list);

	/** 回写采购订单付款计划的关联付款金额 */
	Map<String, Object> WbPayPlanJoinAmountOnly(List<Map<String, Object>> list);

	/** 回写采购订单已付金额及已预付金额 */
	Map<String, Object> WbPreAmount(List<Map<String, Object>> list);

	/** 回写采购订单已付金额、已预付金额及付款计划的已付金额 */
	Map<String, Object> WbPayPlanPayAmount(List<Map<String, Object>> list);

	/** 回写采购订单已付金额、已预付金额及付款计划的已付金额、关联付款金额 */
	Map<String, Object> WbPayPlanJoinAmount(List<Map<String, Object>> list);
}
