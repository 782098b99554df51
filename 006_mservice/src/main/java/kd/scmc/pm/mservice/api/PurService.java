package kd.scmc.pm.mservice.api;

import java.util.List;
import java.util.Map;

/**
 * 采购结算服务: what the finance apps write back to purchase orders (payable quantities and amounts) and what they
 * undo of the VMI ownership transfers made from a source bill.
 */
public interface PurService {

	/**
	 * 反写采购订单应付数量和应付金额
	 * @param paramterMap 核销明细：mainbillentryid、orgid、verifyqty、verifyamt、verifyrelation
	 * @return 是否反写
	 */
	@Deprecated
	boolean WbPayableQtyAmount(List<Map<String, Object>> paramterMap);

	/**
	 * 反审核并删除下游物权转移单
	 * @param sourceentitynumber 源单实体
	 * @param ids 源单ID
	 * @return 源单ID -> success、message
	 */
	Map<Object, Map<String, Object>> deleteTansferBill(String sourceentitynumber, List<Object> ids);
}
