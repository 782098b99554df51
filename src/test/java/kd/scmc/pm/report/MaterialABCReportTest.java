/*
 * Tests the material ABC report end to end: purchase orders are saved through HostFixture, the
 * report form is opened as a ReportView, its filter is filled, and the rows, form defaults and
 * validation messages are checked. The currency is saved once in boot and put on every order built
 * by order(). report() fills the organisation and the March 2025 range, so each test changes only
 * the field it is checking.
 */
package kd.scmc.pm.report;

import static kd.scmc.pm.HostFixture.object;
import static kd.scmc.pm.HostFixture.row;
import static kd.scmc.pm.HostFixture.save;
import static kd.scmc.pm.report.ReportFixture.date;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.mvc.report.ReportView;
import kd.scmc.pm.HostFixture;

/**
 * The material ABC analysis: audited orders of the organisation and dates, their local amounts summed per material,
 * classed A, B or C by the cumulative share, the largest first.
 */
class MaterialABCReportTest {

	/**
	 * Form id that opens the view and is passed to ReportFixture.org along with each organisation
	 * number.
	 */
	private static final String FORM = "pm_material_abcrpt_new";

	private static DynamicObject currency;

	@BeforeAll
	static void boot() {
		HostFixture.boot();
		// Runs once after HostFixture.boot(), since saving needs the booted host; every order then
		// shares this currency.
		currency = HostFixture.saved("bd_currency", "number", "CNY-ABC");
	}

	/**
	 * materialAmounts holds material and amount pairs, so its length must be even; an odd length
	 * makes materialAmounts[i + 1] throw ArrayIndexOutOfBoundsException.
	 */
	private static void order(DynamicObject org, String status, String biztime, Object... materialAmounts) {
		DynamicObject bill = object("pm_purorderbill", "org", org, "billstatus", status, "biztime", date(biztime),
				"currency", currency);
		for (int i = 0; i < materialAmounts.length; i += 2) {
			// Each pair becomes one billentry row, and curamountandtax is the amount the report
			// sums per material.
			row(bill, "billentry", "material", materialAmounts[i], "curamountandtax", materialAmounts[i + 1]);
		}
		save(bill);
	}

	private static ReportView report(DynamicObject org) {
		ReportView view = ReportView.open(FORM);
		// purorg is a multi-value field, so it is given an array of primary keys rather than the
		// object.
		view.getModel().setValue("purorg", new Object[] { org.getPkValue() });
		view.getModel().setValue("startdate", date("2025-03-01"));
		view.getModel().setValue("enddate", date("2025-03-31"));
		return view;
	}

	@Test
	void materialsAreClassedByTheirShareOfTheAmount() {
		DynamicObject org = ReportFixture.org("ORG-ABC", FORM);
		DynamicObject big = ReportFixture.material("M-BIG");
		DynamicObject mid = ReportFixture.material("M-MID");
		DynamicObject small = ReportFixture.material("M-SMALL");
		// Only audited (C) orders dated within March count: big 500 + 200 = 700, mid 250 and small
		// 50, a total of 1000. The status A order and the April order, each of 9000, must be
		// ignored, or small would rank first.
		order(org, "C", "2025-03-05", big, new BigDecimal("500"), small, new BigDecimal("50"));
		order(org, "C", "2025-03-20", big, new BigDecimal("200"), mid, new BigDecimal("250"));
		order(org, "A", "2025-03-20", small, new BigDecimal("9000"));
		order(org, "C", "2025-04-02", small, new BigDecimal("9000"));

		ReportView view = report(org);
		assertTrue(view.query());

		List<DynamicObject> rows = view.getRows();
		// Rows come largest first, and each of the three materials falls into a different group.
		assertEquals(List.of("A", "B", "C"), rows.stream().map(row -> row.getString("group")).collect(Collectors.toList()));
		// The report shows the master's number, which is why the expected values come from
		// masterid.number.
		assertEquals(List.of(big.get("masterid.number"), mid.get("masterid.number"), small.get("masterid.number")),
				rows.stream().map(row -> row.get("material.number")).collect(Collectors.toList()));
		// compareTo ignores scale, so 700.00 from the report still equals 700; equals would fail
		// on that.
		assertEquals(0, new BigDecimal("700").compareTo(rows.get(0).getBigDecimal("amount")));
		// Worked share: 700 / 1000 = 70 percent, and small's 50 / 1000 = 5 percent.
		assertEquals(0, new BigDecimal("70").compareTo(rows.get(0).getBigDecimal("purproportion")));
		assertEquals(0, new BigDecimal("5").compareTo(rows.get(2).getBigDecimal("purproportion")));
	}

	@Test
	void theFormDefaultsToAPermittedOrganisationAndLooksUpOnlyThose() {
		DynamicObject org = ReportFixture.org("ORG-ABC-D", FORM);
		DynamicObject other = HostFixture.saved("bos_org", "number", "ORG-ABC-X");
		ReportView view = ReportView.open(FORM);
		// Opening the form with nothing set already fills purorg, so a default organisation is
		// chosen on open.
		assertFalse(view.getModel().getDataEntity().getDynamicObjectCollection("purorg").isEmpty());
		assertEquals(TimeServiceHelper.today(), view.getModel().getValue("startdate"));
		// Row index -1 asks for the lookup of a header field; offered turns the returned lookup
		// parameter into the primary keys it would list.
		List<Object> lookup = HostFixture.offered("bos_org", view.beforeF7Select("purorg", -1));
		assertTrue(lookup.contains(org.getPkValue()));
		// The organisation saved without ReportFixture.org must not be offered.
		assertFalse(lookup.contains(other.getPkValue()));
	}

	@Test
	void aQueryNeedsAnOrganisationSharesMakingAHundredAndDates() {
		DynamicObject org = ReportFixture.org("ORG-ABC-V", FORM);
		ReportView view = report(org);
		// Each case starts from a fresh, fully filled view, so exactly one required input is
		// broken and its own message is the one checked.
		view.getModel().setValue("purorg", null);
		assertFalse(view.query());
		assertEquals("请选择采购组织。", last(view));

		view = report(org);
		// Changing only the C share is expected to move the sum of the three shares away from 100.
		view.getModel().setValue("proportionc", new BigDecimal("20"));
		assertFalse(view.query());
		assertEquals("ABC类比例之和必须等于100", last(view));

		view = report(org);
		view.getModel().setValue("enddate", null);
		assertFalse(view.query());
		assertEquals("请选择日期。", last(view));
	}

	/**
	 * Returns the newest notification; with no notifications, get(-1) throws
	 * IndexOutOfBoundsException.
	 */
	private static String last(ReportView view) {
		return view.getNotifications().get(view.getNotifications().size() - 1);
	}
}
