package kd.scmc.pm.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.pm.business.pojo.AmountInfo;
import kd.scmc.pm.business.pojo.AmountPropertyKey;
import kd.scmc.pm.enums.ChangeTypeEnum;
import kd.scmc.pm.enums.DiscountTypeEnum;
import kd.scmc.pm.enums.ExchangeTypeEnum;

/**
 * Amount calculation of the purchase bills: each entry row's price or tax-inclusive price, discount, amount, tax and
 * amount with tax, in the settlement currency and in the local currency, and the header totals summed from the rows.
 * Amounts are rounded half up to the currency's amount precision, prices to its price precision.
 */
public class AmountHelper {

	private static final BigDecimal HUNDRED = new BigDecimal(100);
	/** Precision where a bill has no currency. */
	private static final int DEFAULT_PRECISION = 10;

	private static final String BILLENTRY = "billentry";
	private static final String AMTPRECISION = "amtprecision";
	private static final String PRICEPRECISION = "priceprecision";

	/**
	 * Calculates every entry row's amounts on the bill and returns the header totals, which the caller sets. A bill
	 * without a settlement currency settles in its currency.
	 */
	public static Map<String, BigDecimal> calcAllAmount(DynamicObject bill, AmountPropertyKey propertyKey) {
		RateAndPrecision rateAndPrecision = new RateAndPrecision(bill);
		for (DynamicObject entry : bill.getDynamicObjectCollection(BILLENTRY)) {
			calcEntryAmount(entry, rateAndPrecision);
		}
		return calcTotalAmount(bill, propertyKey);
	}

	/**
	 * Calculates one entry row's amounts on the bill, as calcAllAmount does each row, and returns the header totals,
	 * which the caller sets. With isCalDiscountRate, a row whose whole discount is given as an amount (FIXEDDIS) gets
	 * its discount per unit (discountrate) from it.
	 */
	public static Map<String, BigDecimal> calcAmount(DynamicObject bill, AmountPropertyKey propertyKey, int rowIndex,
			Boolean isCalDiscountRate) {
		RateAndPrecision rateAndPrecision = new RateAndPrecision(bill);
		DynamicObject entry = bill.getDynamicObjectCollection(BILLENTRY).get(rowIndex);
		calcEntryAmount(entry, rateAndPrecision);
		if (Boolean.TRUE.equals(isCalDiscountRate)
				&& DiscountTypeEnum.FIXEDDIS.getValue().equals(entry.getString("discounttype"))) {
			BigDecimal qty = entry.getBigDecimal("qty");
			entry.set("discountrate", qty.signum() == 0 ? BigDecimal.ZERO
					: entry.getBigDecimal("discountamount").divide(qty, rateAndPrecision.pricePrecision,
							RoundingMode.HALF_UP));
		}
		return calcTotalAmount(bill, propertyKey);
	}

	/** Calculates the row from its quantity, price, tax rate and discount, and sets its amounts. */
	private static void calcEntryAmount(DynamicObject entry, RateAndPrecision rateAndPrecision) {
		AmountInfo amountInfo = new AmountInfo();
		amountInfo.setTax(rateAndPrecision.isTax);
		amountInfo.setQty(entry.getBigDecimal("qty"));
		amountInfo.setPrice(entry.getBigDecimal("price"));
		amountInfo.setPriceAndTax(entry.getBigDecimal("priceandtax"));
		amountInfo.setTaxRate(entry.getBigDecimal("taxrate"));
		amountInfo.setDiscountType(entry.getString("discounttype"));
		amountInfo.setDiscountRate(entry.getBigDecimal("discountrate"));
		amountInfo.setDiscountAmount(entry.getBigDecimal("discountamount"));
		amountInfo.setExChangeRate(rateAndPrecision.exChangeRate);
		amountInfo.setIndirectExRate(rateAndPrecision.isIndirectRate);
		amountInfo.setSettlePricePrecision(rateAndPrecision.pricePrecision);
		amountInfo.setSettleAmtPrecision(rateAndPrecision.amtPrecision);
		amountInfo.setCurrencyAmtPrecision(rateAndPrecision.curAmtPrecision);
		amountInfo = getAmount(amountInfo);

		if (rateAndPrecision.isTax) {
			entry.set("price", amountInfo.getPrice());
		} else {
			entry.set("priceandtax", amountInfo.getPriceAndTax());
		}
		entry.set("discountamount", amountInfo.getDiscountAmount());
		entry.set("amount", amountInfo.getAmount());
		entry.set("taxamount", amountInfo.getTaxAmount());
		entry.set("amountandtax", amountInfo.getAmountAndTax());
		entry.set("curamount", amountInfo.getCurAmount());
		entry.set("curtaxamount", amountInfo.getCurTaxAmount());
		entry.set("curamountandtax", amountInfo.getCurAmountAndTax());
	}

	/**
	 * Sums the rows into the purchase order's header totals and returns them, which the caller sets.
	 */
	public static Map<String, BigDecimal> calcTotalAmount(DynamicObject bill) {
		return calcTotalAmount(bill, AmountPropertyKey.getInstance());
	}

