/*
 * Tests the requisition execution report opened as if from the requisition list. bill() saves an
 * audited single-line bill whose line points to the first line of a source bill, and chaining
 * calls builds requisition, order, receipt, inbound and return. openFromTheList passes the chosen
 * bills, organisation and November range as filter items, and the rows are then checked per
 * requisition.
 */
package kd.scmc.pm.report;

import static kd.scmc.pm.HostFixture.object;
import static kd.scmc.pm.HostFixture.row;
import static kd.scmc.pm.HostFixture.save;
import static kd.scmc.pm.report.ReportFixture.date;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.ReportShowParameter;
import kd.scmc.pm.HostFixture;

/**
 * The requisition execution report, opened from the requisition list with the chosen bills: each requisition line
 * with the orders made of it and the receipts, inbound bills and returns downstream of those.
 */
class PurApplyReportTest {

	@BeforeAll
	static void boot() {
		HostFixture.boot();
	}

	/** An audited bill with one line of the quantity, made of the source line (none for a requisition). */
	private static DynamicObject bill(String entity, String billno, String qty, String srcEntity, DynamicObject src) {
		// Every bill is dated 2025-11-05, inside the November window that openFromTheList sets.
		DynamicObject bill = object(entity, "billno", billno, "billstatus", "C", "biztime", date("2025-11-05"),
				"isvirtualbill", false);
		// The source is always the first billentry of src; 0L stands for no source line.
		row(bill, "billentry", "qty", new BigDecimal(qty), "srcbillentity", srcEntity, "srcbillentryid",
				src == null ? 0L : src.getDynamicObjectCollection("billentry").get(0).getPkValue());
		// Returns the saved bill, so its line keys exist before the next bill links to them.
		return save(bill);
	}

	private static ReportView openFromTheList(DynamicObject org, DynamicObject... requisitions) {
		ReportShowParameter parameter = new ReportShowParameter();
		parameter.setFormId("pm_purapplyrpt");
		ReportQueryParam queryParam = new ReportQueryParam();
		// selectbill holds the primary keys of the requisitions handed over by the list.
		queryParam.getFilter().addFilterItem("selectbill", List.of(requisitions).stream().map(DynamicObject::getPkValue)
				.toList());
		queryParam.getFilter().addFilterItem("headorg", org.getPkValue());
		queryParam.getFilter().addFilterItem("startdate", date("2025-11-01"));
		queryParam.getFilter().addFilterItem("enddate", date("2025-11-30"));
		parameter.setReportQueryParam(queryParam);
		return (ReportView) FormView.open(parameter);
	}

	@Test
	void aRequisitionLineShowsItsOrderReceiptInboundAndReturn() {
		DynamicObject org = HostFixture.saved("bos_org", "number", "ORG-APPLY");
		DynamicObject requisition = bill("pm_purapplybill", "PR-1", "10", null, null);
		// bill() has already saved the requisition without an organisation, so the org is set here
		// and it is saved again.
		requisition.set("org", org);
		// applyqty 12 differs from qty 10, so the check on applyqty shows which field the report
		// reads.
		requisition.getDynamicObjectCollection("billentry").get(0).set("applyqty", new BigDecimal("12"));
		save(requisition);
		DynamicObject order = bill("pm_purorderbill", "PO-APPLY-1", "10", "pm_purapplybill", requisition);
		DynamicObject receipt = bill("im_purreceivebill", "RC-APPLY-1", "10", "pm_purorderbill", order);
		DynamicObject inbound = bill("im_purinbill", "IN-APPLY-1", "9", "im_purreceivebill", receipt);
		// The return is an inbound bill with qty -2 whose source is the inbound; the report is
		// expected to show it as returnqty 2.
		bill("im_purinbill", "RT-APPLY-1", "-2", "im_purinbill", inbound);
		// A second requisition with nothing made from it.
		DynamicObject idle = bill("pm_purapplybill", "PR-2", "3", null, null);
		idle.set("org", org);
		save(idle);

		ReportView view = openFromTheList(org, requisition, idle);
		assertTrue(view.query());

		List<DynamicObject> rows = view.getRows();
		// One row per selected requisition line, including the one with no downstream bills.
		assertEquals(2, rows.size());
		DynamicObject line = rows.stream().filter(row -> "PR-1".equals(row.getString("billno"))).findFirst().get();
		assertEquals(List.of("PO-APPLY-1", "RC-APPLY-1", "IN-APPLY-1", "RT-APPLY-1"), List.of(
				line.getString("purorderbillno"), line.getString("purreceivebillno"), line.getString("purinbillno"),
				line.getString("returnbillno")));
		assertEquals(0, new BigDecimal("2").compareTo(line.getBigDecimal("returnqty")));
		assertEquals(0, new BigDecimal("12").compareTo(line.getBigDecimal("applyqty")));
		DynamicObject open = rows.stream().filter(row -> "PR-2".equals(row.getString("billno"))).findFirst().get();
		// A requisition with no order still gets a row, with its order number left null.
		assertNull(open.get("purorderbillno"));
	}
}
