/*
 * Tests two historical purchase price reports, pur_historicalpricerpt and pm_hispricerpt_new. Each
 * is fed audited, unchanged purchase orders of one material, one unit per line, and is expected to
 * label each line's price against that material's highest, lowest and average price. Boot saves
 * one currency with two-place precision and the purchase order entity as the price source. The
 * orders helper saves one bill per price, and aprilsOrdersOf sets the framework report's filters.
 * The tests also cover the query's refusals and the group and buyer lookups.
 */
package kd.scmc.pm.report;

import static kd.scmc.pm.HostFixture.object;
import static kd.scmc.pm.HostFixture.row;
import static kd.scmc.pm.HostFixture.save;
import static kd.scmc.pm.HostFixture.saved;
import static kd.scmc.pm.report.ReportFixture.date;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.report.ReportView;
import kd.scmc.pm.HostFixture;

/**
 * The historical purchase prices, of the list data report and of the report framework's: each audited, unchanged
 * order line's price, and how its local price compares with the highest, lowest and average price of its material
 * (A highest, B lowest, C average, D above the average, E below it).
 */
class HistoricalPriceReportTest {

	/**
	 * The currency with two-place price and amount precision, saved once in boot and used for
	 * every bill except the dollar one.
	 */
	private static DynamicObject currency;
	/**
	 * The entity record of pm_purorderbill, which the reports take as the price source.
	 */
	private static DynamicObject orderEntity;

	@BeforeAll
	static void boot() {
		HostFixture.boot();
		currency = saved("bd_currency", "number", "CNY-HIS", "priceprecision", 2, "amtprecision", 2);
		orderEntity = saved("bos_entityobject", "number", "pm_purorderbill");
	}

	/** Orders of one material at the prices, a day apart, each of one unit. */
	private static DynamicObject orders(String formId, String... prices) {
		// Each report gets its own organisation and material, numbered after the form id, so lines
		// from other tests do not enter its averages.
		DynamicObject org = ReportFixture.org("ORG-" + formId, formId);
		DynamicObject material = ReportFixture.material("M-" + formId);
		for (int i = 0; i < prices.length; i++) {
			// The business date appends the index to a fixed prefix, so indices 0 to 9 give
			// consecutive days. More than ten prices would not form a valid date.
			DynamicObject bill = object("pm_purorderbill", "org", org, "billno", formId + "-" + i, "billstatus", "C",
					"changestatus", "A", "isvirtualbill", false, "biztime", date("2025-04-1" + i), "currency", currency,
					"settlecurrency", currency, "exchangerate", BigDecimal.ONE);
			BigDecimal price = new BigDecimal(prices[i]);
			row(bill, "billentry", "material", material, "qty", BigDecimal.ONE, "baseqty", BigDecimal.ONE,
					"priceandtax", price, "amountandtax", price, "curamountandtax", price, "discountrate",
					new BigDecimal("1.23456"), "seq", 1);
			save(bill);
		}
		return org;
	}

	/** The framework report asked for the organisation's orders of April 2025. */
	private static ReportView aprilsOrdersOf(DynamicObject org) {
		// The framework report's organisation field is multi-valued and is set with an array of
		// keys.
		ReportView view = ReportView.open("pm_hispricerpt_new");
		view.getModel().setValue("orgfield", new Object[] { org.getPkValue() });
		view.getModel().setValue("startdate", date("2025-04-01"));
		view.getModel().setValue("enddate", date("2025-04-30"));
		view.getModel().setValue("pricesourceentityfield", orderEntity.getPkValue());
		return view;
	}

	private static List<String> compares(ReportView view) {
		// Reads the compare label of each returned row, in the report's row order.
		return view.getRows().stream().map(row -> row.getString("compare")).collect(Collectors.toList());
	}

	@Test
	void theListDataReportComparesEachPriceWithTheMaterialsRecord() {
		// Four prices of 10, 20, 30 and 40 give an average of 25.
		DynamicObject org = orders("pur_historicalpricerpt", "10", "20", "30", "40");
		ReportView view = ReportView.open("pur_historicalpricerpt");
		view.getModel().setValue("orgfield", org.getPkValue());
		view.getModel().setValue("startdate", date("2025-04-01"));
		view.getModel().setValue("enddate", date("2025-04-30"));
		view.getModel().setValue("pricesourceentityfield", orderEntity.getPkValue());
		assertTrue(view.query());

		// Rows are expected from 40 down: 40 is highest (A), 30 is above 25 (D), 20 is below it
		// (E), and 10 is lowest (B).
		assertEquals(List.of("A", "D", "E", "B"), compares(view));
		assertEquals("M-pur_historicalpricerpt", view.getRows().get(0).get("material.number"));
		// The price is shown with the currency's two places, so 40 becomes 40.00.
		assertEquals(new BigDecimal("40.00"), view.getRows().get(0).getBigDecimal("historyprice"));
		// The discount rate of 1.23456 is shown as 1.23.
		assertEquals(new BigDecimal("1.23"), view.getRows().get(0).getBigDecimal("discountrate"));
	}

