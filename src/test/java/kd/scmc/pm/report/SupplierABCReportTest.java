/*
 * Checks the supplier ABC report on three suppliers' orders in one organisation. The order helper
 * stores each order with billstatus "C", one row per amount. The test then runs the form for May
 * 2025 with A and B percentages of 60 and 30, and checks the supplier order, class letters and
 * shares of the rows that come back. HostFixture.boot must run before any order is built.
 */
package kd.scmc.pm.report;

import static kd.scmc.pm.HostFixture.object;
import static kd.scmc.pm.HostFixture.row;
import static kd.scmc.pm.HostFixture.save;
import static kd.scmc.pm.report.ReportFixture.date;
import static org.junit.jupiter.api.Assertions.assertEquals;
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
 * The supplier ABC analysis: the suppliers' local amounts of the period, largest first, classed by cumulative share.
 */
class SupplierABCReportTest {

	/**
	 * Also given to ReportFixture.org, so the user's permission row names this same form.
	 */
	private static final String FORM = "pm_supplier_abcrpt_new";

	@BeforeAll
	static void boot() {
		HostFixture.boot();
	}

	/**
	 * Each amount string becomes one billentry row's curamountandtax. Passing "0" still adds a
	 * row, and passing no amounts saves a bill with no rows.
	 */
	private static void order(DynamicObject org, DynamicObject supplier, String biztime, String... amounts) {
		DynamicObject bill = object("pm_purorderbill", "org", org, "supplier", supplier, "billstatus", "C",
				"biztime", date(biztime));
		for (String amount : amounts) {
			row(bill, "billentry", "curamountandtax", new BigDecimal(amount));
		}
		save(bill);
	}

	@Test
	void suppliersAreClassedByTheirShareLargestFirst() {
		DynamicObject org = ReportFixture.org("ORG-SABC", FORM);
		DynamicObject first = ReportFixture.master("bd_supplier", "S-SABC-1");
		DynamicObject second = ReportFixture.master("bd_supplier", "S-SABC-2");
		DynamicObject third = ReportFixture.master("bd_supplier", "S-SABC-3");
		// May totals: first 300 + 240 = 540, second 320, third 40 + 0 = 40, which is 900 in all.
		// The shares are 540/900 = 60%, 320/900 ≈ 35.56% and 40/900 ≈ 4.44%.
		order(org, third, "2025-05-02", "40", "0");
		order(org, first, "2025-05-03", "300", "240");
		order(org, second, "2025-05-04", "320");
		// This order is dated in June, outside the queried period. If it were counted, the second
		// supplier would lead with 5320.
		order(org, second, "2025-06-04", "5000");

		ReportView view = ReportView.open(FORM);
		view.getModel().setValue("org", new Object[] { org.getPkValue() });
		view.getModel().setValue("startdate", date("2025-05-01"));
		view.getModel().setValue("enddate", date("2025-05-31"));
		view.getModel().setValue("proportiona", new BigDecimal("60"));
		view.getModel().setValue("proportionb", new BigDecimal("30"));
		assertTrue(view.query());

		List<DynamicObject> rows = view.getRows();
		// The expected order 540, 320, 40 follows from sorting by the May totals, not from the
		// order in which the bills were saved.
		assertEquals(List.of(first.getPkValue(), second.getPkValue(), third.getPkValue()),
				rows.stream().map(row -> row.getDynamicObject("supplier").getPkValue()).collect(Collectors.toList()));
		assertEquals(List.of("A", "B", "C"), rows.stream().map(row -> row.getString("group")).collect(Collectors.toList()));
		// compareTo is used because it ignores scale, so 60 matches 60.0000. BigDecimal.equals
		// would not match them.
		assertEquals(0, new BigDecimal("60.0000").compareTo(rows.get(0).getBigDecimal("purproportion")));
		assertEquals(0, new BigDecimal("4.4400").compareTo(rows.get(2).getBigDecimal("purproportion")));
	}
}
