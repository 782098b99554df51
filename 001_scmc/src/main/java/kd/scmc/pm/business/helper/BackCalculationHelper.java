package kd.scmc.pm.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.scmc.pm.business.helper.AmountHelper.RateAndPrecision;
import kd.scmc.pm.business.pojo.AmountPropertyKey;
import kd.scmc.pm.enums.DiscountTypeEnum;

/**
 * 反算: the back-calculation of a purchase bill's rows while its "inputamount" switch is on. A row's entered amount
 * (its amount with tax where the bill's prices include tax, istax; else its amount) stays as it is, and its tax, its
 * other amount, its discount and its prices are worked back from it: for a discount rate r, price = amount * 100 /
 * (qty * (100 - r)); for a discount per unit d, price = amount / qty + d; for a whole discount D, price = (amount + D)
 * / qty. Amounts keep the settlement currency's amount precision and prices its price precision; the amounts in the
 * local currency follow at the bill's exchange rate, as in AmountHelper. A row discounted by a rate of 100 % has no
 * price to work back to, which the checks tell. The rows are written on the bill; the header totals that change are
 * set through the form's model.
 */
public class BackCalculationHelper {

	private static final BigDecimal HUNDRED = new BigDecimal(100);
	private static final String BILLENTRY = "billentry";
	private static final String AMOUNT = "amount";
	private static final String AMOUNTANDTAX = "amountandtax";
	private static final String DISCOUNTTYPE = "discounttype";
	private static final String DISCOUNTRATE = "discountrate";
	private static final String DISCOUNTAMOUNT = "discountamount";

	/**
	 * Works the rows' prices and discounts back from their entered amounts, after a change of their quantity, unit or
	 * discount.
	 */
	public static void backCalculationPrice(DynamicObject bill, int[] rows) {
		backCalculationPrice(bill, rows, Boolean.FALSE);
	}

	/**
	 * As backCalculationPrice; with isCalDiscountRate, a row whose whole discount is given as an amount (FIXEDDIS)
	 * also gets its discount per unit (discountrate) from it.
	 */
	public static void backCalculationPrice(DynamicObject bill, int[] rows, Boolean isCalDiscountRate) {
		RateAndPrecision rateAndPrecision = new RateAndPrecision(bill);
		DynamicObjectCollection entries = bill.getDynamicObjectCollection(BILLENTRY);
		for (int row : rows) {
			backCalculationRow(entries.get(row), rateAndPrecision, rateAndPrecision.isTax,
					getEnteredAmountKey(rateAndPrecision.isTax), Boolean.TRUE.equals(isCalDiscountRate));
		}
	}

	/**
	 * Works the rows back from their entered amounts after a change of their tax rate, and sets the header totals.
	 */
	public static void backCalculationTaxRate(DynamicObject bill, int[] rows, IDataModel model) {
		backCalculationPrice(bill, rows, Boolean.FALSE);
		setTotalAmount(bill, model, null);
	}

	/**
	 * Works the rows back from the amount just entered on them (amountKey: "amount" or "amountandtax"), and sets the
	 * header totals but the one of that amount, which the caller moves by the change itself.
	 */
	public static void backCalculation(DynamicObject bill, int[] rows, String amountKey, IDataModel model) {
		RateAndPrecision rateAndPrecision = new RateAndPrecision(bill);
		DynamicObjectCollection entries = bill.getDynamicObjectCollection(BILLENTRY);
		for (int row : rows) {
			backCalculationRow(entries.get(row), rateAndPrecision, rateAndPrecision.isTax, amountKey, false);
		}
		AmountPropertyKey propertyKey = AmountPropertyKey.getInstance();
		setTotalAmount(bill, model,
				AMOUNTANDTAX.equals(amountKey) ? propertyKey.getTotalAllAmount() : propertyKey.getTotalAmount());
	}

	/**
	 * Works every row back after the bill's prices were switched to include tax or not (isTax): from the amount with
	 * tax where they now include it, from the amount otherwise; and sets the header totals.
	 */
	public static void backCalculationWholeBillIsTax(DynamicObject bill, Boolean isTax, IDataModel model) {
		RateAndPrecision rateAndPrecision = new RateAndPrecision(bill);
		boolean tax = Boolean.TRUE.equals(isTax);
		for (DynamicObject entry : bill.getDynamicObjectCollection(BILLENTRY)) {
			backCalculationRow(entry, rateAndPrecision, tax, getEnteredAmountKey(tax), false);
		}
		setTotalAmount(bill, model, null);
	}

