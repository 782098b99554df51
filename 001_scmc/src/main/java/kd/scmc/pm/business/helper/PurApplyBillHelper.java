package kd.scmc.pm.business.helper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.pm.business.pojo.AmountPropertyKey;
import kd.scmc.pm.enums.OperatorGrpTypeEnum;

/**
 * 采购申请单: the amounts of a purchase requisition worked on the bill itself, for bills made without the form, and
 * the purchase operators who buy its materials.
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

	/**
	 * The purchase operator who buys each material (by its master's id) in the organisation: the first valid operator
	 * (bd_operator) of a purchase group of the organisation that a data control rule (msbd_datactrl: material,
	 * operator) names for the material. For each material that has one, the ids of the "operator" and of its
	 * "operatorgroup".
	 */
	public static Map<Long, Map<String, Object>> getMaterialFitOperatorNew(Long orgId, Set<Long> materialIds) {
		List<Long> groupIds = OperatorGroupHelper.getOperatorGroupByOrg(orgId,
				OperatorGrpTypeEnum.PURCHASEGRP.getValue());
		Map<Long, Map<String, Object>> operators = new HashMap<>(materialIds.size());
		QFilter ruleFilter = new QFilter("material", "in", materialIds);
		for (DynamicObject rule : QueryServiceHelper.query("msbd_datactrl", "material,operator",
				new QFilter[] { ruleFilter })) {
			Long materialId = rule.getLong("material");
			DynamicObject operator = BusinessDataServiceHelper.loadSingleFromCache(rule.getLong("operator"),
					"bd_operator");
			if (operators.containsKey(materialId) || operator == null || operator.getBoolean("invalid")) {
				continue;
			}
			Object group = operator.get("operatorgrpid");
			Object groupId = group instanceof DynamicObject ? ((DynamicObject) group).getPkValue() : group;
			if (groupIds.contains(groupId)) {
				Map<String, Object> fit = new HashMap<>(2);
				fit.put("operator", operator.getPkValue());
				fit.put("operatorgroup", groupId);
				operators.put(materialId, fit);
			}
		}
		return operators;
	}

	/** Requisitions that another app made, completed as completeBillInfo does; the bills. */
	public static List<DynamicObject> batchSetPurApplyDefValue(List<DynamicObject> bills) {
		completeBillInfo(bills);
		return bills;
	}

	/** The purchase operator of each material as getMaterialFitOperatorNew gives it, the materials' ids as text. */
	public static Map<String, Map<String, Object>> getMaterialFitOperator(Long orgId, Set<String> materialIds) {
		Set<Long> ids = materialIds.stream().map(Long::valueOf).collect(Collectors.toSet());
		Map<String, Map<String, Object>> operators = new HashMap<>(ids.size());
		getMaterialFitOperatorNew(orgId, ids).forEach((id, operator) -> operators.put(String.valueOf(id), operator));
		return operators;
	}
}
