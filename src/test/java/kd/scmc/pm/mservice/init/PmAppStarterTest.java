/*
 * Checks that booting the host installs the app's calculation and lookup delegates on
 * PmInitializer, and that they give the expected order, requisition, payment plan, parameter and
 * VMI results. Each test builds unsaved bills through newBill, currency and addLine, runs one or
 * more delegates on them, and reads the results back through line, plan and assertAmount.
 * Host.boot runs once for the class, so every delegate is set before any test calls it. Only the
 * parameter and business type tests save rows; every other bill lives only in memory.
 */
package kd.scmc.pm.mservice.init;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.pm.enums.ChangeTypeEnum;
import kd.scmc.pm.enums.DiscountTypeEnum;
import kd.scmc.pm.enums.ExchangeTypeEnum;
import kd.sdk.scmc.pm.PmInitializer;

/**
 * The app starter, run by the host at boot from the app registry, and the helpers it hands out through PmInitializer.
 */
class PmAppStarterTest {

	@BeforeAll
	static void boot() {
		Host.boot();
	}

	@Test
	void bootSetsDelegatesThatComputeAnOrdersAmounts() {
		DynamicObject order = newBill("pm_purorderbill", true, currency(2, 4));
		addLine(order, "10", "11.30", "13", null, null);
		addLine(order, "4", "25", "6", null, null);
		// A row with a price but no quantity still ends at 0.00 and adds nothing to the totals.
		order.getDynamicObjectCollection("billentry").addNew().set("priceandtax", new BigDecimal("8"));

		// The totals come back in the map, while totaltaxamount (13.00 + 5.66 = 18.66) is read
		// from the order itself.
		Map<String, BigDecimal> totals = PmInitializer.calcOrderAllAmount.apply(order);

		DynamicObject first = line(order, 0);
		assertAmount("10.0000", first.get("price"));
		assertAmount("100.00", first.get("amount"));
		assertAmount("13.00", first.get("taxamount"));
		assertAmount("113.00", first.get("amountandtax"));
		assertAmount("100.00", first.get("curamount"));
		assertAmount("94.34", line(order, 1).get("amount"));
		assertAmount("0.00", line(order, 2).get("amountandtax"));
		assertAmount("213.00", totals.get("totalallamount"));
		assertAmount("194.34", totals.get("totalamount"));
		assertAmount("18.66", order.get("totaltaxamount"));
	}

	@Test
	void taxExclusiveLinesTakeEachDiscountTypeAndAddTheirTax() {
		DynamicObject order = newBill("pm_purorderbill", false, currency(2, 4));
		// Tax-exclusive, so each line starts at 10 x 20 = 200. A 10 percent rate takes 20 off,
		// leaving 180. A unit discount of 1.5 gives 10 x 18.5 = 185. A fixed 5 gives 195. A rate
		// under the NULL type is ignored, leaving 200.
		addLine(order, "10", "20", "10", DiscountTypeEnum.DISRATE.getValue(), "10");
		addLine(order, "10", "20", "10", DiscountTypeEnum.UNITDIS.getValue(), "1.5");
		DynamicObject fixed = addLine(order, "10", "20", "10", DiscountTypeEnum.FIXEDDIS.getValue(), null);
		fixed.set("discountamount", new BigDecimal("5"));
		addLine(order, "10", "20", "10", DiscountTypeEnum.NULL.getValue(), "30");

		PmInitializer.calcOrderAllAmount.apply(order);

		// The price with tax is derived upward, 20 x 1.10 = 22.0000, and tax is taken on the
		// discounted 180, giving 18.00 and 198.00.
		assertAmount("22.0000", line(order, 0).get("priceandtax"));
		assertAmount("20.00", line(order, 0).get("discountamount"));
		assertAmount("180.00", line(order, 0).get("amount"));
		assertAmount("18.00", line(order, 0).get("taxamount"));
		assertAmount("198.00", line(order, 0).get("amountandtax"));
		assertAmount("185.00", line(order, 1).get("amount"));
		assertAmount("195.00", line(order, 2).get("amount"));
		assertAmount("200.00", line(order, 3).get("amount"));
	}

