// Replacement for the supply-chain base module's payment plan validator (kd.mpscmm.msbd): the validation settings map
// the plan's fields (planentry: the plan entry, planamount: the total it splits, isbyrate: split by rate, rate and
// amount: a row's rate and amount). Split by rate, the rates add up to 100; else the amounts add up to the total.
package kd.mpscmm.msbd.opplugin;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;

public class AmountPlanValidator extends AbstractValidator {

	private static final BigDecimal HUNDRED = new BigDecimal(100);

	@Override
	public Set<String> preparePropertys() {
		Set<String> properties = super.preparePropertys();
		for (Object field : getValidation().values()) {
			properties.add(String.valueOf(field));
		}
		return properties;
	}

	@Override
	public void validate() {
		Map<String, Object> fields = getValidation();
		String planEntry = (String) fields.get("planentry");
		for (ExtendedDataEntity data : dataEntities) {
			DynamicObject bill = data.getDataEntity();
			if (planEntry == null || bill.getDynamicObjectCollection(planEntry).isEmpty()) {
				continue;
			}
			boolean byRate = bill.getBoolean((String) fields.get("isbyrate"));
			BigDecimal sum = BigDecimal.ZERO;
			for (DynamicObject row : bill.getDynamicObjectCollection(planEntry)) {
				sum = sum.add(row.getBigDecimal((String) fields.get(byRate ? "rate" : "amount")));
			}
			if (byRate && sum.compareTo(HUNDRED) != 0) {
				addMessage(data, ResManager.loadKDString("付款计划的比例合计必须等于100%。", "AmountPlanValidator_0",
						"mpscmm-msbd-opplugin"), ErrorLevel.Error);
			} else if (!byRate && sum.compareTo(bill.getBigDecimal((String) fields.get("planamount"))) != 0) {
				addMessage(data, ResManager.loadKDString("付款计划的金额合计必须等于单据的价税合计。", "AmountPlanValidator_1",
						"mpscmm-msbd-opplugin"), ErrorLevel.Error);
			}
		}
	}
}
