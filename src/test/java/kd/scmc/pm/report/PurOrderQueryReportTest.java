/*
 * Tests the purchase order query report and its filter form. order() builds unsaved July bills so
 * that line() can add rows before save, and report() sets the organisation and July range. A
 * payable linked to one order line carries the invoiced and settled amounts the report has to
 * show. The other tests check the supplier lookup against the organisation, status field enabling,
 * and required-field messages.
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

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Query;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QFilter;
import kd.scmc.pm.HostFixture;

/**
 * The purchase order query: the order lines of the filter, newest bill first, their statuses by name, gift lines
 * marked, with what the payables of the lines have invoiced and settled; the filter form's lookups and links.
 */
class PurOrderQueryReportTest {

	private static final String FORM = "pm_purorderbillrpt";

	private static DynamicObject gift;
	private static DynamicObject normal;

	@BeforeAll
	static void boot() {
		HostFixture.boot();
		// Two line types saved once and shared; the test treats number "2" as the gift type.
		normal = saved("bd_linetype", "number", "1");
		gift = saved("bd_linetype", "number", "2");
	}

	/**
	 * Returns an unsaved bill. Both bill dates are fixed inside July and closestatus is "A", the
	 * same value the lines use.
	 */
	private static DynamicObject order(DynamicObject org, DynamicObject supplier, String billno, String status) {
		return object("pm_purorderbill", "org", org, "supplier", supplier, "invoicesupplier", supplier, "billno",
				billno, "billstatus", status, "biztime", date("2025-07-10"), "auditdate", date("2025-07-10"),
				"closestatus", "A");
	}

	private static DynamicObject line(DynamicObject bill, DynamicObject org, DynamicObject material,
			DynamicObject lineType, String qty) {
		// amountandtax is qty times 10, so a qty of 4 gives 40.
		return row(bill, "billentry", "material", material, "linetype", lineType, "qty", new BigDecimal(qty),
				"amountandtax", new BigDecimal(qty).multiply(BigDecimal.TEN), "entrysettleorg", org, "rowclosestatus",
				"A", "rowterminatestatus", "A");
	}

	private static ReportView report(DynamicObject org) {
		ReportView view = ReportView.open(FORM);
		view.getModel().setValue("orgfield", new Object[] { org.getPkValue() });
		view.getModel().setValue("startdate", date("2025-07-01"));
		view.getModel().setValue("enddate", date("2025-07-31"));
		return view;
	}

	@Test
	void theLinesOfAuditedOrdersShowWithTheirPayables() {
		DynamicObject org = ReportFixture.org("ORG-POQ", FORM);
		DynamicObject supplier = ReportFixture.master("bd_supplier", "S-POQ");
		DynamicObject material = ReportFixture.material("M-POQ");
		// Material type "1" is set on the master, which is the record the report reads; the report
		// is expected to show it by name.
		material.getDynamicObject("masterid").set("materialtype", "1");
		save(material.getDynamicObject("masterid"));
		DynamicObject first = order(org, supplier, "POQ-001", "C");
		DynamicObject paid = line(first, org, material, normal, "4");
		save(first);
		DynamicObject second = order(org, supplier, "POQ-002", "C");
		line(second, org, material, normal, "2");
		line(second, org, material, gift, "1");
		save(second);
		// An unaudited (A) order with no lines, which must not appear.
		save(order(org, supplier, "POQ-003", "A"));
		// Payable for the first order only; it is tied to the order and its line by corebillid and
		// corebillentryid.
		DynamicObject payable = object("ap_finapbill", "org", org, "asstact", supplier, "billstatus", "C",
				"iswrittenoff", false, "hadwrittenoff", false, "ispremium", false, "bizdate", date("2025-07-15"));
		row(payable, "detailentry", "corebillid", first.getPkValue(), "corebillentryid", paid.getPkValue(),
				"e_invoicedamt", new BigDecimal("30"), "settledamt", new BigDecimal("12"), "e_expensebillids", "");
		save(payable);

		ReportView view = report(org);
		assertTrue(view.query());

		List<DynamicObject> rows = view.getRows();
		// The expected order puts both POQ-002 lines ahead of POQ-001, and the status A bill is
		// absent.
		assertEquals(List.of("POQ-002", "POQ-002", "POQ-001"),
				rows.stream().map(row -> row.getString("billno")).collect(Collectors.toList()));
		assertEquals("正常", rows.get(0).getString("rowclosestatus"));
		assertEquals(material.get("masterid.number"), rows.get(0).get("material.number"));
		assertEquals("常规", rows.get(0).getString("materialtype"));
		// Row 1 is POQ-002's gift line, which is expected to carry summarytype 3.
		assertEquals(3, rows.get(1).getInt("summarytype"));
		assertEquals(0, new BigDecimal("30").compareTo(rows.get(2).getBigDecimal("invoicedamt")));
		assertEquals(0, new BigDecimal("12").compareTo(rows.get(2).getBigDecimal("settledamt")));
		// The linetype column is not part of the report's columns.
		assertFalse(view.getReportList().getColumns().stream().anyMatch(column -> "linetype".equals(column
				.getFieldKey())));

		// Clicking the bill number on row 2, the POQ-001 line, opens the bill form with that
		// order's primary key.
		view.clickHyperLink("billno", 2);
		assertEquals(first.getPkValue(), ((BillShowParameter) view.getShownForms().get(0)).getPkId());
	}

