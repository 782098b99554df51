package kd.scmc.pm.business.helper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.msbd.business.helper.AmountPlanHelper;
import kd.scmc.pm.business.pojo.AmountPropertyKey;

/**
 * 采购订单: the amounts of a purchase order worked on the bill itself, for bills made without the form (API, service
 * or SDK callers): entry amounts, header totals and the payment plan.
 */
public class PurOrderBillHelper {

	/**
	 * Completes bills made without the form: their entry amounts, header totals and payment plan amounts.
	 */
	public static void completeBillInfo(List<DynamicObject> bills) {
		for (DynamicObject bill : bills) {
			calcAllAmount(bill);
			calcAmountPlan(bill);
		}
	}

	/**
	 * Calculates every entry row's amounts and sets the header totals on the bill; returns the totals.
	 */
	public static Map<String, BigDecimal> calcAllAmount(DynamicObject bill) {
		Map<String, BigDecimal> totalAmountMap = AmountHelper.calcAllAmount(bill, AmountPropertyKey.getInstance());
		totalAmountMap.forEach(bill::set);
		return totalAmountMap;
	}

	/**
	 * Sums the entry rows into the header totals on the bill; returns the totals.
	 */
	public static Map<String, BigDecimal> calcTotalAmount(DynamicObject bill) {
		Map<String, BigDecimal> totalAmountMap = AmountHelper.calcTotalAmount(bill);
		totalAmountMap.forEach(bill::set);
		return totalAmountMap;
	}

	/**
	 * Splits the bill's amount with tax over its payment plan rows.
	 */
	public static void calcAmountPlan(DynamicObject bill) {
		AmountPlanHelper.calAmountPlanForDynamicObject(getPayPlanCommonText(bill.getDataEntityType().getName()), bill);
	}

	/**
	 * The purchase order's fields for the common payment plan: the plan entry, the total it splits, whether it is
	 * split by rate, a row's rate and amount, and the currency of the amounts; the payment condition the plan is
	 * built from, the bill's date its due dates count from, and a row's name, due date and prepayment.
	 */
	public static Map<String, String> getPlanCommonFieldMapping() {
		Map<String, String> fieldMapping = new HashMap<>(16);
		fieldMapping.put("planentry", "purbillentry_pay");
		fieldMapping.put("planamount", "totalallamount");
		fieldMapping.put("isbyrate", "ispayrate");
		fieldMapping.put("rate", "payrate");
		fieldMapping.put("amount", "payamount");
		fieldMapping.put("currency", "settlecurrency");
		fieldMapping.put("condition", "paycondition");
		fieldMapping.put("billdate", "biztime");
		fieldMapping.put("name", "payname");
		fieldMapping.put("date", "paydate");
		fieldMapping.put("isprepay", "isprepay");
		return fieldMapping;
	}

	/**
	 * The payment plan text of a purchase order entity: its field mapping, with the entity it is for.
	 */
	public static String getPayPlanCommonText(String entityId) {
		Map<String, String> planText = getPlanCommonFieldMapping();
		planText.put("entity", entityId);
		return JSON.toJSONString(planText);
	}
}