	/**
	 * Sums the rows' fields into the header fields, each header field mapped to the row field it sums; a cancelled
	 * row is left out. Returns the totals, which the caller sets.
	 */
	public static Map<String, BigDecimal> calcTotalAmount(DynamicObject bill, Map<String, String> fieldMapping) {
		Map<String, BigDecimal> totalAmountMap = new HashMap<>(fieldMapping.size());
		fieldMapping.keySet().forEach(total -> totalAmountMap.put(total, BigDecimal.ZERO));
		for (DynamicObject entry : bill.getDynamicObjectCollection(BILLENTRY)) {
			if (!ChangeTypeEnum.CANCEL.getValue().equals(entry.getString("entrychangetype"))) {
				fieldMapping.forEach((total, field) -> totalAmountMap.merge(total, entry.getBigDecimal(field),
						BigDecimal::add));
			}
		}
		return totalAmountMap;
	}

	/**
	 * Sums the rows into the header totals that the key names; a cancelled row is left out.
	 */
	private static Map<String, BigDecimal> calcTotalAmount(DynamicObject bill, AmountPropertyKey propertyKey) {
		BigDecimal totalAmount = BigDecimal.ZERO;
		BigDecimal totalTaxAmount = BigDecimal.ZERO;
		BigDecimal totalAllAmount = BigDecimal.ZERO;
		for (DynamicObject entry : bill.getDynamicObjectCollection(BILLENTRY)) {
			if (ChangeTypeEnum.CANCEL.getValue().equals(entry.getString("entrychangetype"))) {
				continue;
			}
			totalAmount = totalAmount.add(entry.getBigDecimal("amount"));
			totalTaxAmount = totalTaxAmount.add(entry.getBigDecimal("taxamount"));
			totalAllAmount = totalAllAmount.add(entry.getBigDecimal("amountandtax"));
		}
		Map<String, BigDecimal> totalAmountMap = new HashMap<>(4);
		putTotal(totalAmountMap, propertyKey.getTotalAmount(), totalAmount);
		putTotal(totalAmountMap, propertyKey.getTotalTaxAmount(), totalTaxAmount);
		putTotal(totalAmountMap, propertyKey.getTotalAllAmount(), totalAllAmount);
		return totalAmountMap;
	}

	private static void putTotal(Map<String, BigDecimal> totalAmountMap, String key, BigDecimal total) {
		if (key != null) {
			totalAmountMap.put(key, total);
		}
	}

	/**
	 * Calculates one row. A tax-inclusive row derives its price from the tax-inclusive price, another row the other
	 * way round; the discount is taken from the price the row was entered with; the tax of a tax-inclusive row is
	 * contained in its amount with tax, that of another row is added to its amount.
	 */
	public static AmountInfo getAmount(AmountInfo amountInfo) {
		BigDecimal qty = getNotNull(amountInfo.getQty());
		BigDecimal taxRate = getNotNull(amountInfo.getTaxRate());
		BigDecimal taxFactor = BigDecimal.ONE.add(taxRate.divide(HUNDRED));
		int pricePrecision = amountInfo.getSettlePricePrecision();
		int amtPrecision = amountInfo.getSettleAmtPrecision();
		boolean isTax = amountInfo.isTax();

		BigDecimal price = getNotNull(amountInfo.getPrice());
		BigDecimal priceAndTax = getNotNull(amountInfo.getPriceAndTax());
		if (isTax) {
			price = priceAndTax.divide(taxFactor, pricePrecision, RoundingMode.HALF_UP);
		} else {
			priceAndTax = price.multiply(taxFactor).setScale(pricePrecision, RoundingMode.HALF_UP);
		}
		BigDecimal enteredPrice = isTax ? priceAndTax : price;

		BigDecimal discountRate = getNotNull(amountInfo.getDiscountRate());
		String discountType = amountInfo.getDiscountType();
		BigDecimal discountAmount;
		if (DiscountTypeEnum.DISRATE.getValue().equals(discountType)) {
			discountAmount = qty.multiply(enteredPrice).multiply(discountRate).divide(HUNDRED);
		} else if (DiscountTypeEnum.UNITDIS.getValue().equals(discountType)) {
			discountAmount = qty.multiply(discountRate);
		} else if (DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType)) {
			discountAmount = getNotNull(amountInfo.getDiscountAmount());
		} else {
			discountAmount = BigDecimal.ZERO;
		}
		discountAmount = discountAmount.setScale(amtPrecision, RoundingMode.HALF_UP);

		BigDecimal amount;
		BigDecimal taxAmount;
		BigDecimal amountAndTax;
		if (isTax) {
			amountAndTax = qty.multiply(priceAndTax).subtract(discountAmount).setScale(amtPrecision, RoundingMode.HALF_UP);
			taxAmount = amountAndTax.multiply(taxRate).divide(HUNDRED.add(taxRate), amtPrecision, RoundingMode.HALF_UP);
			amount = amountAndTax.subtract(taxAmount);
		} else {
			amount = qty.multiply(price).subtract(discountAmount).setScale(amtPrecision, RoundingMode.HALF_UP);
			taxAmount = amount.multiply(taxRate).divide(HUNDRED).setScale(amtPrecision, RoundingMode.HALF_UP);
			amountAndTax = amount.add(taxAmount);
		}