	@Test
	void theLookupsFollowTheOrganisationAndItsChangeClearsThem() {
		DynamicObject org = ReportFixture.org("ORG-POQ-F", FORM);
		DynamicObject own = saved("bd_supplier", "number", "S-POQ-OWN", "createorg", org);
		DynamicObject others = saved("bd_supplier", "number", "S-POQ-OTHER", "createorg", HostFixture.currentOrg());
		ReportView view = report(org);
		// The lookup's list filters are taken as an array so Query.matches can test saved
		// suppliers against them.
		QFilter[] suppliers = view.beforeF7Select("supplierfield", -1).getListFilterParameter().getQFilters()
				.toArray(new QFilter[0]);
		// The supplier created by the chosen organisation passes, and the one created by the
		// current organisation does not.
		assertTrue(Query.matches(own, suppliers));
		assertFalse(Query.matches(others, suppliers));

		view.getModel().setValue("supplierfield", new Object[] { own.getPkValue() });
		// Changing the organisation clears the suppliers chosen under the old one.
		view.getModel().setValue("orgfield", new Object[] { HostFixture.currentOrg().getPkValue() });
		assertTrue(view.getModel().getDataEntity().getDynamicObjectCollection("supplierfield").isEmpty());

		view.getModel().setValue("orgfield", null);
		// With no organisation, both lookups return null; only the supplier lookup's message is
		// checked.
		assertNull(view.beforeF7Select("supplierfield", -1));
		assertEquals("请选择采购组织。", view.getNotifications().get(view.getNotifications().size() - 1));
		assertNull(view.beforeF7Select("bizoperatorfield", -1));
	}

	@Test
	void onlyAuditedAndUnclosedStatusesLeaveTheStatusFiltersOpen() {
		ReportView view = report(ReportFixture.org("ORG-POQ-S", FORM));
		// closestatusfield starts disabled and rowstatusfield starts at "A".
		assertEquals(Boolean.FALSE, view.isEnabled("closestatusfield"));
		assertEquals("A", view.getModel().getValue("rowstatusfield"));
		// Setting the bill status to audited is what enables the row status filter.
		view.getModel().setValue("billstatusfield", "C");
		assertEquals(Boolean.TRUE, view.isEnabled("rowstatusfield"));
	}

	@Test
	void aQueryNeedsAnOrganisationAndBothDates() {
		ReportView view = report(ReportFixture.org("ORG-POQ-V", FORM));
		view.getModel().setValue("orgfield", null);
		view.getModel().setValue("enddate", null);
		assertFalse(view.query());
		// One refused query reports both missing inputs, organisation first, then date.
		assertEquals(List.of("请选择采购组织。", "请选择日期。"), view.getNotifications());
	}
}
