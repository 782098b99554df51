package kd.scmc.pm.business.helper;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.pm.business.pojo.AmountPropertyKey;

/**
 * 采购申请单: the amounts of a purchase requisition worked on the bill itself, for bills made without the form.
 */
public class PurApplyBillHelper {

	/**
	 * Completes bills made without the form: their entry amounts and header total.
	 */
	public static void completeBillInfo(List<DynamicObject> bills) {
		for (DynamicObject bill : bills) {
			calcAllAmount(bill);
		}
	}

	/**
	 * Calculates every entry row's amounts and sets the header total on the bill; returns it. A requisition sums only
	 * the amount with tax (totalallamount).
	 */
	public static Map<String, BigDecimal> calcAllAmount(DynamicObject bill) {
		AmountPropertyKey propertyKey = AmountPropertyKey.getInstance();
		propertyKey.setTotalAmount(null);
		propertyKey.setTotalTaxAmount(null);
		Map<String, BigDecimal> totalAmountMap = AmountHelper.calcAllAmount(bill, propertyKey);
		totalAmountMap.forEach(bill::set);
		return totalAmountMap;
	}
}
