// Stand-in for the payment-plan helper of the supply-chain base-data module (kd.mpscmm.msbd): splits a bill's total
// over its plan rows, by rate or by amount, on the field names that the bill's plan text maps, and builds the plan
// rows from the bill's payment condition (bd_paycondition, entry entryentity: name, rate, isprepay, days after the
// bill's date).
package kd.mpscmm.msbd.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.Date;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;

public class AmountPlanHelper {

	private static final BigDecimal HUNDRED = new BigDecimal(100);
	private static final int RATE_PRECISION = 4;

	/**
	 * By rate, each row's amount is its rate of the total, at the currency's amount precision; by amount, each row's
	 * rate is its share of the total.
	 */
	public static void calAmountPlanForDynamicObject(String planText, DynamicObject bill) {
		JSONObject fields = JSON.parseObject(planText);
		String rateKey = fields.getString("rate");
		String amountKey = fields.getString("amount");
		BigDecimal total = bill.getBigDecimal(fields.getString("planamount"));
		int precision = getAmtPrecision(fields, bill);
		boolean byRate = bill.getBoolean(fields.getString("isbyrate"));
		for (DynamicObject row : bill.getDynamicObjectCollection(fields.getString("planentry"))) {
			if (byRate) {
				row.set(amountKey, total.multiply(row.getBigDecimal(rateKey)).divide(HUNDRED, precision, RoundingMode.HALF_UP));
			} else if (total.signum() != 0) {
				row.set(rateKey, row.getBigDecimal(amountKey).multiply(HUNDRED).divide(total, RATE_PRECISION, RoundingMode.HALF_UP));
			}
		}
	}

	/** As calAmountPlanForDynamicObject, on the bill of the form, whose plan rows it then shows anew. */
	public static void calAmountPlanForView(String planText, IFormView view) {
		calAmountPlanForDynamicObject(planText, view.getModel().getDataEntity(true));
		view.updateView(JSON.parseObject(planText).getString("planentry"));
	}

	/**
	 * Builds the plan rows anew from the bill's payment condition ("condition"): a row for each row of the condition
	 * with its name, rate and prepayment, due the condition's days after the bill's date ("billdate"), its amount its
	 * rate of the total. A bill without a condition keeps its rows.
	 */
	public static void changeAmountConditionForDynamicObject(String planText, DynamicObject bill) {
		JSONObject fields = JSON.parseObject(planText);
		DynamicObject condition = bill.getDynamicObject(fields.getString("condition"));
		if (condition == null) {
			return;
		}
		BigDecimal total = bill.getBigDecimal(fields.getString("planamount"));
		int precision = getAmtPrecision(fields, bill);
		Date billDate = fields.containsKey("billdate") ? bill.getDate(fields.getString("billdate")) : null;
		DynamicObjectCollection rows = bill.getDynamicObjectCollection(fields.getString("planentry"));
		rows.clear();
		for (DynamicObject conditionRow : condition.getDynamicObjectCollection("entryentity")) {
			DynamicObject row = rows.addNew();
			BigDecimal rate = conditionRow.getBigDecimal("rate");
			row.set(fields.getString("rate"), rate);
			row.set(fields.getString("amount"), total.multiply(rate).divide(HUNDRED, precision, RoundingMode.HALF_UP));
			setIfMapped(fields, row, "name", conditionRow.getString("name"));
			setIfMapped(fields, row, "isprepay", conditionRow.getBoolean("isprepay"));
			if (billDate != null) {
				Calendar due = Calendar.getInstance();
				due.setTime(billDate);
				due.add(Calendar.DAY_OF_MONTH, conditionRow.getInt("days"));
				setIfMapped(fields, row, "date", due.getTime());
			}
		}
	}

	/** As changeAmountConditionForDynamicObject, on the bill of the form, whose plan rows it then shows anew. */
	public static void changeAmountConditionForView(String planText, IFormView view) {
		changeAmountConditionForDynamicObject(planText, view.getModel().getDataEntity(true));
		view.updateView(JSON.parseObject(planText).getString("planentry"));
	}

	private static int getAmtPrecision(JSONObject fields, DynamicObject bill) {
		DynamicObject currency = bill.getDynamicObject(fields.getString("currency"));
		return currency == null ? 10 : currency.getInt("amtprecision");
	}

	private static void setIfMapped(JSONObject fields, DynamicObject row, String key, Object value) {
		if (fields.containsKey(key)) {
			row.set(fields.getString(key), value);
		}
	}
}
