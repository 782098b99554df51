// Replacement for the supply-chain base module's amount calculator of a bill row (kd.mpscmm.msbd): the row's prices,
// discount and amounts from its quantity, tax rate and the price it was entered with, or, where the row is entered
// by its total (inputamount), its prices worked back from that total. Prices are rounded half up to the settlement
// currency's price precision, amounts to its amount precision.
package kd.mpscmm.msbd.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import kd.mpscmm.msbd.common.pojo.BillAmountInfo;

public class BillAmountHelper {

	private static final BigDecimal HUNDRED = new BigDecimal(100);
	/** Discount types: a rate in percent of the price, an amount off each unit, an amount off the whole row. */
	private static final String DISRATE = "A";
	private static final String UNITDIS = "B";
	private static final String FIXEDDIS = "C";

	public static Map<String, Object> calAmount(BillAmountInfo info) {
		return calAmount(info, Boolean.FALSE);
	}

	/**
	 * The row's "price", "priceandtax", "discountamount", "discountrate", "amount", "taxamount" and "amountandtax".
	 * For a discount off the whole row (FIXEDDIS), "discountrate" holds the discount of one unit: the row's discount
	 * amount, where none is given, is the quantity times it; with isCalDiscountRate it is worked out from the amount.
	 */
	public static Map<String, Object> calAmount(BillAmountInfo info, Boolean isCalDiscountRate) {
		BigDecimal qty = notNull(info.getQty());
		BigDecimal taxRate = notNull(info.getTaxRate());
		BigDecimal taxFactor = BigDecimal.ONE.add(taxRate.divide(HUNDRED));
		int pricePrecision = info.getSettlePricePrecision();
		int amtPrecision = info.getSettleAmtPrecision();
		boolean isTax = info.isTax();
		String discountType = info.getDiscountType();
		BigDecimal discountRate = notNull(info.getDiscountRate());
		BigDecimal fixedDiscount = info.getDiscountAmount() != null ? info.getDiscountAmount()
				: qty.multiply(discountRate);

		// The price the row is entered with: tax-inclusive on a tax-inclusive bill.
		BigDecimal entered = notNull(isTax ? info.getPriceAndTax() : info.getPrice());
		BigDecimal total;
		BigDecimal discountAmount;
		if (info.isInputamount()) {
			total = notNull(isTax ? info.getAmountAndTax() : info.getAmount()).setScale(amtPrecision,
					RoundingMode.HALF_UP);
			if (DISRATE.equals(discountType)) {
				BigDecimal share = BigDecimal.ONE.subtract(discountRate.divide(HUNDRED));
				entered = divide(total, qty.multiply(share), pricePrecision, entered);
				discountAmount = divide(total.multiply(discountRate), HUNDRED.subtract(discountRate), amtPrecision,
						BigDecimal.ZERO);
			} else if (UNITDIS.equals(discountType)) {
				entered = divide(total, qty, pricePrecision, entered).add(discountRate);
				discountAmount = qty.multiply(discountRate);
			} else if (FIXEDDIS.equals(discountType)) {
				entered = divide(total.add(fixedDiscount), qty, pricePrecision, entered);
				discountAmount = fixedDiscount;
			} else {
				entered = divide(total, qty, pricePrecision, entered);
				discountAmount = BigDecimal.ZERO;
			}
		} else {
			if (DISRATE.equals(discountType)) {
				discountAmount = qty.multiply(entered).multiply(discountRate).divide(HUNDRED);
			} else if (UNITDIS.equals(discountType)) {
				discountAmount = qty.multiply(discountRate);
			} else if (FIXEDDIS.equals(discountType)) {
				discountAmount = fixedDiscount;
			} else {
				discountAmount = BigDecimal.ZERO;
			}
			total = qty.multiply(entered).subtract(discountAmount).setScale(amtPrecision, RoundingMode.HALF_UP);
		}
		discountAmount = discountAmount.setScale(amtPrecision, RoundingMode.HALF_UP);

		Map<String, Object> amounts = new HashMap<>(8);
		BigDecimal taxAmount;
		if (isTax) {
			taxAmount = total.multiply(taxRate).divide(HUNDRED.add(taxRate), amtPrecision, RoundingMode.HALF_UP);
			amounts.put("priceandtax", entered.setScale(pricePrecision, RoundingMode.HALF_UP));
			amounts.put("price", entered.divide(taxFactor, pricePrecision, RoundingMode.HALF_UP));
			amounts.put("amountandtax", total);
			amounts.put("amount", total.subtract(taxAmount));
		} else {
			taxAmount = total.multiply(taxRate).divide(HUNDRED).setScale(amtPrecision, RoundingMode.HALF_UP);
			amounts.put("price", entered.setScale(pricePrecision, RoundingMode.HALF_UP));
			amounts.put("priceandtax", entered.multiply(taxFactor).setScale(pricePrecision, RoundingMode.HALF_UP));
			amounts.put("amount", total);
			amounts.put("amountandtax", total.add(taxAmount));
		}
		amounts.put("taxamount", taxAmount);
		amounts.put("discountamount", discountAmount);
		amounts.put("discountrate", FIXEDDIS.equals(discountType) && Boolean.TRUE.equals(isCalDiscountRate)
				? divide(discountAmount, qty, pricePrecision, BigDecimal.ZERO)
				: discountRate);
		return amounts;
	}

	/** The quotient; the fallback where the divisor is zero. */
	private static BigDecimal divide(BigDecimal dividend, BigDecimal divisor, int precision, BigDecimal fallback) {
		return divisor.signum() == 0 ? fallback : dividend.divide(divisor, precision, RoundingMode.HALF_UP);
	}

	private static BigDecimal notNull(BigDecimal value) {
		return value == null ? BigDecimal.ZERO : value;
	}
}
