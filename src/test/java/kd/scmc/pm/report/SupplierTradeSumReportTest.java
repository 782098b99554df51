/*
 * Checks the supplier trade summary, one row per order, and the form's refusals. A currency saved
 * once at boot is shared by every order. order() returns an unsaved bill with exchange rate 2, and
 * line() adds rows priced 10 with fixed amounts of 50, 5 and 55, so a test saves the bill only
 * after adding its rows. report() opens the view on one organisation for September 2025 but does
 * not run the query, so a test may still change the filters.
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

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.report.ReportView;
import kd.scmc.pm.HostFixture;

/**
 * The supplier trade summary: per order of the organisation, supplier and period, the local amounts of its lines
 * and of what was put in stock, is payable and was returned, at the discounted price and the bill's rate.
 */
class SupplierTradeSumReportTest {

	private static final String FORM = "pm_suppliertradesummary_n";

	/**
	 * Set in boot, so order() is usable only after boot has run.
	 */
	private static DynamicObject currency;

	@BeforeAll
	static void boot() {
		HostFixture.boot();
		currency = saved("bd_currency", "number", "CNY-TRADE");
	}

	/**
	 * The bill is not saved here; the caller adds lines and then saves it. exchangeType is the
	 * only header figure that differs between the orders.
	 */
	private static DynamicObject order(DynamicObject org, DynamicObject supplier, String billno, String biztime,
			String exchangeType) {
		return object("pm_purorderbill", "org", org, "supplier", supplier, "currency", currency, "billno", billno,
				"billstatus", "C", "biztime", date(biztime), "exchangerate", new BigDecimal("2"), "exchangetype",
				exchangeType, "paidallamount", new BigDecimal("100"), "istax", true);
	}

	/**
	 * The amount fields are the same on every line whatever the quantities. Only the discount and
	 * the in-stock, payable and return quantities vary from line to line.
	 */
	private static void line(DynamicObject bill, String discountType, String discountRate, String inQty,
			String payableQty, String returnQty) {
		row(bill, "billentry", "priceandtax", BigDecimal.TEN, "price", BigDecimal.TEN, "discounttype", discountType,
				"discountrate", new BigDecimal(discountRate), "invqty", new BigDecimal(inQty), "payablepriceqty",
				new BigDecimal(payableQty), "returnqty", new BigDecimal(returnQty), "curamount", new BigDecimal("50"),
				"curtaxamount", new BigDecimal("5"), "curamountandtax", new BigDecimal("55"));
	}

	private static ReportView report(DynamicObject org) {
		ReportView view = ReportView.open(FORM);
		// The organisation filter takes an array of primary keys, here with a single element.
		view.getModel().setValue("headorg", new Object[] { org.getPkValue() });
		view.getModel().setValue("startdate", date("2025-09-01"));
		view.getModel().setValue("enddate", date("2025-09-30"));
		return view;
	}

	@Test
	void eachOrderSumsItsLinesAmountsAtTheDiscountedPriceAndRate() {
		DynamicObject org = ReportFixture.org("ORG-TRADE", FORM);
		DynamicObject supplier = ReportFixture.master("bd_supplier", "S-TRADE");
		DynamicObject direct = order(org, supplier, "TRADE-1", "2025-09-10", "0");
		// With the rate of 2, the expected figures work out as follows. Line A: 10 less 10% is 9,
		// so in stock 5 × 9 × 2 = 90, payable 4 × 9 × 2 = 72 and returned 1 × 9 × 2 = 18. Line B:
		// 10 less 1 is 9, so in stock 1 × 9 × 2 = 18. The in-stock sum is 90 + 18 = 108.
		line(direct, "A", "10", "5", "4", "1");
		line(direct, "B", "1", "1", "0", "0");
		save(direct);
		DynamicObject indirect = order(org, supplier, "TRADE-2", "2025-09-11", "1");
		// This order has exchangetype "1" and no discount. Its 4 × 10 = 40 is expected as 20, that
		// is, divided by the rate of 2 rather than multiplied by it.
		line(indirect, "NULL", "0", "4", "0", "0");
		save(indirect);
		// Dated October, outside the September period and without rows, so it adds no row to the
		// report. That is why the report holds exactly 2 rows.
		save(order(org, supplier, "TRADE-3", "2025-10-11", "0"));

		ReportView view = report(org);
		assertTrue(view.query());

		List<DynamicObject> rows = view.getRows();
		assertEquals(2, rows.size());
		// Rows are looked up by billno because the test does not assert their order.
		DynamicObject first = rows.stream().filter(row -> "TRADE-1".equals(row.getString("billno"))).findFirst().get();
		// assertEquals on BigDecimal also compares scale, so these figures must come back with two
		// decimals.
		assertEquals(new BigDecimal("108.00"), first.getBigDecimal("purincuramount"));
		assertEquals(new BigDecimal("72.00"), first.getBigDecimal("payableamount"));
		assertEquals(new BigDecimal("18.00"), first.getBigDecimal("returnamount"));
		// The two lines' 55 + 55 = 110, taken without the rate.
		assertEquals(0, new BigDecimal("110").compareTo(first.getBigDecimal("curamountandtax")));
		DynamicObject second = rows.stream().filter(row -> "TRADE-2".equals(row.getString("billno"))).findFirst().get();
		assertEquals(new BigDecimal("20.00"), second.getBigDecimal("purincuramount"));
	}

	@Test
	void theSupplierLookupNeedsAnOrganisationAndAQueryDates() {
		ReportView view = report(ReportFixture.org("ORG-TRADE-V", FORM));
		// Clearing the date makes query() fail and adds the date message first.
		view.getModel().setValue("startdate", null);
		assertFalse(view.query());
		view.getModel().setValue("headorg", null);
		// Once the organisation is cleared, the supplier lookup is refused with null and adds the
		// organisation message. The query after it, with both the date and the organisation
		// missing, adds only the organisation message.
		assertNull(view.beforeF7Select("headsupplier", -1));
		assertFalse(view.query());
		assertEquals(List.of("请选择日期。", "请选择采购组织。", "请选择采购组织。"), view.getNotifications());
	}
}
