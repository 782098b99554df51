// Stand-in for the payment-plan helper of the supply-chain base-data module (kd.mpscmm.msbd): splits a bill's total
// over its plan rows, by rate or by amount, on the field names that the bill's plan text maps.
package kd.mpscmm.msbd.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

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
		DynamicObject currency = bill.getDynamicObject(fields.getString("currency"));
		int precision = currency == null ? 10 : currency.getInt("amtprecision");
		boolean byRate = bill.getBoolean(fields.getString("isbyrate"));
		for (DynamicObject row : bill.getDynamicObjectCollection(fields.getString("planentry"))) {
			if (byRate) {
				row.set(amountKey, total.multiply(row.getBigDecimal(rateKey)).divide(HUNDRED, precision, RoundingMode.HALF_UP));
			} else if (total.signum() != 0) {
				row.set(rateKey, row.getBigDecimal(amountKey).multiply(HUNDRED).divide(total, RATE_PRECISION, RoundingMode.HALF_UP));
			}
		}
	}
}
