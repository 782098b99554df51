package kd.scmc.pmp.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.pm.business.helper.CurrencyHelper;

/**
 * 采购价目表: what a purchase price list gets besides the values it is given, as its form would give it: the
 * organisation's base currency where it names none, and on each price row (priceentryentity) the material's base
 * unit, the rate of its tax rate (taxrateid) and the price that was not given, worked out from the other (price
 * including tax = price x (1 + rate / 100)) as the list is entered including tax (istax) or not.
 */
public class PurPriceListHelper {

	/** The scale the price without tax is worked out to. */
	private static final int PRICE_SCALE = 10;

	/** Fills in the base information of the price list. */
	public static void completeBillInfo(DynamicObject bill) {
		DynamicObject org = bill.getDynamicObject("org");
		if (bill.getDynamicObject("currency") == null && org != null) {
			bill.set("currency", CurrencyHelper.getCurrency((Long) org.getPkValue()));
		}
		boolean isTax = bill.getBoolean("istax");
		for (DynamicObject row : bill.getDynamicObjectCollection("priceentryentity")) {
			DynamicObject material = row.getDynamicObject("material");
			if (row.getDynamicObject("baseunit") == null && material != null) {
				row.set("baseunit", material.getDynamicObject("masterid.baseunit"));
			}
			DynamicObject taxRate = row.getDynamicObject("taxrateid");
			if (taxRate != null) {
				row.set("taxrate", taxRate.getBigDecimal("taxrate"));
			}
			BigDecimal rate = BigDecimal.ONE.add(row.getBigDecimal("taxrate").movePointLeft(2));
			if (isTax && row.getBigDecimal("price").signum() == 0) {
				row.set("price", row.getBigDecimal("priceandtax").divide(rate, PRICE_SCALE, RoundingMode.HALF_UP));
			} else if (!isTax && row.getBigDecimal("priceandtax").signum() == 0) {
				row.set("priceandtax", row.getBigDecimal("price").multiply(rate));
			}
		}
	}
}
