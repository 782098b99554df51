/*
 * Tests the on-time receiving rate report. Audited August order lines are saved with delivery
 * dates, and received() saves audited inbound bills that point at a line. The report counts lines
 * due in the period per supplier, plus a line due today, and checks the rate, column order, lookup
 * dependencies and organisation permissions. The business type saved in boot goes on every inbound
 * bill.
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
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scmc.pm.HostFixture;

/**
 * The on-time receiving rate: the order lines due in the period per supplier and buyer, counted as received on time
 * (the latest audited purchase receipt no later than the delivery date), late, overdue or due today, and the share
 * received on time.
 */
class ReceiveTimeRateReportTest {

	private static final String FORM = "pm_receivetimeraterpt";

	private static DynamicObject purchaseIn;

	@BeforeAll
	static void boot() {
		HostFixture.boot();
		// Every inbound bill built by received() carries this business type.
		purchaseIn = saved("bd_biztype", "number", "110");
	}

	/**
	 * Returns the line so inbound bills can point to it; both statuses are "A".
	 */
	private static DynamicObject line(DynamicObject bill, String deliverDate, String qty, String invQty) {
		return row(bill, "billentry", "deliverdate", date(deliverDate), "qty", new BigDecimal(qty), "invqty",
				new BigDecimal(invQty), "rowclosestatus", "A", "rowterminatestatus", "A");
	}

	private static void received(DynamicObject line, String day) {
		// Audited, and dated on the given day, which is the receipt date compared with the line's
		// delivery date.
		DynamicObject inbound = object("im_purinbill", "billstatus", "C", "biztype", purchaseIn, "biztime", date(day));
		// mainbillentryid links the inbound line to the order line.
		row(inbound, "billentry", "mainbillentryid", line.getPkValue());
		save(inbound);
	}

	private static ReportView report(DynamicObject org) {
		ReportView view = ReportView.open(FORM);
		view.getModel().setValue("org_h", new Object[] { org.getPkValue() });
		view.getModel().setValue("startdate", date("2025-08-01"));
		view.getModel().setValue("enddate", date("2025-08-31"));
		return view;
	}

	@Test
	void theLinesDueInThePeriodAreCountedBySupplierAndTheirOnTimeShareGiven() {
		DynamicObject org = ReportFixture.org("ORG-RATE", FORM);
		DynamicObject supplier = ReportFixture.master("bd_supplier", "S-RATE");
		DynamicObject bill = object("pm_purorderbill", "org", org, "supplier", supplier, "billstatus", "C",
				"closestatus", "A", "auditdate", date("2025-07-20"));
		// Due 08-10, received 08-09: on time.
		DynamicObject early = line(bill, "2025-08-10", "10", "10");
		// Due 08-12 and received twice. The latest receipt, 08-14, is after the due date, so the
		// line counts as late even though 08-11 was earlier.
		DynamicObject late = line(bill, "2025-08-12", "10", "10");
		// Due 08-15, 3 of 10 in stock, no receipt: counted as overdue.
		line(bill, "2025-08-15", "10", "3");
		// Due in September, outside the period.
		line(bill, "2025-09-15", "10", "0");
		save(bill);
		received(early, "2025-08-09");
		received(late, "2025-08-11");
		received(late, "2025-08-14");

		ReportView view = report(org);
		view.getModel().setValue("supplier_h", new Object[] { supplier.getPkValue() });
		assertTrue(view.query());

		List<DynamicObject> rows = view.getRows();
		assertEquals(1, rows.size());
		DynamicObject result = rows.get(0);
		assertEquals("S-RATE", result.getString("suppliernumber"));
		assertEquals(List.of(3, 1, 1, 1, 0), List.of(result.getInt("expireordernum"), result.getInt("ontimenum"),
				result.getInt("overnum"), result.getInt("overduenum"), result.getInt("todaynum")));
		// On time over due lines: 1 / 3 = 33.33.
		assertEquals(0, new BigDecimal("33.33").compareTo(result.getBigDecimal("delivertimerate")));
		// Checks only the last three columns, in this order.
		assertEquals(List.of("dropshipping", "delivered", "delivertimerate"),
				view.getReportList().getColumns().stream().skip(view.getReportList().getColumns().size() - 3)
						.map(column -> column.getFieldKey()).collect(Collectors.toList()));
	}

	@Test
	void aLineDueTodayCountsAsDueTodayWhateverThePeriod() {
		DynamicObject org = ReportFixture.org("ORG-RATE-T", FORM);
		DynamicObject supplier = ReportFixture.master("bd_supplier", "S-RATE-T");
		DynamicObject bill = object("pm_purorderbill", "org", org, "supplier", supplier, "billstatus", "C",
				"closestatus", "A");
		// Due today with nothing in stock; the period is still August 2025.
		row(bill, "billentry", "deliverdate", TimeServiceHelper.today(), "qty", BigDecimal.ONE, "invqty",
				BigDecimal.ZERO, "rowclosestatus", "A", "rowterminatestatus", "A");
		save(bill);
		ReportView view = report(org);
		assertTrue(view.query());
		// Expects exactly one row, counted as due today and not among the lines due in the period.
		assertEquals(List.of(1, 0), view.getRows().stream().flatMap(row -> List.of(row.getInt("todaynum"),
				row.getInt("expireordernum")).stream()).collect(Collectors.toList()));
	}

	@Test
	void theGroupAndBuyerLookupsNeedTheirParentsAndAQueryNeedsDates() {
		DynamicObject org = ReportFixture.org("ORG-RATE-V", FORM);
		ReportView view = report(org);
		// Each failing action below adds exactly one message, so indexes 0, 1 and 2 follow the
		// order of the actions.
		assertEquals(Boolean.FALSE, view.isEnabled("operator_h"));
		assertNull(view.beforeF7Select("operator_h", -1));
		assertEquals("请选择采购组。", view.getNotifications().get(0));
		view.getModel().setValue("enddate", null);
		assertFalse(view.query());
		assertEquals("请选择日期。", view.getNotifications().get(1));
		view.getModel().setValue("org_h", null);
		// Without an organisation, even the group lookup returns null.
		assertNull(view.beforeF7Select("operatorgroup_h", -1));
		assertEquals("请选择采购组织。", view.getNotifications().get(2));
	}

	@Test
	void theOrganisationLookupOffersNoOrganisationThisReportIsNotPermittedIn() {
		// Switches to a new user. The finally block boots again, so later tests get the booted
		// state back even when an assertion fails.
		HostFixture.newUser();
		try {
			// The organisation is set up for another report's form id, so this report must not
			// offer it.
			DynamicObject elsewhere = ReportFixture.org("ORG-RATE-VMI", "pm_vmi_settlementsumrpt");
			ReportView view = ReportView.open(FORM);
			assertFalse(HostFixture.offered("bos_org", view.beforeF7Select("org_h", -1))
					.contains(elsewhere.getPkValue()));
		} finally {
			HostFixture.boot();
		}
	}
}
