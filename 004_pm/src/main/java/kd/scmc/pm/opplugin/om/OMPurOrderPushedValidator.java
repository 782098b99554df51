package kd.scmc.pm.opplugin.om;

import kd.scmc.pm.validation.order.PurOrderPushedValidator;

/**
 * 委外订单已下推校验: as for a purchase order, but the supplier-collaboration orders (pur_order) made from an
 * outsourcing order don't keep it from being unaudited: the unaudit deletes them (PurOrderUnauditAfterExeOp).
 */
public class OMPurOrderPushedValidator extends PurOrderPushedValidator {

	@Override
	protected boolean blocks(String targetEntity) {
		return !"pur_order".equals(targetEntity);
	}
}