	@Test
	void cancelledLineIsLeftOutOfTheTotals() {
		DynamicObject order = newBill("pm_purorderbill", true, currency(2, 4));
		addLine(order, "1", "100", "0", null, null);
		// The cancelled line is priced like any other (50.00 below) but is left out of the totals.
		addLine(order, "1", "50", "0", null, null).set("entrychangetype", ChangeTypeEnum.CANCEL.getValue());
		PmInitializer.calcOrderAllAmount.apply(order);
		// Overwriting a line after the full calculation shows that calcOrderTotalAmount only sums
		// the stored line values. The total therefore keeps the scale of the 120 set here rather
		// than 120.00.
		line(order, 0).set("amountandtax", new BigDecimal("120"));

		Map<String, BigDecimal> totals = PmInitializer.calcOrderTotalAmount.apply(order);

		assertAmount("50.00", line(order, 1).get("amountandtax"));
		assertAmount("120", totals.get("totalallamount"));
		assertAmount("120", order.get("totalallamount"));
	}

	@Test
	void localAmountsFollowTheExchangeTypeAndTheLocalPrecision() {
		// The bill's currency, at amount precision 0, governs the local amounts. The settlement
		// currency, at precision 2, governs the line amounts: 3 x 10.30 = 30.90 with tax, 30.00
		// without it, 0.90 tax.
		DynamicObject order = newBill("pm_purorderbill", true, currency(0, 4));
		order.set("settlecurrency", currency(2, 4));
		order.set("exchangerate", new BigDecimal("8"));
		addLine(order, "3", "10.30", "3", null, null);
		PmInitializer.calcOrderAllAmount.apply(order);
		// Direct exchange multiplies by the rate: 30.90 x 8 = 247.2 and 0.90 x 8 = 7.2 round to
		// 247 and 7, and 247 - 7 = 240.
		assertAmount("247", line(order, 0).get("curamountandtax"));
		assertAmount("7", line(order, 0).get("curtaxamount"));
		assertAmount("240", line(order, 0).get("curamount"));

		// Indirect exchange divides instead: 30.90 / 8 = 3.8625 rounds to 4.
		order.set("exchangetype", ExchangeTypeEnum.INDIRECT.getValue());
		PmInitializer.calcOrderAllAmount.apply(order);
		assertAmount("4", line(order, 0).get("curamountandtax"));
	}

	@Test
	void paymentPlanSplitsTheTotalByRateOrTakesRatesFromAmounts() {
		DynamicObject order = newBill("pm_purorderbill", true, currency(2, 4));
		order.set("settlecurrency", order.get("currency"));
		addLine(order, "3", "100", "13", null, null);
		// With ispayrate set, each plan row's amount is its rate of the 3 x 100 = 300.00 total: 30
		// percent is 90.00 and 70 percent is 210.00.
		order.set("ispayrate", Boolean.TRUE);
		order.getDynamicObjectCollection("purbillentry_pay").addNew().set("payrate", new BigDecimal("30"));
		order.getDynamicObjectCollection("purbillentry_pay").addNew().set("payrate", new BigDecimal("70"));

		// completeOrderBillInfo takes a list and both fills the order totals and splits the plan,
		// so no separate amount call is needed first.
		PmInitializer.completeOrderBillInfo.accept(List.of(order));

		assertAmount("300.00", order.get("totalallamount"));
		assertAmount("90.00", plan(order, 0).get("payamount"));
		assertAmount("210.00", plan(order, 1).get("payamount"));

		// Without ispayrate the rate is derived from the amount instead: 75 / 300 x 100 = 25.0000.
		order.set("ispayrate", Boolean.FALSE);
		plan(order, 0).set("payamount", new BigDecimal("75"));
		PmInitializer.calcOrderAmountPlan.accept(order);
		assertAmount("25.0000", plan(order, 0).get("payrate"));
	}

	@Test
	void requisitionSumsOnlyItsAmountWithTaxAtItsCurrencysPrecision() {
		// Amount precision 1 and price precision 2: 3.33 / 1.10 = 3.027... gives a price of 3.03,
		// and 3 x 3.33 = 9.99 rounds to 10.0.
		DynamicObject apply = newBill("pm_purapplybill", true, currency(1, 2));
		addLine(apply, "3", "3.33", "10", null, null);

		PmInitializer.completeApplyBillInfo.accept(List.of(apply));

		assertAmount("3.03", line(apply, 0).get("price"));
		assertAmount("10.0", line(apply, 0).get("amountandtax"));
		assertAmount("10.0", apply.get("totalallamount"));
		// Map equality compares every entry, so the result must hold that single total and no
		// other key.
		assertEquals(Map.of("totalallamount", new BigDecimal("10.0")), PmInitializer.calcApplyAllAmount.apply(apply));
	}