		BigDecimal exChangeRate = getNotNull(amountInfo.getExChangeRate());
		boolean isIndirectRate = amountInfo.isIndirectExRate();
		int curAmtPrecision = amountInfo.getCurrencyAmtPrecision();
		BigDecimal curAmountAndTax = convertByExRate(amountAndTax, exChangeRate, isIndirectRate, curAmtPrecision);
		BigDecimal curTaxAmount = convertByExRate(taxAmount, exChangeRate, isIndirectRate, curAmtPrecision);

		amountInfo.setPrice(price);
		amountInfo.setPriceAndTax(priceAndTax);
		amountInfo.setDiscountAmount(discountAmount);
		amountInfo.setAmount(amount);
		amountInfo.setTaxAmount(taxAmount);
		amountInfo.setAmountAndTax(amountAndTax);
		amountInfo.setCurAmountAndTax(curAmountAndTax);
		amountInfo.setCurTaxAmount(curTaxAmount);
		amountInfo.setCurAmount(curAmountAndTax.subtract(curTaxAmount));
		return amountInfo;
	}

	/**
	 * Calculates one row from its values, as getAmount(AmountInfo); a null precision reads as the default.
	 */
	public static AmountInfo getAmount(Boolean isTax, BigDecimal qty, BigDecimal price, BigDecimal priceAndTax,
			BigDecimal taxRate, String discountType, BigDecimal discountRate, BigDecimal exchangeRate,
			Integer settlePricePrecision, Integer settleAmtPrecision, Integer currencyAmtPrecision,
			Boolean isIndirectRate, AmountPropertyKey propertyKey) {
		AmountInfo amountInfo = new AmountInfo();
		amountInfo.setTax(Boolean.TRUE.equals(isTax));
		amountInfo.setQty(qty);
		amountInfo.setPrice(price);
		amountInfo.setPriceAndTax(priceAndTax);
		amountInfo.setTaxRate(taxRate);
		amountInfo.setDiscountType(discountType);
		amountInfo.setDiscountRate(discountRate);
		amountInfo.setExChangeRate(exchangeRate);
		amountInfo.setSettlePricePrecision(settlePricePrecision == null ? DEFAULT_PRECISION : settlePricePrecision);
		amountInfo.setSettleAmtPrecision(settleAmtPrecision == null ? DEFAULT_PRECISION : settleAmtPrecision);
		amountInfo.setCurrencyAmtPrecision(currencyAmtPrecision == null ? DEFAULT_PRECISION : currencyAmtPrecision);
		amountInfo.setIndirectExRate(Boolean.TRUE.equals(isIndirectRate));
		return getAmount(amountInfo);
	}

	/**
	 * Converts an amount at the exchange rate: multiplied by a direct rate, divided by an indirect one. Without a rate
	 * there is nothing to convert at, and the result is zero.
	 */
	public static BigDecimal convertByExRate(BigDecimal amount, BigDecimal exchangeRate, boolean isIndirectRate,
			int precision) {
		if (amount == null || exchangeRate == null || exchangeRate.signum() == 0) {
			return BigDecimal.ZERO;
		}
		if (isIndirectRate) {
			return amount.divide(exchangeRate, precision, RoundingMode.HALF_UP);
		}
		return amount.multiply(exchangeRate).setScale(precision, RoundingMode.HALF_UP);
	}

	private static int getPrecision(DynamicObject currency, String precisionKey) {
		return currency == null ? DEFAULT_PRECISION : currency.getInt(precisionKey);
	}

	private static BigDecimal getNotNull(BigDecimal value) {
		return value == null ? BigDecimal.ZERO : value;
	}

	/**
	 * What the bill's rows are calculated with, read from the bill once: whether its prices include tax, its
	 * exchange rate, and the precisions of its settlement currency (its currency where it has none) and currency.
	 * BackCalculationHelper works the rows back with the same.
	 */
	static final class RateAndPrecision {

		final boolean isTax;
		final BigDecimal exChangeRate;
		final boolean isIndirectRate;
		final int pricePrecision;
		final int amtPrecision;
		final int curAmtPrecision;

		RateAndPrecision(DynamicObject bill) {
			isTax = bill.getBoolean("istax");
			DynamicObject currency = bill.getDynamicObject("currency");
			DynamicObject settleCurrency = bill.getDynamicObject("settlecurrency");
			if (settleCurrency == null) {
				settleCurrency = currency;
			}
			exChangeRate = bill.getBigDecimal("exchangerate");
			isIndirectRate = ExchangeTypeEnum.isIndirectRate(bill.get("exchangetype"));
			pricePrecision = getPrecision(settleCurrency, PRICEPRECISION);
			amtPrecision = getPrecision(settleCurrency, AMTPRECISION);
			curAmtPrecision = getPrecision(currency, AMTPRECISION);
		}
	}
}