	/**
	 * Works every row back from its amount of amountKey ("amount" or "amountandtax") in the bill's settlement
	 * currency, after that currency changed, and sets the header totals.
	 */
	public static void backCalculsettlecurrency(DynamicObject bill, String amountKey, IDataModel model) {
		RateAndPrecision rateAndPrecision = new RateAndPrecision(bill);
		for (DynamicObject entry : bill.getDynamicObjectCollection(BILLENTRY)) {
			backCalculationRow(entry, rateAndPrecision, rateAndPrecision.isTax, amountKey, false);
		}
		setTotalAmount(bill, model, null);
	}

	/**
	 * Converts every row's amounts into the local currency anew, after the bill's exchange rate or its type changed.
	 */
	public static void backCalculationWholeBillExchangeRate(DynamicObject bill) {
		RateAndPrecision rateAndPrecision = new RateAndPrecision(bill);
		for (DynamicObject entry : bill.getDynamicObjectCollection(BILLENTRY)) {
			setCurAmount(entry, rateAndPrecision, entry.getBigDecimal(AMOUNTANDTAX), entry.getBigDecimal("taxamount"));
		}
	}

	/**
	 * Whether every row of the bill has a price to work back to: none is discounted by a rate of 100 %.
	 */
	public static boolean cheackDiscountRateToEntry(DynamicObject bill) {
		for (DynamicObject entry : bill.getDynamicObjectCollection(BILLENTRY)) {
			if (isFullDiscountRate(entry.getString(DISCOUNTTYPE), entry.getBigDecimal(DISCOUNTRATE))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Whether the rows of the form's bill have a price to work back to: none is discounted by a rate of 100 %.
	 */
	public static boolean checkDiscountRateToOther(int[] rows, IDataModel model) {
		for (int row : rows) {
			if (isFullDiscountRate((String) model.getValue(DISCOUNTTYPE, row),
					(BigDecimal) model.getValue(DISCOUNTRATE, row))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Works one row back from its amount of basisKey: its amount, tax and amount with tax, its discount and prices
	 * from its entered amount, and its amounts in the local currency. Where the quantity is zero or the discount rate
	 * 100 %, its prices stay as they are.
	 */
	private static void backCalculationRow(DynamicObject entry, RateAndPrecision rateAndPrecision, boolean isTax,
			String basisKey, boolean isCalDiscountRate) {
		int amtPrecision = rateAndPrecision.amtPrecision;
		int pricePrecision = rateAndPrecision.pricePrecision;
		BigDecimal taxRate = entry.getBigDecimal("taxrate");
		BigDecimal basis = entry.getBigDecimal(basisKey).setScale(amtPrecision, RoundingMode.HALF_UP);
		BigDecimal amount;
		BigDecimal taxAmount;
		BigDecimal amountAndTax;
		if (AMOUNTANDTAX.equals(basisKey)) {
			amountAndTax = basis;
			taxAmount = amountAndTax.multiply(taxRate).divide(HUNDRED.add(taxRate), amtPrecision, RoundingMode.HALF_UP);
			amount = amountAndTax.subtract(taxAmount);
		} else {
			amount = basis;
			taxAmount = amount.multiply(taxRate).divide(HUNDRED, amtPrecision, RoundingMode.HALF_UP);
			amountAndTax = amount.add(taxAmount);
		}
		BigDecimal enteredAmount = isTax ? amountAndTax : amount;

		BigDecimal qty = entry.getBigDecimal("qty");
		boolean hasQty = qty.signum() != 0;
		String discountType = entry.getString(DISCOUNTTYPE);
		BigDecimal discountRate = entry.getBigDecimal(DISCOUNTRATE);
		BigDecimal discountAmount = BigDecimal.ZERO;
		BigDecimal enteredPrice = null;
		if (DiscountTypeEnum.DISRATE.getValue().equals(discountType)) {
			if (isFullDiscountRate(discountType, discountRate)) {
				discountAmount = entry.getBigDecimal(DISCOUNTAMOUNT);
			} else {
				BigDecimal paidRate = HUNDRED.subtract(discountRate);
				discountAmount = enteredAmount.multiply(discountRate).divide(paidRate, amtPrecision, RoundingMode.HALF_UP);
				if (hasQty) {
					enteredPrice = enteredAmount.multiply(HUNDRED).divide(qty.multiply(paidRate), pricePrecision,
							RoundingMode.HALF_UP);
				}
			}
		} else if (DiscountTypeEnum.UNITDIS.getValue().equals(discountType)) {
			BigDecimal unitDiscount = qty.multiply(discountRate);
			discountAmount = unitDiscount.setScale(amtPrecision, RoundingMode.HALF_UP);
			if (hasQty) {
				enteredPrice = enteredAmount.add(unitDiscount).divide(qty, pricePrecision, RoundingMode.HALF_UP);
			}
		} else if (DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType)) {
			discountAmount = entry.getBigDecimal(DISCOUNTAMOUNT).setScale(amtPrecision, RoundingMode.HALF_UP);
			if (hasQty) {
				enteredPrice = enteredAmount.add(discountAmount).divide(qty, pricePrecision, RoundingMode.HALF_UP);
			}
			if (isCalDiscountRate) {
				entry.set(DISCOUNTRATE, hasQty ? discountAmount.divide(qty, pricePrecision, RoundingMode.HALF_UP)
						: BigDecimal.ZERO);
			}
		} else if (hasQty) {
			enteredPrice = enteredAmount.divide(qty, pricePrecision, RoundingMode.HALF_UP);
		}

		if (enteredPrice != null) {
			BigDecimal taxFactor = HUNDRED.add(taxRate);
			if (isTax) {
				entry.set("priceandtax", enteredPrice);
				entry.set("price", enteredPrice.multiply(HUNDRED).divide(taxFactor, pricePrecision, RoundingMode.HALF_UP));
			} else {
				entry.set("price", enteredPrice);
				entry.set("priceandtax", enteredPrice.multiply(taxFactor).divide(HUNDRED, pricePrecision,
						RoundingMode.HALF_UP));
			}
		}
		entry.set(DISCOUNTAMOUNT, discountAmount);
		entry.set(AMOUNT, amount);
		entry.set("taxamount", taxAmount);
		entry.set(AMOUNTANDTAX, amountAndTax);
		setCurAmount(entry, rateAndPrecision, amountAndTax, taxAmount);
	}

	/** The row's amounts in the local currency, from its amount with tax and its tax at the bill's exchange rate. */
	private static void setCurAmount(DynamicObject entry, RateAndPrecision rateAndPrecision, BigDecimal amountAndTax,
			BigDecimal taxAmount) {
		BigDecimal curAmountAndTax = AmountHelper.convertByExRate(amountAndTax, rateAndPrecision.exChangeRate,
				rateAndPrecision.isIndirectRate, rateAndPrecision.curAmtPrecision);
		BigDecimal curTaxAmount = AmountHelper.convertByExRate(taxAmount, rateAndPrecision.exChangeRate,
				rateAndPrecision.isIndirectRate, rateAndPrecision.curAmtPrecision);
		entry.set("curamountandtax", curAmountAndTax);
		entry.set("curtaxamount", curTaxAmount);
		entry.set("curamount", curAmountAndTax.subtract(curTaxAmount));
	}

	/** Sets the bill's header totals through the model, but the one of skipKey. */
	private static void setTotalAmount(DynamicObject bill, IDataModel model, String skipKey) {
		for (Map.Entry<String, BigDecimal> total : AmountHelper.calcTotalAmount(bill).entrySet()) {
			if (!total.getKey().equals(skipKey)) {
				model.setValue(total.getKey(), total.getValue());
			}
		}
	}

	/** The amount a row is entered with: the amount with tax where prices include tax, the amount otherwise. */
	private static String getEnteredAmountKey(boolean isTax) {
		return isTax ? AMOUNTANDTAX : AMOUNT;
	}

	private static boolean isFullDiscountRate(String discountType, BigDecimal discountRate) {
		return DiscountTypeEnum.DISRATE.getValue().equals(discountType) && discountRate != null
				&& discountRate.compareTo(HUNDRED) >= 0;
	}
}