	@Test
	void theListDataReportRefusesARangeOverAYearAndAMissingPriceSource() {
		ReportView view = ReportView.open("pur_historicalpricerpt");
		view.getModel().setValue("orgfield", HostFixture.currentOrg().getPkValue());
		view.getModel().setValue("startdate", date("2024-01-01"));
		view.getModel().setValue("enddate", date("2025-04-30"));
		// A range of more than a year is refused.
		assertFalse(view.query());
		view.getModel().setValue("startdate", date("2025-01-01"));
		// With the range fixed, the query is still refused because no price source is chosen. The
		// two notifications come in this order.
		assertFalse(view.query());
		assertEquals(List.of("所选的日期范围超过一年，请重新选择。", "请先选择价格来源单据。"), view.getNotifications());
		// In the same state the business type lookup is cancelled.
		assertNull(view.beforeF7Select("biztypefield", -1));
	}

	@Test
	void theFrameworkReportComparesEachPriceWithTheMaterialsRecord() {
		// Prices of 10, 20, 20 and 30 give an average of 20, so both 20s equal it.
		DynamicObject org = orders("pm_hispricerpt_new", "10", "20", "20", "30");
		ReportView view = aprilsOrdersOf(org);
		assertTrue(view.query());

		// The expected labels are A for 30, C for each 20 that equals the average, and B for 10.
		assertEquals(List.of("A", "C", "C", "B"), compares(view));
		assertEquals("M-pm_hispricerpt_new", view.getRows().get(0).get("material.number"));
		// The report's list must include a historyprice column.
		assertTrue(view.getReportList().getColumns().stream().anyMatch(column -> "historyprice".equals(column
				.getFieldKey())));
	}

	@Test
	void theFrameworkReportListsEachLineOnceWhereItsLinesHaveTwoLocalCurrencies() {
		DynamicObject dollar = saved("bd_currency", "number", "USD-HIS", "priceprecision", 2, "amtprecision", 2);
		DynamicObject org = ReportFixture.org("ORG-HIS-2CUR", "pm_hispricerpt_new");
		DynamicObject material = ReportFixture.material("M-HIS-2CUR");
		// The first two lines share one local currency and the third uses the dollar.
		DynamicObject[] currencies = { currency, currency, dollar };
		String[] prices = { "10", "30", "25" };
		for (int i = 0; i < prices.length; i++) {
			DynamicObject bill = object("pm_purorderbill", "org", org, "billno", "HIS-2CUR-" + i, "billstatus", "C",
					"changestatus", "A", "biztime", date("2025-04-1" + i), "currency", currencies[i], "settlecurrency",
					currencies[i], "exchangerate", BigDecimal.ONE);
			BigDecimal price = new BigDecimal(prices[i]);
			row(bill, "billentry", "material", material, "qty", BigDecimal.ONE, "baseqty", BigDecimal.ONE,
					"priceandtax", price, "amountandtax", price, "curamountandtax", price, "seq", 1);
			save(bill);
		}
		ReportView view = aprilsOrdersOf(org);
		assertTrue(view.query());

		// Three lines give exactly three rows, so no line is listed twice for the second currency.
		assertEquals(List.of("C", "A", "B"), compares(view));
	}

	@Test
	void theFrameworkReportsGroupLookupOffersThePurchaseGroupsOfTheOrganisation() {
		DynamicObject org = ReportFixture.org("ORG-HIS-GRP", "pm_hispricerpt_new");
		// Both groups belong to the organisation. The group typed CGZ is expected in the lookup
		// and the one typed XSZ is not.
		DynamicObject buyers = saved("bd_operatorgroup", "number", "G-HIS-BUY", "createorg", org,
				"operatorgrouptype", "CGZ");
		DynamicObject sellers = saved("bd_operatorgroup", "number", "G-HIS-SELL", "createorg", org,
				"operatorgrouptype", "XSZ");
		ReportView view = ReportView.open("pm_hispricerpt_new");
		view.getModel().setValue("orgfield", new Object[] { org.getPkValue() });

		// Collects the keys of bd_operatorgroup records that the lookup's filters let through.
		List<Object> offered = HostFixture.offered("bd_operatorgroup", view.beforeF7Select("operatorgroupfield", -1));
		assertTrue(offered.contains(buyers.getPkValue()));
		assertFalse(offered.contains(sellers.getPkValue()));
	}

	@Test
	void theFrameworkReportsBuyerLookupNeedsAGroupAndAQueryAnOrganisation() {
		ReportView view = ReportView.open("pm_hispricerpt_new");
		// With the organisation cleared, the buyer field is disabled and its lookup is cancelled.
		view.getModel().setValue("orgfield", null);
		assertEquals(Boolean.FALSE, view.isEnabled("operatorfield"));
		assertNull(view.beforeF7Select("operatorfield", -1));
		assertFalse(view.query());
		// The buyer lookup asks for a purchase group first, and then the query asks for an
		// organisation.
		assertEquals(List.of("请先选择采购组。", "请先选择采购组织。"), view.getNotifications());
	}
}