	@Test
	void parametersAreTheOrganisationsOwn() {
		DynamicObject parameters = new DynamicObject(MetadataServiceHelper.getDataEntityType("bos_appparam"));
		parameters.set("appid", "/JJVO8XV9MVB");
		// Parameters are stored per organisation, so a read for org 202, which has no saved row,
		// yields null.
		parameters.set("org", 201L);
		parameters.set("purapplyfitoperator", Boolean.TRUE);
		SaveServiceHelper.save(new DynamicObject[] { parameters });

		assertEquals(Boolean.TRUE, PmInitializer.getPmAppParameter.apply(201L, "purapplyfitoperator"));
		assertEquals(Boolean.TRUE, PmInitializer.getPmAppParameterMap.apply(201L).get("purapplyfitoperator"));
		assertNull(PmInitializer.getPmAppParameter.apply(202L, "purapplyfitoperator"));
	}

	@Test
	void onlyAConsignmentBusinessTypeIsVmi() {
		DynamicObject vmi = new DynamicObject(MetadataServiceHelper.getDataEntityType("bd_biztype"));
		vmi.set("bizcategory", "VMI");
		// A type whose bizcategory is VMI counts. One with only a number and no category does not,
		// and neither does an id with no saved row.
		DynamicObject standard = new DynamicObject(MetadataServiceHelper.getDataEntityType("bd_biztype"));
		standard.set("number", "110");
		SaveServiceHelper.save(new DynamicObject[] { vmi, standard });

		assertTrue(PmInitializer.isVmi.test((Long) vmi.getPkValue()));
		assertFalse(PmInitializer.isVmi.test((Long) standard.getPkValue()));
		assertFalse(PmInitializer.isVmi.test(-1L));
	}

	/**
	 * Returns an unsaved currency whose two precisions drive how the delegates round amounts and
	 * prices.
	 */
	private static DynamicObject currency(int amtPrecision, int pricePrecision) {
		DynamicObject currency = new DynamicObject(MetadataServiceHelper.getDataEntityType("bd_currency"));
		currency.set("amtprecision", amtPrecision);
		currency.set("priceprecision", pricePrecision);
		return currency;
	}

	/**
	 * Starts an unsaved bill with exchange rate 1, so local amounts equal the line amounts unless
	 * a test changes the rate.
	 */
	private static DynamicObject newBill(String entityName, boolean isTax, DynamicObject currency) {
		DynamicObject bill = new DynamicObject(MetadataServiceHelper.getDataEntityType(entityName));
		bill.set("istax", isTax);
		bill.set("currency", currency);
		bill.set("exchangerate", BigDecimal.ONE);
		return bill;
	}

	/**
	 * Appends a billentry row, putting the price on the side the bill's istax flag selects. A
	 * tax-inclusive bill thus gets priceandtax and the delegates derive price. A null discountRate
	 * leaves the rate unset.
	 */
	private static DynamicObject addLine(DynamicObject bill, String qty, String price, String taxRate,
			String discountType, String discountRate) {
		DynamicObject line = bill.getDynamicObjectCollection("billentry").addNew();
		line.set("qty", new BigDecimal(qty));
		line.set(bill.getBoolean("istax") ? "priceandtax" : "price", new BigDecimal(price));
		line.set("taxrate", new BigDecimal(taxRate));
		line.set("discounttype", discountType);
		line.set("discountrate", discountRate == null ? null : new BigDecimal(discountRate));
		return line;
	}

	private static DynamicObject line(DynamicObject bill, int index) {
		return bill.getDynamicObjectCollection("billentry").get(index);
	}

	private static DynamicObject plan(DynamicObject bill, int index) {
		return bill.getDynamicObjectCollection("purbillentry_pay").get(index);
	}

	/**
	 * BigDecimal equals compares scale as well as value, so 100.00 and 100 differ. The expected
	 * strings therefore also pin the precision each amount is rounded to.
	 */
	private static void assertAmount(String expected, Object actual) {
		assertEquals(new BigDecimal(expected), actual);
	}
}
